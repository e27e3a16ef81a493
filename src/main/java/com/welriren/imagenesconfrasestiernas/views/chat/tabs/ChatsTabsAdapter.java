/*
 * A FragmentPagerAdapter backed by two parallel lists; addFragment appends a fragment and its
 * title at the same index, so getItem and getPageTitle stay aligned. addFragment does not notify
 * the pager, so all tabs are added before the adapter is attached.
 */
package com.welriren.imagenesconfrasestiernas.views.chat.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class ChatsTabsAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private ArrayList<String> titles = new ArrayList<String>();
    private FragmentManager fragmentManager;

    public ChatsTabsAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
    }

    public void addFragment(Fragment fragment, String title) {
        this.fragments.add(fragment);
        this.titles.add(title);
    }

    /**
     * Returns the live list, so callers iterate over the same instances the pager shows.
     */
    public ArrayList<Fragment> getFragments() {
        return fragments;
    }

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
        return titles.get(position);
    }
}
