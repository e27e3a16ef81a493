/*
 * Looks up the card, text, image and container views of one native-ad row when the row is created
 * and keeps them in fields, so binding code avoids repeated findViewById calls. applyTheme only
 * recolors these already-found views in place. It therefore has to run after the constructor, and
 * it can run again without harm.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;

public class AdViewHolder extends RecyclerView.ViewHolder {
    public CardView cardView;

    public LinearLayout adUnitContainer;

    public TextView adTitle;
    public TextView adSubtitle;

    public RelativeLayout recommendedContainer;
    /**
     * Private, unlike the other fields, so outside code can change this label only through
     * applyTheme.
     */
    private TextView recommendedMessage;

    public ImageView adIcon;
    public ImageView adPreview;
    public TextView adBody;
    public TextView adCallToAction;

    public TextView adCallToActionMessage;

    public AdViewHolder(View itemView) {
        super(itemView);

        this.cardView = (CardView) itemView.findViewById(R.id.native_ad_container_card);
        this.adUnitContainer = (LinearLayout) itemView.findViewById(R.id.ad_unit);
        this.adTitle = (TextView) itemView.findViewById(R.id.native_ad_title);
        this.adSubtitle = (TextView) itemView.findViewById(R.id.native_ad_subtitle);
        this.recommendedContainer = (RelativeLayout) itemView.findViewById(R.id.native_ad_recommended);
        this.recommendedMessage = (TextView) itemView.findViewById(R.id.native_ad_recommended_message);
        this.adIcon = (ImageView) itemView.findViewById(R.id.native_ad_icon);
        this.adPreview = (ImageView) itemView.findViewById(R.id.native_ad_preview);
        this.adBody = (TextView) itemView.findViewById(R.id.native_ad_body);
        this.adCallToAction = (TextView) itemView.findViewById(R.id.native_ad_call_to_action);
        this.adCallToActionMessage = (TextView) itemView.findViewById(R.id.native_ad_call_to_action_message);
    }

    /**
     * Every view used here must exist in the layout; an id that is missing leaves its field null,
     * and this call then throws NullPointerException.
     */
    public void applyTheme() {
        // With eight digits Color.parseColor reads #AARRGGBB, so an alpha of 00 makes the card
        // background fully transparent and the adUnitContainer color set next is what shows.
        this.cardView.setCardBackgroundColor(Color.parseColor("#00000000"));
        this.adUnitContainer.setBackgroundColor(Color.parseColor("#263238"));
        this.adTitle.setTextColor(Color.parseColor("#DEDEDE"));
        this.adBody.setTextColor(Color.parseColor("#DEDEDE"));
        this.adSubtitle.setTextColor(Color.parseColor("#DEDEDE"));
        this.adCallToAction.setTextColor(Color.parseColor("#DEDEDE"));
        // The recommended and call-to-action messages get a different, second text color from the
        // title, body, subtitle and call-to-action text.
        this.recommendedMessage.setTextColor(Color.parseColor("#8D8D8D"));
        this.adCallToActionMessage.setTextColor(Color.parseColor("#8D8D8D"));
    }
}
