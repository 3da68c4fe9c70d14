/*
 * Turns a flat list of apps into a sectioned list. processData puts recent apps under the key "-"
 * and closes that section with an AppDivider. The other apps go under the first letter of their
 * label, or under "#" when that letter is not a header letter. Three structures stay in step:
 * mItems holds every cell in display order, mSections holds the header keys, and mSectionPositions
 * holds each header's index in mItems. Every change to mApps reruns processData before notifying
 * the list.
 */
package com.ellalia.launcher10.metroui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.fragment.AllApps;
import com.ellalia.launcher10.metroui.model.App;
import com.ellalia.launcher10.metroui.model.AppDivider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AppsWithHeadersAdapter extends BaseAdapter {

    /**
     * These three values must stay below getViewTypeCount, which returns 3.
     */
    private static final int VIEW_TYPE_APP = 0;
    private static final int VIEW_TYPE_DIVIDER = 1;
    private static final int VIEW_TYPE_HEADER = 2;

    private final Context mContext;
    private final ArrayList<App> mApps;

    // one cell per header (its key) and per row (an App)
    private final ArrayList<Object> mItems = new ArrayList<>();
    private final ArrayList<String> mSections = new ArrayList<>();
    /**
     * Ascending indexes into mItems; getSectionForPosition depends on this order.
     */
    private final ArrayList<Integer> mSectionPositions = new ArrayList<>();

    public AppsWithHeadersAdapter(Context context, ArrayList<App> apps) {
        mContext = context;
        // A copy, so later changes to the caller's list do not bypass processData.
        mApps = new ArrayList<>(apps);
        processData();
    }

    public ArrayList<App> getApps() {
        return new ArrayList<>(mApps);
    }

    public void clear() {
        mApps.clear();
        processData();
        notifyDataSetChanged();
    }

    public void addAll(ArrayList<App> apps) {
        mApps.addAll(apps);
        processData();
        notifyDataSetChanged();
    }

    // builds the sections: recent apps under "-", then "#" and A to Z
    protected void processData() {
        // binarySearch below needs this array sorted, or its result is undefined.
        String[] headerLetters = AllApps.getHeaderLetters();
        ArrayList<App> recentApps = new ArrayList<>();
        HashMap<String, ArrayList<App>> letterApps = new HashMap<>();
        for (App app : mApps) {
            // A recent app appears only in the "-" section, not also under its letter.
            if (app.isRecent()) {
                recentApps.add(app);
            } else {
                // the same rule as the header check in AllApps
                String letter = "";
                // A null or empty label gives an empty letter. It is not found unless the header
                // letters contain it, so the app goes under "#".
                if (app.getLabel() != null && app.getLabel().length() > 0) {
                    letter = app.getLabel().substring(0, 1).toUpperCase();
                }
                if (Arrays.binarySearch(headerLetters, letter) < 0) {
                    letter = "#";
                }
                if (!letterApps.containsKey(letter)) {
                    letterApps.put(letter, new ArrayList<App>());
                }
                letterApps.get(letter).add(app);
            }
        }

        mItems.clear();
        mSections.clear();
        mSectionPositions.clear();
        if (recentApps.size() > 0) {
            // AppDivider is stored as an App, so it ends the "-" section and counts as its last
            // row.
            recentApps.add(new AppDivider());
            addSection("-", recentApps);
        }
        if (letterApps.containsKey("#")) {
            addSection("#", letterApps.get("#"));
        }
        // Sections follow the order of headerLetters, and letters with no apps are skipped, so no
        // header is ever empty. Within a section, apps keep their order from mApps.
        for (String letter : headerLetters) {
            if (letterApps.containsKey(letter)) {
                addSection(letter, letterApps.get(letter));
            }
        }
    }

    private void addSection(String key, ArrayList<App> apps) {
        mSections.add(key);
        // The header's index is recorded before it is added. For example, two recent apps give
        // mItems "-", a, b, divider, "#", ... and positions 0 and 4.
        mSectionPositions.add(mItems.size());
        mItems.add(key);
        mItems.addAll(apps);
    }

    public ArrayList<String> getSections() {
        return mSections;
    }

    public String getSectionHeaderItem(int section) {
        if (section >= 0 && section < mSections.size()) {
            return mSections.get(section);
        }
        return null;
    }

    // null for headers, the divider and rows outside the section
    public App getRowItem(int section, int row) {
        int sectionPosition = getPositionForSection(section);
        if (sectionPosition >= 0 && row >= 0) {
            // In that example, section 0 row 2 gives position 3. That cell is the divider, so the
            // result is null.
            int position = sectionPosition + 1 + row;
            if (position < mItems.size() && getSectionForPosition(position) == section) {
                Object item = mItems.get(position);
                if (item instanceof App && !(item instanceof AppDivider)) {
                    return (App) item;
                }
            }
        }
        return null;
    }

    public int getPositionForSection(int section) {
        if (section >= 0 && section < mSectionPositions.size()) {
            return mSectionPositions.get(section);
        }
        return -1;
    }

    public int getSectionForPosition(int position) {
        int section = mSectionPositions.size() - 1;
        // The scan runs back from the last header. With positions 0 and 4, position 3 gives
        // section 0 and position 7 gives section 1. Any position maps to section 0 at least, and
        // with no sections the result is -1.
        while (section > 0 && mSectionPositions.get(section) > position) {
            section--;
        }
        return section;
    }

    // -1 for a header
    public int getRowForPosition(int position) {
        // Position 2 with its header at 0 gives row 1, and a header's own position gives -1.
        return position - getPositionForSection(getSectionForPosition(position)) - 1;
    }

    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
    }

    public boolean onRowItemLongClick(AdapterView<?> parent, View view, int section, int row, long id) {
        return false;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mItems.get(position);
        if (item instanceof AppDivider) {
            return VIEW_TYPE_DIVIDER;
        } else if (item instanceof App) {
            return VIEW_TYPE_APP;
        }
        return VIEW_TYPE_HEADER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Required because isEnabled differs by position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the divider is disabled; headers and app rows can be selected.
        return !(mItems.get(position) instanceof AppDivider);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = mItems.get(position);
        if (item instanceof App) {
            // This also covers the divider, which is bound through its own App layout.
            return AppsAdapter.getAppView(mContext, (App) item, convertView, parent);
        }

        View v = convertView;
        if (v == null || v.getId() != R.id.list_app_header) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.list_app_header, parent, false);
        }
        // The "-" key is shown as "Recently added"; any other key is shown as it is.
        String header = (String) item;
        ((TextView) v).setText(header.equals("-") ? "Recently added" : header);
        return v;
    }
}
