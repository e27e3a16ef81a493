/*
 * Keeps a reference to the row's single CardView, found once by id, so binding code can change it
 * without searching the row's view tree again.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;

public class FollowMoreViewHolder extends RecyclerView.ViewHolder {
    public CardView cardView;

    public FollowMoreViewHolder(View itemView) {
        super(itemView);

        this.cardView = (CardView) itemView.findViewById(R.id.content_news_feed_follow_more_people_card_view);
    }
}
