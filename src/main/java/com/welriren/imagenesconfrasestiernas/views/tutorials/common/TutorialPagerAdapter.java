/*
 * Serves tutorial pages to a ViewPager from a list it shares with its creator. setFragments
 * replaces that list's contents, not the reference, so the creator's list and getCount stay in
 * step.
 */
package com.welriren.imagenesconfrasestiernas.views.tutorials.common;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class TutorialPagerAdapter extends FragmentPagerAdapter
{
    private FragmentManager fragmentManager;
    private Context context;
    private ArrayList<Fragment> fragments;

    public TutorialPagerAdapter(FragmentManager fragmentManager, Context context, ArrayList<Fragment> fragments)
    {
        super(fragmentManager);

        this.fragmentManager = fragmentManager;
        this.context = context;
        this.fragments = fragments;
    }

    public void setFragments(ArrayList<Fragment> fragments)
    {
        // Clearing first means passing the shared list itself would leave it empty. Callers
        // therefore pass a separate list.
        this.fragments.clear();
        this.fragments.addAll(fragments);

        // Tells the pager to query getCount and the pages again.
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }
}
