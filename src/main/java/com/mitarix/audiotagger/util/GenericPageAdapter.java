package com.mitarix.audiotagger.util;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.mitarix.audiotagger.BaseFragment;
import com.mitarix.audiotagger.Mp3Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of the tag editor. getItem returns the very fragment that was added, because the
 * editor and the tabs reach into each other's views.
 */
public class GenericPageAdapter extends FragmentPagerAdapter {

    private final Mp3Activity ctx;
    private final List<BaseFragment> fragments = new ArrayList<>();
    private final List<Integer> titles = new ArrayList<>();

    public GenericPageAdapter(FragmentManager fm, Mp3Activity ctx) {
        // The legacy behaviour keeps calling setMenuVisibility, which BaseFragment uses to load
        // and save a tab when it is shown or left.
        super(fm);
        this.ctx = ctx;
    }

    public void addFragment(BaseFragment fragment, int titleResId) {
        fragments.add(fragment);
        titles.add(titleResId);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ctx.getString(titles.get(position));
    }

    /**
     * Keeps every tab's view alive while the editor is open (other tabs set text in it), so a
     * page is never detached when it scrolls out of reach.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    }
}
