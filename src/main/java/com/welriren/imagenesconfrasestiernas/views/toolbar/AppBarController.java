/*
 * Drives the app bar's notification, message and discovery icons and their count badges. The
 * constructor looks up the views inside the given toolbar and sends all three icon clicks to one
 * onClick, which picks the target screen by view id. refreshBadges re-queries both counts in the
 * background and applies the login rules. handlePush refreshes just one badge based on the push
 * type. Badge views change only inside the query callbacks, so a failed query leaves the last
 * shown state in place.
 */
package com.welriren.imagenesconfrasestiernas.views.toolbar;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatsListActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.tabs.ChatsListTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.discovery.DiscoveryActivity;
import com.welriren.imagenesconfrasestiernas.views.notification.NotificationsListActivity;
import com.welriren.imagenesconfrasestiernas.views.tooltip.ToolTipHelper;
import com.parse.CountCallback;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import org.json.JSONObject;

public class AppBarController implements View.OnClickListener {


    private BaseActivity activity;
    private Toolbar toolbar;

    /**
     * Each tappable icon layout has a matching badge layout that is shown or hidden by count.
     */
    private RelativeLayout notificationsLayout, messagesLayout, notificationsBadgeLayout, unreadMessagesBadgeLayout;
    private TextView notificationsCountView, unreadMessagesView;
    private RelativeLayout discoveryLayout, discoveryBadgeLayout;
    private ImageView discoveryImageView;

    public AppBarController(BaseActivity activity, Toolbar toolbar) {
        this.activity = activity;
        this.toolbar = toolbar;

        notificationsLayout = (RelativeLayout) toolbar.findViewById(R.id.app_bar_item_notifications_relative_layout);
        messagesLayout = (RelativeLayout) toolbar.findViewById(R.id.app_bar_item_messages_relative_layout);

        notificationsCountView = (TextView) toolbar.findViewById(R.id.app_bar_item_notifications_total_notifications_text_view);
        unreadMessagesView = (TextView) toolbar.findViewById(R.id.app_bar_item_notifications_total_unread_messages_text_view);

        notificationsBadgeLayout = (RelativeLayout) toolbar.findViewById(R.id.app_bar_item_notifications_total_notifications_relative_layout);
        unreadMessagesBadgeLayout = (RelativeLayout) toolbar.findViewById(R.id.app_bar_item_notifications_total_unread_messages_relative_layout);

        discoveryLayout = (RelativeLayout) toolbar.findViewById(R.id.app_bar_item_discovery_relative_layout);
        discoveryBadgeLayout = (RelativeLayout) toolbar.findViewById(R.id.app_bar_item_notifications_discovery_number_relative_layout);
        discoveryImageView = (ImageView) toolbar.findViewById(R.id.app_bar_item_notifications_discovery_image_view);

        // All three layouts share this object's onClick, which tells them apart by view id.
        notificationsLayout.setOnClickListener(this);
        messagesLayout.setOnClickListener(this);
        discoveryLayout.setOnClickListener(this);
    }

    public void showShowcase() {
        // The showcase targets the discovery image by id, so that view must already be in the
        // activity's layout.
        ViewTarget target = new ViewTarget(R.id.app_bar_item_notifications_discovery_image_view, activity);
        new ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .setTarget(target)
                .setContentTitle(R.string.make_friends)
                .setContentText(R.string.showcase_toolbar_explore_body)
                .setStyle(R.style.CustomShowcaseTheme2)
                .singleShot(1002L)
                .replaceEndButton(R.layout.showcase_button_default)
                .build();
    }

    public void refreshBadges() {
        // Both count queries run in the background, so their badges may update after this method
        // returns and after the tooltip is hidden.
        refreshUnreadMessages();
        refreshNotificationCount();
        updateNotificationsVisibility();
        updateDiscoveryVisibility();
        ToolTipHelper.getInstance(activity).hideToolTip();
    }

    public void handlePush(JSONObject json) {
        try {
            // A push of type "newMessage" refreshes only the unread-messages badge, and any other
            // type refreshes only the notifications badge. A payload with no "type" throws, is
            // caught and logged, and refreshes nothing.
            if (json.getString("type").equals("newMessage")) {
                refreshUnreadMessages();
            } else {
                refreshNotificationCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showTooltip() {
        ToolTipHelper.getInstance(activity).showToolTip(R.id.toolbar_notifications_tooltip_relative_layout, discoveryImageView);
    }

    private void updateDiscoveryVisibility() {
        // This only hides the layout. Nothing here makes it visible again for a later user on the
        // same controller.
        if (AppUser.isLoggedIn() && !AppUser.getCurrent().isAdult()) {
            discoveryLayout.setVisibility(View.GONE);
        }
    }

    private void updateNotificationsVisibility() {
        if (AppUser.isLoggedIn()) {
            notificationsLayout.setVisibility(View.VISIBLE);
        } else {
            notificationsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.app_bar_item_notifications_relative_layout) {
            // The badge is hidden as soon as it is tapped. The next notification-count refresh
            // shows it again if the server count is still above zero.
            notificationsBadgeLayout.setVisibility(View.GONE);
            NotificationsListActivity.start(activity);
        } else if (id == R.id.app_bar_item_messages_relative_layout) {
            unreadMessagesBadgeLayout.setVisibility(View.GONE);
            // Logged-in users open the tabbed chat list, and others open the plain list.
            if (AppUser.isLoggedIn()) {
                ChatsListTabsActivity.launch(activity);
            } else {
                ChatsListActivity.start(activity);
            }
        } else if (id == R.id.app_bar_item_discovery_relative_layout) {
            DiscoveryActivity.start(activity);
        }
    }

    private void refreshNotificationCount() {
        // With no logged-in user, no query is made and the notifications badge keeps its current
        // state.
        if (AppUser.isLoggedIn()) {
            CloudFunctions.countUnseenNotifications(new FunctionCallback<Integer>() {
                @Override
                public void done(Integer o, ParseException e) {
                    onCountLoaded(o, e);
                }

                public void onCountLoaded(Integer count, ParseException e) {
                    if (e == null) {
                        // A count below one hides the badge, but the text is still set. For a
                        // count of 0, the hidden badge holds "0".
                        if (count < 1) {
                            notificationsBadgeLayout.setVisibility(View.GONE);
                        } else {
                            notificationsBadgeLayout.setVisibility(View.VISIBLE);
                        }
                        notificationsCountView.setText(String.valueOf(count));
                    }
                }
            });
        }
    }

    private void refreshUnreadMessages() {
        if (AppUser.isLoggedIn()) {
            // A logged-in user's count comes from their own unread messages. Otherwise the static
            // countUnreadWithAlarm is used. Both callbacks apply the same hide-below-one rule.
            AppUser.getCurrent().countUnreadMessages(new CountCallback() {
                @Override
                public void done(int count, ParseException e) {
                    if (e == null) {
                        if (count < 1) {
                            unreadMessagesBadgeLayout.setVisibility(View.GONE);
                        } else {
                            unreadMessagesBadgeLayout.setVisibility(View.VISIBLE);
                        }
                        unreadMessagesView.setText(String.valueOf(count));
                    }
                }
            });
        } else {
            AppUser.countUnreadWithAlarm(new CountCallback() {
                @Override
                public void done(int count, ParseException e) {
                    if (e == null) {
                        if (count < 1) {
                            unreadMessagesBadgeLayout.setVisibility(View.GONE);
                        } else {
                            unreadMessagesBadgeLayout.setVisibility(View.VISIBLE);
                        }
                        unreadMessagesView.setText(String.valueOf(count));
                    }
                }
            });
        }

    }

}
