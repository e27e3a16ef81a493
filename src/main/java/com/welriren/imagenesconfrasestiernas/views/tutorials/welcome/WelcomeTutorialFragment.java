/*
 * Shows a welcome page whose title comes from its arguments. newInstance stores a title and a
 * subtitle in a bundle, and onCreateView reads the title back each time the view is built. Because
 * the title lives in the bundle rather than in a field, a page the system recreates still shows
 * it.
 */
package com.welriren.imagenesconfrasestiernas.views.tutorials.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;

public class WelcomeTutorialFragment extends Fragment
{
    /**
     * Refreshed on every onCreateView, so it points at the latest inflated view.
     */
    private TextView titleView;

    public static WelcomeTutorialFragment newInstance(String title, String subtitle)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("subtitle", subtitle);

        WelcomeTutorialFragment fragment = new WelcomeTutorialFragment();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_tutorial_welcome, container, false);

        this.titleView = (TextView) v.findViewById(R.id.fragment_tutorial_welcome_title_text_view);

        // The arguments must exist, so pages have to be built through newInstance.
        String title = getArguments().getString("title");

        titleView.setText(title);

        return v;
    }
}
