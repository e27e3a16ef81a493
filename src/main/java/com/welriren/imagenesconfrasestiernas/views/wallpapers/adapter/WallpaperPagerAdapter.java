/*
 * Feeds a pager with a fixed list of fragments supplied by the caller, one page per entry in list
 * order. Page titles depend on each fragment's runtime type. Three types get a string resource, a
 * category page supplies its own title, and any other fragment gets an empty title.
 */
package com.welriren.imagenesconfrasestiernas.views.wallpapers.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.categories.CategoriesFragment;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.category.CategoryFragment;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.featured.FeaturedFragment;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.recent2.RecentWallpapersFragment;

import java.util.ArrayList;

public class WallpaperPagerAdapter extends FragmentPagerAdapter {

    /**
     * The constructor replaces this with the caller's list, so the pager and the caller share one
     * list. Changes to it are not announced to the pager here.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    private FragmentManager fragmentManager;

    public WallpaperPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {

        super(fm);

        fragmentManager = fm;
        this.fragments = fragments;

    }

    @Override
    public Fragment getItem(int position) {
        // The pager only asks for positions below getCount, so the position indexes the list
        // directly.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // This default covers any fragment type not matched below, so such a tab shows no text
        // rather than null.
        String title = "";
        if (fragments.get(position) instanceof RecentWallpapersFragment) {
            title = Application.getContext().getString(R.string.recent);
        } else if (fragments.get(position) instanceof CategoriesFragment) {
            title = Application.getContext().getString(R.string.categories);
        } else if (fragments.get(position) instanceof FeaturedFragment) {
            title = Application.getContext().getString(R.string.featured);
        } else if (fragments.get(position) instanceof CategoryFragment) {
            // A category page is titled by the title text it was given, not a string resource, and
            // may be null if the fragment returns null.
            return ((CategoryFragment) fragments.get(position)).getTitle();
        }
        return title;
    }

}
