/*
 * Serves the fragments from the list given at construction, one per position, and reports the list
 * size as the page count.
 */
package com.mellelia.eng.alwayshome.client.main.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a fixed list of fragments.
 */
public class BasePagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public BasePagerAdapter(List<Fragment> fragments, FragmentManager fm) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance itself rather than a new fragment; a position outside the
        // list throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
