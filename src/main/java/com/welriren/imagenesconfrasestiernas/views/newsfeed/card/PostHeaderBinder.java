/*
 * Binds the status-composer header of the feed. The current user's profile thumbnail loads
 * asynchronously into the header. Tapping the header's areas opens the user's profile, starts the
 * storage-permission flow for a photo upload, or opens the status composer with the caller's
 * request code.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.card;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.StoragePermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.StatusViewHolder;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.whatareyouthinking.WhatAreYouThinkingActivity;
import com.welriren.imagenesconfrasestiernas.views.profile.ProfileActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

public class PostHeaderBinder {

    public static void bind(BaseActivity activity, RecyclerView.ViewHolder viewHolder, int position, StoragePermissionHelper permissionHelper, int requestCode) {
        // Callers must pass a StatusViewHolder; any other holder type throws ClassCastException
        // here.
        StatusViewHolder holder = (StatusViewHolder) viewHolder;
        bindHeader(activity, holder, position, permissionHelper, requestCode);
    }

    private static void bindHeader(final BaseActivity activity, final StatusViewHolder holder, int position, final StoragePermissionHelper permissionHelper, final int requestCode) {
        // The thumbnail arrives in a callback after bind returns. On error the view is left
        // untouched, so a recycled holder keeps whatever image it already showed.
        AppUser.getCurrent().fetchProfilePhoto(new GetCallback<Photo>() {
            @Override
            public void done(Photo parseObject, ParseException e) {
                final Photo photo = parseObject;
                if (e == null) {
                    // Load profile photo into view
                    ImageLoader.loadImage(activity, photo.getThumbnailUrl(), holder.profilePhoto);

                }
            }
        });

        holder.profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login is checked at tap time, so a tap while logged out does nothing.
                if (AppUser.isLoggedIn()) {
                    ProfileActivity.startWithUser(activity, AppUser.getCurrent());
                }
            }
        });

        holder.photoUploadContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload tap only calls ensurePermission on the helper the caller passed in.
                // What happens next is decided by that helper.
                permissionHelper.ensurePermission();
            }
        });

        // The container and the status text start the same composer with the same requestCode, so
        // the caller's result handling sees one code for both.
        holder.changeStatusContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WhatAreYouThinkingActivity.start(activity, requestCode);
            }
        });
        holder.statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WhatAreYouThinkingActivity.start(activity, requestCode);
            }
        });
    }
}
