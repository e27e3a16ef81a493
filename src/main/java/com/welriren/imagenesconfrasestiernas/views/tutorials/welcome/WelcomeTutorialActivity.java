/*
 * Fills the shared tutorial pager with three welcome pages. setFragments comes only after
 * super.onCreate, because that call creates the adapter and dot row that setFragments relies on.
 */
package com.welriren.imagenesconfrasestiernas.views.tutorials.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welriren.imagenesconfrasestiernas.views.tutorials.common.TutorialActivity;

import java.util.ArrayList;

public class WelcomeTutorialActivity extends TutorialActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        // The first argument becomes the title each page displays.
        WelcomeTutorialFragment one = WelcomeTutorialFragment.newInstance("1", "1");
        WelcomeTutorialFragment two = WelcomeTutorialFragment.newInstance("2", "2");
        WelcomeTutorialFragment three= WelcomeTutorialFragment.newInstance("3", "3");

        fragments.add(one);
        fragments.add(two);
        fragments.add(three);

        // A fresh list is passed because the adapter clears its shared list before copying from
        // this one.
        super.setFragments(fragments);
    }
}
