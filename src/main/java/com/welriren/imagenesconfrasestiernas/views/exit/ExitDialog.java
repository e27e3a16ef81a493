/*
 * Shows the exit confirmation dialog, with a horizontal strip of ads when they are ready. loadAds
 * should be called ahead of show: it requests ads and starts each icon download. show checks
 * hasAds only once. It adds the ad list only if a non-empty list exists and every logo has
 * arrived, and otherwise shows a plain title and message. The buttons report to the listener. An
 * ad tap tracks the click, dismisses the dialog and sends an analytics event.
 */
package com.welriren.imagenesconfrasestiernas.views.exit;

import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.renriza.customads.AdConfig;
import com.renriza.customads.CustomAdError;
import com.renriza.customads.ads.listeners.AdsListener;
import com.renriza.customads.model.AdItem;

import java.util.ArrayList;
import java.util.List;

public class ExitDialog{
    private BaseActivity activity;
    private AlertDialog dialog;
    private List<ExitAppItem> items;
    private ExitAdapter adapter;
    private RecyclerView recyclerView;
    private View dialogView;

    private ExitDialogListener listener;

    public ExitDialog(BaseActivity activity) {
        this.activity = activity;
    }

    public void show(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        // This is checked only at show time. Logos that arrive afterwards do not add ads to a
        // dialog that is already open.
        if(hasAds()){
            dialogView = inflater.inflate(R.layout.dialog_exit, null);
            builder.setView(dialogView);
            recyclerView = (RecyclerView) dialogView.findViewById(R.id.exit_dialog_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            adapter = new ExitAdapter(activity);
            recyclerView.setAdapter(adapter);

            adapter.setListener(new ExitAdapter.ExitItemListener() {
                @Override
                public void onItemClick(ExitAppItem item) {
                    item.getAd().trackClick(activity);
                    if(dialog != null) dialog.dismiss();

                    // The analytics event uses category ExitDialog, action App and label Tap.
                    Application.getInstance().trackEventWithLabel("ExitDialog", "App", "Tap");
                }
            });
            // When called on the UI thread, runOnUiThread runs setItems immediately, so the list
            // is filled before the dialog is shown.
            refreshAdapter();
        }

        builder.setTitle(activity.getString(R.string.exit));
        builder.setMessage(activity.getString(R.string.do_you_really_want_to_exit));

        builder.setPositiveButton(activity.getString(R.string.exit), new android.content.DialogInterface.OnClickListener() {

            public void onClick(android.content.DialogInterface dialog, int which) {
                // No explicit dismiss is made here. The AlertDialog button closes the dialog
                // itself, and with no listener nothing else happens.
                if(listener != null) listener.onExit();
            }
        });

        builder.setNegativeButton(activity.getString(android.R.string.no), new android.content.DialogInterface.OnClickListener() {

            public void onClick(android.content.DialogInterface dialog, int which) {
                if(listener != null) listener.onStay();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    // Ads are shown only when every item already has its logo loaded
    private boolean hasAds(){
        // For example, three items with one logo still null give false, and so does an empty or
        // not-yet-loaded list.
        boolean result = items != null && !(items.size() == 0);

        if(result){
            for(ExitAppItem item : items){
                if(item.getLogo() == null) result = false;
            }
        }

        return result;
    }

    public void loadAds() {
        // Resetting to null makes hasAds false until new ads arrive, so a previous list is never
        // shown once a reload has started.
        items = null;

        AdConfig.loadAds(3, new AdsListener() {
            @Override
            public void onAdsLoaded(List<AdItem> list) {
                // Each item is added before its logo loads. hasAds therefore stays false until
                // every icon callback has set a logo.
                items = new ArrayList<>();
                for(final AdItem ad : list){
                    final ExitAppItem item = new ExitAppItem(ad);
                    items.add(item);
                    // If this callback never delivers a non-null bitmap, that single item keeps
                    // the whole dialog ad-free.
                    ImageLoader.loadBitmap(activity, ad.getIconUrl(), new ImageLoader.BitmapCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            item.setLogo(bitmap);
                        }
                    });
                }
            }

            @Override
            public void onError(CustomAdError error) {

            }
        });
    }

    private void refreshAdapter() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(items);
            }
        });
    }

    public void setListener(ExitDialogListener listener) {
        this.listener = listener;
    }

    public interface ExitDialogListener{
        void onExit();
        void onStay();
    }
}
