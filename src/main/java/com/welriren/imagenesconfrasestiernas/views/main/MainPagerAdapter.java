/*
 * Supplies a ViewPager with a fixed list of two tab fragments, built once in the constructor: the
 * posts list at position 0 and the apps list at position 1. getItem hands back these same
 * instances, and activity and permission results from the host activity are passed on to each of
 * them, so every fragment must ignore request codes it does not own.
 */
package com.welriren.imagenesconfrasestiernas.views.main;

import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.views.toolbar.AppBarController;
import com.welriren.imagenesconfrasestiernas.views.main.tabs.AppsWeLoveFragment;
import com.welriren.imagenesconfrasestiernas.views.main.tabs.PostsFragment;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentPagerAdapter {


    private BaseActivity activity;
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private CoordinatorLayout coordinatorLayout;
    private AppBarController toolbarController;

    public MainPagerAdapter(BaseActivity activity, FragmentManager fm, CoordinatorLayout coordinatorLayout, AppBarController toolbarController) {
        super(fm);
        this.activity = activity;
        this.coordinatorLayout = coordinatorLayout;
        this.toolbarController = toolbarController;
        // The list is filled before the adapter is attached to a pager, so getCount() is 2 from
        // the start; this order must match the order in which the activity adds its tabs.
        this.addFragments();

    }

    private void addFragments() {
        this.fragments.add(PostsFragment.newInstance(this.coordinatorLayout, this.toolbarController));
        this.fragments.add(AppsWeLoveFragment.newInstance(this.coordinatorLayout));
    }


    /**
     * Every fragment gets every result, with no filtering by request code.
     */
    public void dispatchPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Fragment fragment : fragments) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (Fragment fragment : fragments) fragment.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }
}
