/*
 * A settings preference that shows a six-column grid of color swatches. It takes its choices from
 * the android:entryValues string array and its fallback from android:defaultValue. One GridView is
 * built at construction, and onBindView moves it into each newly bound row. A tap asks the change
 * listener first; if accepted, it marks only that cell, stores the swatch string and calls
 * notifyChanged. The adapter marks whichever item equals the stored string, so redraws keep the
 * mark.
 */
package com.ellalia.launcher10.metroui.view;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.ellalia.launcher10.metroui.R;

import java.util.ArrayList;
import java.util.Collections;

public class ColorSwatchesPreference extends Preference
{
    /**
     * Created once and reused across binds, so it may still be attached to an earlier row's
     * container.
     */
    private GridView mGridView;
    /**
     * Swatch strings in resource order. Each must be a form that Color.parseColor accepts, since
     * the adapter parses every cell's string.
     */
    private ArrayList<String> mSwatches;
    private String mDefaultValue;

    public ColorSwatchesPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPreference(context, attrs);
    }

    public ColorSwatchesPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPreference(context, attrs);
    }

    private void initPreference(Context context,
                                AttributeSet attrs)
    {
        setValuesFromXml(attrs);
        mGridView=new GridView(context, attrs)
        {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                // Let a wrap_content grid grow to show all rows instead of scrolling
                if(getLayoutParams().height==ViewGroup.LayoutParams.WRAP_CONTENT)
                {
                    // A measure spec keeps its mode in the top two bits, so the size is shifted
                    // right by two to fit. AT_MOST with this bound lets the grid report its full
                    // content height.
                    heightMeasureSpec=MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        mGridView.setVerticalScrollBarEnabled(false);
        mGridView.setSelector(R.drawable.swatch_selector);
        mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        mGridView.setNumColumns(6);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String value=parent.getAdapter().getItem(position).toString();

                if(callChangeListener(value))
                {
                    mGridView.setSelection(position);

                    // Only on-screen cells are children here; cells drawn later get their mark
                    // from getView comparing against the stored value.
                    for(int c=0;c<parent.getChildCount();c++)
                    {
                        parent.getChildAt(c).findViewById(R.id.swatchSelected).setVisibility(View.GONE);
                    }

                    view.findViewById(R.id.swatchSelected).setVisibility(View.VISIBLE);
                    persistString(value);
                    notifyChanged();
                }
            }
        });
        mGridView.setAdapter(new ArrayAdapter<String>(context, R.layout.color_swatch, R.id.colorText, mSwatches)
        {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent)
            {
                View view=super.getView(position, convertView, parent);

                View color=view.findViewById(R.id.color);
                color.setBackgroundColor(Color.parseColor(getItem(position)));

                // getPersistedString falls back to the XML default when nothing is stored, so the
                // default swatch shows as chosen at first.
                if(getPersistedString(mDefaultValue).equals(getItem(position)))
                {
                    view.findViewById(R.id.swatchSelected).setVisibility(View.VISIBLE);
                }
                else
                {
                    view.findViewById(R.id.swatchSelected).setVisibility(View.GONE);
                }
                return view;
            }
        });
        setWidgetLayoutResource(R.layout.color_swatches_preference);
    }

    private void setValuesFromXml(AttributeSet attrs)
    {
        mSwatches=new ArrayList<>();
        // entryValues must name a string array; when the attribute is absent the id read here is
        // 0.
        int attValues=attrs.getAttributeResourceValue(ANDROIDNS, "entryValues", 0);
        // Raw attribute text, or "" when the attribute is missing.
        mDefaultValue=getAttributeStringValue(attrs, ANDROIDNS, "defaultValue", "");

        String[] swatches=getContext().getResources().getStringArray(attValues);
        Collections.addAll(mSwatches, swatches);
    }

    private String getAttributeStringValue(AttributeSet attrs,
                                           String namespace, String name, String defaultValue)
    {
        String value=attrs.getAttributeValue(namespace, name);

        if(value==null)
        {
            value=defaultValue;
        }

        return value;
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        View view = super.onCreateView(parent);
        // Assumes the root view is a LinearLayout; vertical orientation places the widget area
        // holding the grid below the title instead of beside it.
        LinearLayout linearLayout=(LinearLayout)view;
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    @Override
    public void onBindView(View view)
    {
        super.onBindView(view);

        try
        {
            // A view can have only one parent, so the grid is removed from the old row before
            // being added to the new container.
            ViewParent oldContainer=mGridView.getParent();
            ViewGroup newContainer=(ViewGroup)view.findViewById(R.id.colorSwatchesPrefContainer);

            if(oldContainer!=newContainer)
            {
                if(oldContainer!=null)
                {
                    ((ViewGroup)oldContainer).removeView(mGridView);
                }

                newContainer.removeAllViews();
                // Container width of 276 dp for the six columns; the height wraps the content, so
                // onMeasure shows every row.
                int width=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 276, view.getContext().getResources().getDisplayMetrics()));
                newContainer.addView(mGridView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // A disabled row also disables the grid so swatches cannot be tapped.
        if(view!=null && view.isEnabled()==false)
        {
            mGridView.setEnabled(false);
        }
    }

    private static final String ANDROIDNS="http://schemas.android.com/apk/res/android";
}
