/*
 * Keeps the row's LinearLayout, found once by id, so binding code can fill it without repeating
 * the findViewById lookup on every bind.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.welriren.imagenesconfrasestiernas.R;

public class AdContainerViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout container;

    public AdContainerViewHolder(View itemView) {
        super(itemView);

        this.container = (LinearLayout) itemView.findViewById(R.id.ads_native_linear_recycler_view_300_container_linear_layout);
    }
}
