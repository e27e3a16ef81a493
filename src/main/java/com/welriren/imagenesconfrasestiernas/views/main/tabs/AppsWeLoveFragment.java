/*
 * Shows a list of house ads. Each time its view is created, it sets up a RecyclerView with a fresh
 * NativeAdsAdapter and requests ads from the ads library. Each loaded ad is wrapped in the app's
 * own AdItem and appended to the list, and the welcome text is hidden once ads arrive.
 */
package com.welriren.imagenesconfrasestiernas.views.main.tabs;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.renriza.customads.AdConfig;
import com.renriza.customads.CustomAdError;
import com.renriza.customads.ads.listeners.AdsListener;
import com.renriza.customads.model.AdItem;

import java.util.ArrayList;
import java.util.List;

public class AppsWeLoveFragment extends Fragment {


    private CoordinatorLayout coordinatorLayout;

    private RecyclerView recyclerView;
    private TextView welcomeText;

    private LinearLayoutManager layoutManager;
    private NativeAdsAdapter adapter;


    public static AppsWeLoveFragment newInstance(CoordinatorLayout coordinatorLayout) {
        AppsWeLoveFragment fragment = new AppsWeLoveFragment();
        fragment.setLayout(coordinatorLayout);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = inflater.inflate(R.layout.content_apps_we_love, container, false);

        this.recyclerView = base.findViewById(R.id.content_apps_we_love_recycler_view);
        this.welcomeText = base.findViewById(R.id.apps_we_love_welcome_message_text_view);
        this.layoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The host activity is cast to BaseActivity, so this fragment must be placed in one.
        this.adapter = new NativeAdsAdapter((BaseActivity)this.getActivity());
        this.recyclerView.setAdapter(this.adapter);

        // The library's AdItem is the imported one here, so the app's wrapper class of the same
        // name is written out with its full package in the callback.
        AdConfig.requestAds(1, new AdsListener () {
            @Override
            public void onAdsLoaded(List<AdItem> items) {
                welcomeText.setVisibility(View.GONE);
                ArrayList<com.welriren.imagenesconfrasestiernas.views.main.tabs.AdItem> ads = new ArrayList<com.welriren.imagenesconfrasestiernas.views.main.tabs.AdItem>();
                for (AdItem item : items) {
                    ads.add(new com.welriren.imagenesconfrasestiernas.views.main.tabs.AdItem(item));
                }
                adapter.addItems(ads);
            }

            // Errors are ignored, so the welcome text stays visible and the list stays empty.
            @Override
            public void onError(CustomAdError error) {
            }
        });

        return base;
    }

    public void setLayout(CoordinatorLayout coordinatorLayout) {
        this.coordinatorLayout = coordinatorLayout;
    }


    /**
     * Left empty, so permission results that MainPagerAdapter passes to this tab are dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
