/*
 * Fills a chat toolbar with another user's display name, last-active status and profile photo.
 * bind updates the views from the given AppUser, comparing against the previously bound user
 * before storing the new one, so the order of steps in bind matters. The last-active text needs a
 * time-ago formatter that arrives by callback. The constructor asks for it once and refreshes the
 * status if a user was bound in the meantime. The profile photo is fetched only on the first bind,
 * and a tap on it opens that user's profile.
 */
package com.welriren.imagenesconfrasestiernas.views.toolbar;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.DateUtils;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.TimeAgoFormatter;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.views.profile.ProfileActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChatToolbar implements View.OnClickListener {

    private BaseActivity activity;
    private Toolbar toolbar;

    private TextView displayNameView, lastActiveView;
    private CircleImageView profilePhotoView;
    /**
     * Holds the last bound user and stays null until the first bind. The update methods read it as
     * the previous user, which is why bind assigns it last.
     */
    private AppUser user;

    public ChatToolbar(BaseActivity activity, Toolbar toolbar) {
        this.activity = activity;
        this.toolbar = toolbar;

        displayNameView = (TextView) toolbar.findViewById(R.id.toolbar_chat_display_name_text_view);
        lastActiveView = (TextView) toolbar.findViewById(R.id.toolbar_chat_last_active_at_text_view);
        profilePhotoView = (CircleImageView) toolbar.findViewById(R.id.toolbar_chat_profile_photo_image_view);
        profilePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user != null) {

                }
            }
        });

        // Refreshes the status once the time-ago formatter arrives, but only if a user was bound before then.
        DateUtils.getTimeAgoFormatter(new DateUtils.Callback() {
            @Override
            public void onResult(TimeAgoFormatter formatter, ParseException e) {
                if (user != null ) {
                    updateLastActive(user);
                }
            }
        });
    }


    /**
     * If user were assigned first, updateDisplayName would compare the user with itself, and
     * loadProfilePhoto would never fetch.
     */
    public void bind(final AppUser appUser) {
        updateDisplayName(appUser);
        updateLastActive(appUser);
        loadProfilePhoto(appUser);
        user = appUser;
    }


    @Override
    public void onClick(View view) {

    }


    private void updateDisplayName(AppUser appUser) {
        // The text is set on the first bind, or when the name differs from the one bound before.
        // For example, binding the same user twice leaves the text untouched.
        boolean displayNameUpdated = (user == null) || !user.getDisplayName().equals(appUser.getDisplayName());
        if (displayNameUpdated) {
            displayNameView.setText(appUser.getDisplayName());
        }
    }


    private void updateLastActive(final AppUser appUser) {
        // Online users show "now" at once, with no wait for the time-ago formatter.
        if (appUser.isOnline()) {
            lastActiveView.setVisibility(View.VISIBLE);
            // The text is built from two string resources joined by a space.
            String text = activity.getString(R.string.active) + " " + activity.getString(R.string.time_ago_now);
            lastActiveView.setText(text);
        } else {
            DateUtils.getTimeAgoFormatter(new DateUtils.Callback() {
                @Override
                public void onResult(TimeAgoFormatter formatter, ParseException e) {
                    // If the formatter fails, the view keeps whatever it showed before.
                    if (e == null) {
                        if (appUser.getLastActiveAt() != null) {
                            lastActiveView.setVisibility(View.VISIBLE);
                            // The relative time uses the formatter built from the server time,
                            // not the device clock directly.
                            String statusText = activity.getString(R.string.active) + " " + formatter.formatRelative(appUser.getLastActiveAt());
                            lastActiveView.setText(statusText);
                        } else {
                            // A user with no last-active time gets the line removed from the
                            // layout, not just blanked.
                            lastActiveView.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }


    private void loadProfilePhoto(final AppUser appUser) {
        // Only the first bind fetches the photo. Later binds to a different user keep the first
        // user's photo and click target.
        if (this.user == null) {
            appUser.fetchProfilePhoto(new GetCallback<Photo>() {
                @Override
                public void done(Photo photo, ParseException e) {
                    handleProfilePhoto(photo, e);
                }

                public void handleProfilePhoto(Photo photo, ParseException e) {
                    if (e == null) {
                        // This replaces the constructor's click handler, so taps open the profile
                        // only after the photo has loaded. If the fetch fails, the view keeps no
                        // photo and no profile link.
                        profilePhotoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ProfileActivity.startWithUserId(activity, appUser.getObjectId());
                                Application.getInstance().trackEvent("Chat", "ProfilePhotoSeen");
                            }
                        });
                        ImageLoader.loadImage(activity, photo.getThumbnailUrl(), profilePhotoView);
                    }
                }
            });
        }
    }

}
