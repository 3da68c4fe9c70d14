/*
 * Layers a BounceListView and a pinned header frame in one RelativeLayout, so the header covers
 * the list's top edge. Every scroll from the list first runs updateHeader. That method asks the
 * AppsWithHeadersAdapter which section the first visible row is in, reuses or rebuilds the header
 * view through the adapter's getView, and pushes it up as the next section's header comes near.
 * The scroll is then passed on to the outside listener. Row clicks and pinned-header clicks become
 * section and row indexes handed to the adapter, and setAdapter clears the cached section and key
 * so the next update builds the header from the new adapter.
 */
package com.ellalia.launcher10.metroui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ellalia.launcher10.metroui.adapter.AppsWithHeadersAdapter;

public class HeaderListView extends RelativeLayout {

    private BounceListView mListView;
    private FrameLayout mHeader;
    private AppsWithHeadersAdapter mAdapter;
    /**
     * Outside listener; the inner listener already holds the list's own slot, so callers set
     * theirs here rather than on the list.
     */
    private AbsListView.OnScrollListener mOnScrollListener;

    /**
     * -1 means no section is pinned; the header click handler ignores clicks while it is negative.
     */
    private int mHeaderSection = -1;
    /**
     * Section label the header view was last built for; updateHeader compares against it so the
     * adapter is asked for a new header view only on a section change, not on every scroll frame.
     */
    private String mHeaderKey;

    public HeaderListView(Context context) {
        super(context);
        init(context);
    }

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mListView = new BounceListView(context);
        mListView.setDivider(null);
        mListView.setClipToPadding(false);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // pinned header of the section at the top of the list
        mHeader = new FrameLayout(context);
        // INVISIBLE rather than GONE keeps the frame laid out with a real height, which the
        // push-up offset in updateHeader subtracts.
        mHeader.setVisibility(View.INVISIBLE);
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        // If the attribute resolves to anything but a color value, the header is left with no
        // background of its own.
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            mHeader.setBackgroundColor(typedValue.data);
        }
        // Added after the list, so it draws on top of the rows.
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The header is updated before the outside listener runs, so that listener already
                // sees it matching the new position.
                updateHeader();
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the list's own header views and adapter positions don't;
                // with one header view, list position 5 is adapter position 4. The range check
                // drops header and footer rows.
                position -= mListView.getHeaderViewsCount();
                if (mAdapter != null && position >= 0 && position < mAdapter.getCount()) {
                    mAdapter.onRowItemClick(parent, view, mAdapter.getSectionForPosition(position), mAdapter.getRowForPosition(position), id);
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                position -= mListView.getHeaderViewsCount();
                if (mAdapter != null && position >= 0 && position < mAdapter.getCount()) {
                    return mAdapter.onRowItemLongClick(parent, view, mAdapter.getSectionForPosition(position), mAdapter.getRowForPosition(position), id);
                }
                // Long presses outside the adapter's range are reported as unhandled.
                return false;
            }
        });

        // a tap on the pinned header acts like a tap on the header in the list
        mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter != null && mHeaderSection >= 0) {
                    // Row -1 marks a tap on a section header, the negative row updateHeader also
                    // treats as a header row; the id passed is the section's adapter position.
                    mAdapter.onRowItemClick(mListView, v, mHeaderSection, -1, mAdapter.getPositionForSection(mHeaderSection));
                }
            }
        });
    }

    public ListView getListView() {
        return mListView;
    }

    public void setAdapter(AppsWithHeadersAdapter adapter) {
        mAdapter = adapter;
        // Cleared so the first update after the swap rebuilds the header instead of keeping one
        // made by the old adapter.
        mHeaderSection = -1;
        mHeaderKey = null;
        mHeader.removeAllViews();
        mHeader.setVisibility(View.INVISIBLE);
        mListView.setAdapter(adapter);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        mOnScrollListener = l;
    }

    public void scrollToHeader(String header) {
        if (mAdapter != null) {
            // Sections are looked up by label; an unknown label gives -1 and nothing scrolls.
            int section = mAdapter.getSections().indexOf(header);
            if (section >= 0) {
                // the pinned header follows in onScroll after the layout
                mListView.setSelection(mAdapter.getPositionForSection(section) + mListView.getHeaderViewsCount());
            }
        }
    }

    private void updateHeader() {
        int firstPosition = mListView.getFirstVisiblePosition();
        int position = firstPosition - mListView.getHeaderViewsCount();
        View firstView = mListView.getChildAt(0);
        // Also hidden when there is no adapter, no row is laid out, or the first visible item is
        // one of the list's own header views or lies past the adapter. A header row only hands
        // over to the pinned copy once its top goes above zero.
        if (mAdapter == null || firstView == null || position < 0 || position >= mAdapter.getCount()
                || (mAdapter.getRowForPosition(position) < 0 && firstView.getTop() >= 0)) {
            // at the top, or the section's own header is fully in view
            mHeader.setVisibility(View.INVISIBLE);
            return;
        }

        int section = mAdapter.getSectionForPosition(position);
        String key = mAdapter.getSectionHeaderItem(section);
        // A new view is built only when the section changes. The current child is passed as
        // convertView so the adapter can recycle it, and the frame is refilled only when a
        // different view comes back.
        if (!key.equals(mHeaderKey)) {
            View oldView = mHeader.getChildAt(0);
            View headerView = mAdapter.getView(mAdapter.getPositionForSection(section), oldView, mHeader);
            if (headerView != oldView) {
                mHeader.removeAllViews();
                mHeader.addView(headerView);
            }
            mHeaderKey = key;
        }
        // Set on every update, even with an unchanged key, so a header tap always targets the
        // section pinned now.
        mHeaderSection = section;

        // the next section's header pushes the pinned one up
        int offset = 0;
        // A negative position leaves the offset at zero, so the header is not pushed.
        int nextPosition = mAdapter.getPositionForSection(section + 1);
        if (nextPosition >= 0) {
            // Adapter position to child index: add the list's header views and subtract the first
            // visible list position. For example, with list position 10 first and the next section
            // at 13 with no header views, the child index is 3. The result is null when that row
            // is not laid out.
            View nextView = mListView.getChildAt(nextPosition + mListView.getHeaderViewsCount() - firstPosition);
            if (nextView != null) {
                // Example: a header 48 px high and the next header's top at 30 give -18, moving
                // the pinned header up 18 px so the two just touch; with the top at 60, min keeps
                // it at 0.
                offset = Math.min(0, nextView.getTop() - mHeader.getHeight());
            }
        }
        mHeader.setTranslationY(offset);
        mHeader.setVisibility(View.VISIBLE);
    }
}
