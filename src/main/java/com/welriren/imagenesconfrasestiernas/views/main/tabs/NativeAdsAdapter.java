/*
 * Binds a list of AdItem wrappers to RecyclerView rows. Items arrive only through addItems, which
 * appends them and redraws the whole list. getItemViewType maps each item's type to a view type
 * code, onCreateViewHolder picks a layout by that code, and onBindViewHolder fills the row from
 * the wrapped ad.
 */
package com.welriren.imagenesconfrasestiernas.views.main.tabs;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;

import java.util.ArrayList;

public class NativeAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private ArrayList<AdItem> items = new ArrayList<AdItem>();
    private BaseActivity activity;


    /**
     * View type codes; they only need to differ from each other.
     */
    private int typeStartApp = 800;
    private int typeOcAd = 801;



    public NativeAdsAdapter(BaseActivity context) {
        this.activity = context;
    }



    public void addItems(ArrayList<AdItem> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Code 800, used for START_APP or any unknown type, inflates the normal layout, and
        // anything else, which is 801 for OC_AD, inflates the OC ad container. Both become an
        // AdViewHolder, so the cast in onBindViewHolder holds for either.
        if (viewType == this.typeStartApp) {
            View adView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ads_native_posts_list_normal, parent, false);
            holder = new NativeAdsAdapter.AdViewHolder(adView);
        }else {
            View adView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ads_native_posts_list_oc_ad_container, parent, false);
            holder = new NativeAdsAdapter.AdViewHolder(adView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AdItem item = this.items.get(position);

        // Only OC_AD items get their views filled.
        if (item.getType() == AdItem.AdType.OC_AD) {
            NativeAdsAdapter.AdViewHolder adholder = (NativeAdsAdapter.AdViewHolder)holder;
            String icon = item.getAd().getIconUrl();
            String preview = item.getAd().getImageUrl();

            // An exception thrown while starting an image load is caught, so the title, body,
            // click and call to action are still bound.
            try {
                Glide.with(this.activity).load(icon).into(adholder.iconView);
            } catch (Exception e) {
            }

            adholder.titleView.setText(item.getAd().getTitle());

            try {
                Glide.with(this.activity).load(preview).into(adholder.previewView);
            } catch (Exception e) {
            }

            adholder.bodyView.setText(item.getAd().getBody());
            // The click goes on the whole ad unit and is reported through the wrapped ad, with the
            // activity as context.
            adholder.adUnit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.getAd().trackClick(activity);
                }
            });

            adholder.ctaView.setText(R.string.install);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // START_APP gives 800, OC_AD gives 801, and any other value falls back to 800.
        return this.items.get(position).getType() == AdItem.AdType.START_APP ? this.typeStartApp : this.items.get(position).getType() == AdItem.AdType.OC_AD ? this.typeOcAd : this.typeStartApp;
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout adUnit;
        private TextView titleView;
        private ImageView iconView;
        private ImageView previewView;
        private TextView bodyView;
        private TextView ctaView;

        public AdViewHolder(View itemView) {
            super(itemView);
            // Both layouts must hold all six ids, and ad_unit must be a LinearLayout for this cast
            // to succeed.
            this.adUnit = (LinearLayout)itemView.findViewById(R.id.ad_unit);
            this.titleView = itemView.findViewById(R.id.native_ad_title);
            this.iconView = itemView.findViewById(R.id.native_ad_icon);
            this.previewView = itemView.findViewById(R.id.native_ad_preview);
            this.bodyView = itemView.findViewById(R.id.native_ad_body);
            this.ctaView = itemView.findViewById(R.id.native_ad_call_to_action);
        }
    }
}
