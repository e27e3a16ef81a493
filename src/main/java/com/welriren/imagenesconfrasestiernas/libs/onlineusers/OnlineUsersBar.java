/*
 * Drives the strip that shows how many users are online. The constructor looks up three views in
 * the activity's current layout, so it must run after that layout is set; a view that is not found
 * stays null, and the methods that need it then do nothing. Tapping the strip is forwarded to an
 * optional listener. updateOnlineCount fetches the count from a cloud function, sets the text,
 * colour and status dot to match, and then grows the strip from zero to full height; collapseBar
 * sets it back to zero at once.
 */
package com.welriren.imagenesconfrasestiernas.libs.onlineusers;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.parse.FunctionCallback;
import com.parse.ParseException;

public class OnlineUsersBar {

    /**
     * Used to find views, to reach the UI thread, and to read strings and dimensions.
     */
    private BaseActivity activity;

    private RelativeLayout barLayout;
    private TextView countText;
    private View statusView;
    /**
     * The listener is read at tap time, so it can be set or replaced after construction.
     */
    private OnBarClickListener listener;

    public OnlineUsersBar(BaseActivity activity) {
        this.activity = activity;
        bindViews();
    }

    public void setListener(OnBarClickListener listener) {
        this.listener = listener;
    }

    private void bindViews() {
        barLayout = (RelativeLayout) activity.findViewById(R.id.users_online_relative_layout);
        countText = (TextView) activity.findViewById(R.id.users_online_count_text_view);
        statusView = activity.findViewById(R.id.users_online_count_status_view);

        if (barLayout != null) {
            // A tap with no listener set is ignored.
            barLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onBarClick();
                    }
                }
            });
        }
    }

    /**
     * Sets the height directly with no animation, and runs on the UI thread so it can be called
     * from any thread; the grow animation in updateOnlineCount starts from this zero height.
     */
    public void collapseBar() {
        if (barLayout != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    barLayout.getLayoutParams().height = 0;
                    barLayout.requestLayout();
                }
            });
        }
    }

    public void updateOnlineCount() {
        // Nothing is fetched unless all three views were found when the bar was built.
        if (barLayout == null || countText == null || statusView == null) {
            return;
        }

        // Views that are not attached to a parent are skipped; the animation code below also
        // relies on the bar's parent being a View it can invalidate.
        if (barLayout.getParent() == null || countText.getParent() == null || statusView == null) {
            return;
        }

        final int greenColor = Color.parseColor("#1dcf81");
        final int blueColor = Color.parseColor("#2196F3");

        // The count arrives asynchronously, so the views are only updated when the callback fires.
        CloudFunctions.countOnlineUsers(new FunctionCallback<Integer>() {
            @Override
            public void done(Integer count, ParseException e) {
                // This assumes the cloud function returns an Integer; a null result with no error
                // would fail when unboxed below.
                onCountLoaded(count, e);
            }

            public void onCountLoaded(Integer number, ParseException e) {
                // Green is used only for a successful call with a positive count; an error, zero
                // or a negative count all fall through to the blue invitation.
                if (e == null && number > 0) {
                    String newText;
                    String oneMemberText = activity.getString(R.string.one_member_is_online);

                    // With a count of 5, the "{number}" placeholder in the plural string becomes
                    // "5"; a count of exactly 1 uses the singular string instead.
                    if (number > 1) {
                        String numberMembersText = activity.getString(R.string.number_members_online_now);
                        newText = numberMembersText.replace("{number}", String.valueOf(number));
                    } else {
                        newText = oneMemberText;
                    }

                    countText.setText(newText);
                    barLayout.setBackgroundColor(greenColor);
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setVisibility(View.VISIBLE);

                    // Posting to the bar's queue runs the animation on the UI thread, after the
                    // text and colour changes above.
                    barLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Starting at height 0 with the bar-height dimension as the delta
                                // grows the strip to full size; getDimension gives pixels, and the
                                // cast truncates, so 56.7 becomes 56.
                                HeightAnimation animation = new HeightAnimation(
                                        barLayout,
                                        (int) activity.getResources().getDimension(R.dimen.online_users_bottom_bar_height),
                                        0
                                );

                                animation.setDuration(250);
                                barLayout.startAnimation(animation);
                                ((View)barLayout.getParent()).invalidate();
                            } catch(Exception ex) {
                                // A failure is only logged, and the strip keeps whatever height it
                                // had.
                                Application.logDebug(ex.getMessage());
                            }
                        }
                    });

                } else {
                    // The failure or empty case still shows the strip, with an invitation text and
                    // no status dot.
                    String newText = activity.getString(R.string.tap_here_to_make_new_friends);

                    countText.setText(newText);
                    barLayout.setBackgroundColor(blueColor);
                    statusView.setVisibility(View.GONE);

                    barLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HeightAnimation animation = new HeightAnimation(
                                        barLayout,
                                        (int) activity.getResources().getDimension(R.dimen.online_users_bottom_bar_height),
                                        0
                                );

                                animation.setDuration(250);
                                barLayout.startAnimation(animation);
                                ((View)barLayout.getParent()).invalidate();
                            } catch(Exception ex) {
                                Application.logDebug(ex.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Implemented by the screen that hosts the strip to react when it is tapped.
     */
    public interface OnBarClickListener {
        public void onBarClick();
    }

}
