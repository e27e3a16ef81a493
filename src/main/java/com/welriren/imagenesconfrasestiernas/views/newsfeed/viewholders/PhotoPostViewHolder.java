/*
 * Holds every view of one photo-post row, each found once by id in the row view when the holder is
 * created, so binding code can set text, images and counts without repeated findViewById calls.
 * The fields form groups: a user header (photo, name, time, settings), a second action header with
 * its own title, photo, time and settings, the post body, the photo with its container and
 * progress bar, comment, like and share counts with their containers, and share and download
 * areas. The holder only looks views up and sets no content itself, so every value shown comes
 * from whoever binds it.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class PhotoPostViewHolder extends RecyclerView.ViewHolder {
    public CardView cardView;

    public RelativeLayout settings;
    public ImageView profilePhoto;

    public TextView displayName;
    public TextView timeAgo;

    public RelativeLayout userInfoContainer;
    public TextView actionTitle;
    public TextView actionTimeAgo;
    /**
     * Typed as CircleImageView from the de.hdodenhof library, so the layout must use that view
     * class for this id.
     */
    public CircleImageView actionProfilePhoto;
    public RelativeLayout actionSettings;

    public TextView body;
    public ProgressBar progressBar;
    public ImageView photo;
    public RelativeLayout photoContainer;

    public LinearLayout commentsContainer;
    public LinearLayout commentsCountContainer;
    public TextView commentsCount;

    public LinearLayout likesContainer;
    public ImageView likesIcon;
    public TextView likesLabel;
    /**
     * The declared types must match the layout: this count container is a RelativeLayout, while
     * commentsCountContainer and sharesCountContainer are LinearLayouts.
     */
    public RelativeLayout likesCountContainer;
    public TextView likesCount;

    public LinearLayout sharesCountContainer;
    public TextView sharesCount;


    public LinearLayout actionContainer;


    public RelativeLayout shareContainer;
    public LinearLayout downloadContainer;

    /**
     * Each lookup searches only itemView, so the fields point into this row alone. An id absent
     * from the inflated layout leaves its field null, and an id bound to a different view class
     * makes its cast throw ClassCastException.
     */
    public PhotoPostViewHolder(View itemView) {
        super(itemView);

        // The order of lookups does not matter, because each findViewById call searches the row's
        // view tree on its own.
        this.profilePhoto = (ImageView) itemView.findViewById(R.id.content_profile_feed_photo_item_user_profile_photo_image_view);
        this.displayName = (TextView) itemView.findViewById(R.id.content_profile_feed_photo_item_user_display_name_text_view);
        this.timeAgo = (TextView) itemView.findViewById(R.id.content_profile_feed_photo_item_time_ago_text_view);
        this.commentsContainer = (LinearLayout) itemView.findViewById(R.id.content_profile_feed_photo_item_comments_container_linear_layout);
        this.commentsCountContainer = (LinearLayout) itemView.findViewById(R.id.content_profile_feed_photo_item_comments_count_container_linear_layout);
        this.commentsCount = (TextView) itemView.findViewById(R.id.content_profile_feed_photo_item_comments_count_text_view);
        this.photo = (ImageView) itemView.findViewById(R.id.content_profile_feed_photo_item_photo_image_view);
        this.userInfoContainer = (RelativeLayout) itemView.findViewById(R.id.content_profile_feed_photo_item_user_info_container_relative_layout);
        this.likesContainer = (LinearLayout) itemView.findViewById(R.id.content_profile_feed_photo_item_likes_container_linear_layout);
        this.likesIcon = (ImageView) itemView.findViewById(R.id.content_profile_feed_photo_item_likes_icon_image_view);
        this.likesLabel = (TextView) itemView.findViewById(R.id.content_profile_feed_photo_item_likes_icon_text_view);
        this.likesCountContainer = (RelativeLayout) itemView.findViewById(R.id.content_profile_feed_photo_item_likes_count_container_relative_layout);
        this.likesCount = (TextView) itemView.findViewById(R.id.content_profile_feed_photo_item_likes_count_text_view);
        this.settings = (RelativeLayout) itemView.findViewById(R.id.content_profile_feed_photo_item_settings);
        this.body = (TextView) itemView.findViewById(R.id.content_profile_feed_photo_item_body_text_view);
        this.cardView = (CardView) itemView.findViewById(R.id.content_profile_feed_photo_item_container_card_view);

        // The progress bar and the photo are separate views, so binding code must show or hide
        // each of them itself.
        this.progressBar = (ProgressBar) itemView.findViewById(R.id.content_profile_feed_photo_item_photo_progress_bar);
        this.shareContainer = (RelativeLayout) itemView.findViewById(R.id.content_profile_feed_photo_item_share_container_relative_layout);
        this.downloadContainer  = (LinearLayout) itemView.findViewById(R.id.content_profile_feed_photo_item_download_container_linear_layout);

        this.photoContainer = (RelativeLayout) itemView.findViewById(R.id.content_profile_feed_photo_item_photo_container_relative_layout);

        // The action header is looked up just like userInfoContainer and its views. Both header
        // groups are found whichever of them binding code later uses.
        this.actionContainer = (LinearLayout) itemView.findViewById(R.id.content_profile_feed_photo_item_action_container_linear_layout);
        this.actionTitle = (TextView) itemView.findViewById(R.id.content_profile_feed_photo_item_action_title_text_view);
        this.actionProfilePhoto = (CircleImageView) itemView.findViewById(R.id.content_profile_feed_photo_item_action_user_profile_photo_image_view);
        this.actionTimeAgo = (TextView) itemView.findViewById(R.id.content_profile_feed_photo_item_action_time_ago_text_view);
        this.actionSettings = (RelativeLayout) itemView.findViewById(R.id.content_profile_feed_photo_item_action_settings_relative_layout);

        // The shares pair sits apart from the comment and like pairs but follows the same pattern:
        // a container plus a TextView holding the count.
        this.sharesCountContainer = (LinearLayout) itemView.findViewById(R.id.content_profile_feed_photo_item_shares_count_container_linear_layout);
        this.sharesCount = (TextView) itemView.findViewById(R.id.content_profile_feed_photo_item_shares_count_text_view);
    }
}
