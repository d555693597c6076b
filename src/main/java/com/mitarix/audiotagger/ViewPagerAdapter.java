/*
 * Supplies three fixed slide layouts to a ViewPager. instantiateItem inflates each page on demand,
 * adds it to the container and returns the view as its own key. isViewFromObject matches that key
 * by identity, and destroyItem removes the view.
 */
package com.mitarix.audiotagger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class ViewPagerAdapter extends PagerAdapter {

    // Context
    private final Context context;

    /**
     * Created on the first instantiateItem call, from the context given to the constructor.
     */
    private LayoutInflater layoutInflater;

    // Layouts
    private final int[] layouts = {
            R.layout.slide1,
            R.layout.slide2,
            R.layout.slide3};

    /**
     * Constructor
     *
     * @param context
     */
    public ViewPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    /**
     * Creating view
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(context);
        }
        // position indexes layouts, so it must be 0 to 2. The view is attached by the addView call
        // below rather than by inflate.
        View view = layoutInflater.inflate(layouts[position], container, false);

        container.addView(view);

        return view;

    }

    /**
     * Destroying view
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View v = (View) object;
        container.removeView(v);
    }
}
