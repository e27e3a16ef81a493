/*
 * Holds the four views of a status-entry row: the profile photo, the photo-upload area, the
 * change-status area and the status text. Each is found once by id when the holder is created, so
 * binding code can set them without repeated lookups.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class StatusViewHolder extends RecyclerView.ViewHolder{
    public CircleImageView profilePhoto;

    public RelativeLayout photoUploadContainer;
    public RelativeLayout changeStatusContainer;

    public TextView statusText;

    public StatusViewHolder(View view) {
        super(view);

        // The layout must use a CircleImageView for this id, or this cast throws
        // ClassCastException.
        this.profilePhoto = (CircleImageView) view.findViewById(R.id.content_news_feed_what_are_you_thinking_profile_photo_image_view);
        this.photoUploadContainer = (RelativeLayout) view.findViewById(R.id.content_news_feed_what_are_you_thinking_photo_upload_relative_layout);
        this.changeStatusContainer = (RelativeLayout) view.findViewById(R.id.content_news_feed_what_are_you_thinking_change_status_relative_layout);
        this.statusText = (TextView) view.findViewById(R.id.content_news_feed_what_are_you_thinking_text_view);
    }
}
