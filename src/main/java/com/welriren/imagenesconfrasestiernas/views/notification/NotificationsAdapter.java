/*
 * Shows a user's notifications in a RecyclerView, one row per AppNotification, loaded in pages.
 * setItems replaces the list and resets the LinearPaginator, and appendItems adds a page and
 * advances it; both redraw the whole list. Binding a row hides the avatar, tags the row with its
 * notification and branches on the type string to one of eight helpers. Each helper fetches the
 * sender in the background, fills the body from a string resource with the sender's name in bold,
 * loads the sender's photo, and sets an avatar click (reported through ProfileClickListener) and a
 * row click that opens a screen. The relative time is requested separately, and every callback
 * checks the row's tag before writing.
 */
package com.welriren.imagenesconfrasestiernas.views.notification;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.DateUtils;
import com.welriren.imagenesconfrasestiernas.libs.HtmlUtils;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.libs.TimeAgoFormatter;
import com.welriren.imagenesconfrasestiernas.model.AppNotification;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.feedpost.FeedPostActivity;
import com.welriren.imagenesconfrasestiernas.views.profile.ProfileActivity;
import com.welriren.imagenesconfrasestiernas.views.viewer.post.PostViewerActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a paged list of AppNotification rows. Each row starts with a blank avatar, and the sender,
 * the sender's photo and the time text are filled in later by background callbacks. Those
 * callbacks write into the holder they captured only while it still shows their notification
 * (the holder's tag), so a late result does not land on a recycled row.
 */
public class NotificationsAdapter extends RecyclerView.Adapter {

    /**
     * Receives the sender of a row whose avatar was tapped; the user passed is the object fetched
     * during binding, not a fresh lookup.
     */
    public interface ProfileClickListener {
        /**
         * Called on every avatar tap once the sender has loaded; the adapter only forwards the
         * event and leaves navigation to the implementer.
         */
        void onProfileClicked(AppUser user);
    }
    /**
     * Backing list for positions; only setItems and appendItems change it, and each follows the
     * change with notifyDataSetChanged, so the RecyclerView never sees a stale count.
     */
    private ArrayList<AppNotification> items = new ArrayList<>();
    /**
     * Used as the Context for string resources, image loads, screen launches and the chat lookup,
     * so it must outlive any background callback that still writes to a row.
     */
    private BaseActivity activity;
    /**
     * Created once in the constructor; appendItems advances its page and setItems resets it, so
     * its page state tracks how many loads have reached items.
     */
    private LinearPaginator endlessScroll;
    private RecyclerView recyclerView;
    /**
     * May stay null; every avatar click checks it at tap time, so a listener set after binding
     * still receives later taps.
     */
    private ProfileClickListener clickListener;

    /**
     * The paginator is built on the same RecyclerView this adapter feeds, and that single instance
     * is what getEndlessScroll returns and what addScrollListener configures.
     */
    public NotificationsAdapter(BaseActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        endlessScroll = new LinearPaginator(this.recyclerView);
    }

    /**
     * Can be called at any time, even after rows are bound, because the click handlers read the
     * field when tapped rather than copying it at bind time.
     */
    public void setProfileClickListener(ProfileClickListener listener) {
        clickListener = listener;
    }

    /**
     * Passes the load-more listener to the paginator; the adapter never calls it, it only moves
     * the paginator's page forward in appendItems and back in setItems.
     */
    public void addScrollListener(LinearPaginator.OnLoadMoreListener listener) {
        endlessScroll.setOnLoadMoreListener(listener);
    }

    /**
     * Returns the shared instance, so a caller that resets or pages it directly changes the same
     * state that appendItems and setItems rely on.
     */
    public LinearPaginator getEndlessScroll() {
        return endlessScroll;
    }

    @Override
    public int getItemCount() {
        // Count comes straight from items, which matches the last notifyDataSetChanged because
        // both mutators call it right after changing the list.
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed on but not used, because every row uses the same layout.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder this adapter creates comes from inflateViewHolder.
        bindNotification((NotificationViewHolder) holder, position);
    }

    /**
     * Adds a loaded page to the end. With 20 rows shown and 15 new ones, items grows to 35 and
     * positions 20 to 34 are the new rows; the whole list is still redrawn. nextPage is called
     * even for an empty list, so the paginator moves on whether or not the page held anything.
     */
    public void appendItems(List<AppNotification> notifications){
        items.addAll(notifications);
        notifyDataSetChanged();
        endlessScroll.nextPage();
    }

    /**
     * The paginator is reset before the list is replaced, so paging starts again from the first
     * page; an empty list leaves the RecyclerView with no rows.
     */
    public void setItems(List<AppNotification> notifications){
        endlessScroll.reset();
        items.clear();
        items.addAll(notifications);
        notifyDataSetChanged();
    }

    public NotificationViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false: the parent supplies layout parameters, but the RecyclerView adds
        // the view to itself later.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.content_notifications_list_item, parent, false);
        return new NotificationViewHolder(view);
    }

    /**
     * A holder can be reused for another position, so every call starts from a known state: avatar
     * hidden and tag set to this notification before any background call starts. A type string not
     * in the chain below binds no body text and no click handlers; only the time text is
     * requested.
     */
    public void bindNotification(final NotificationViewHolder holder, final int position){
        // Keeps the previous sender's photo out of sight until this row's photo has loaded.
        holder.avatar.setVisibility(View.INVISIBLE);
        final AppNotification notification = items.get(position);
        // Set before any background call so each callback can check identity against this exact
        // object; a rebind replaces the tag and makes the older callbacks skip their writes.
        holder.itemView.setTag(notification);

        // Type names are matched with equals on getType(), so the type must not be null; each
        // branch runs exactly one helper.
        if (items.get(position).getType().equals("profileVisited")) {
            bindProfileVisited(holder, position);
        } else if (items.get(position).getType().equals("postLike")) {
            bindPostLike(holder, position);
        } else if (items.get(position).getType().equals("postComment")) {
            bindPostComment(holder, position);
        } else if (items.get(position).getType().equals("newFollower")) {
            bindNewFollower(holder, notification, position);
        } else if (items.get(position).getType().equals("followerNewFeedPost")) {
            bindFollowerNewPost(holder, notification, position);
        } else if (items.get(position).getType().equals("feedPostComment")) {
            bindFeedPostComment(holder, position, notification);
        } else if (items.get(position).getType().equals("feedPostLike")) {
            bindFeedPostLike(holder, position, notification);
        } else if (items.get(position).getType().equals("feedPostShare")) {
            bindFeedPostShare(holder, position, notification);
        }

        // The relative time is shown once the formatter is available
        DateUtils.getTimeAgoFormatter(new DateUtils.Callback() {
            @Override
            public void onResult(TimeAgoFormatter timeAgoFormatter, ParseException parseException) {
                // Identity (==) rather than equals is what ties the result to this binding. On an
                // error, or after the row was rebound, the time text is left as it was.
                if (parseException == null && holder.itemView.getTag() == notification) {
                    holder.timeAgoText.setText(timeAgoFormatter.formatRelative(notification.getCreatedAt()));
                }
            }
        });
    }

    /**
     * Row for a profile visit. The row click first asks for a chat between the current user and
     * the visitor, and opens the visitor's profile only if that request succeeds.
     */
    private void bindProfileVisited(final NotificationViewHolder holder, final int position) {
        final AppNotification notification = items.get(position);
        // Parse fetches the sender only if its data isn't loaded yet; everything below waits for
        // this result, so the row shows no text or handlers until then.
        items.get(position).getUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                // A failed fetch or a row already rebound leaves the row untouched, with the
                // avatar still hidden.
                if (e == null && holder.itemView.getTag() == notification) {
                    AppUser user = (AppUser) parseObject;
                    String notificationText = activity.getString(R.string
                            .notification_center_new_profile_seen);
                    // Every {display_name} in the resource text is replaced with the name wrapped
                    // in bold tags. For a name user42 and the text "{display_name} visited your
                    // profile", the result is "<b>user42</b> visited your profile". Text without
                    // the placeholder is shown unchanged.
                    notificationText = notificationText.replace("{display_name}", "<b>"+ user.getDisplayName() + "</b>");
                    // Turns the bold tags into styled text for the TextView.
                    holder.bodyText.setText(HtmlUtils.fromHtml(notificationText));
                    // A raw GetCallback, so both done overloads are implemented and each routes to
                    // onPhotoFetched, casting the result to Photo and the error to ParseException.
                    user.fetchProfilePhoto(new GetCallback() {
                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            onPhotoFetched((Photo) parseObject, e);
                        }

                        @Override
                        public void done(Object o, Throwable throwable) {
                            onPhotoFetched((Photo) o, (ParseException) throwable);
                        }

                        public void onPhotoFetched(Photo photo, ParseException e){
                            // The photo arrives after the name, so the tag is checked again; the
                            // row may have been rebound between the two callbacks.
                            if(e == null && holder.itemView.getTag() == notification){
                                // This is the only variant that loads through ImageLoader. The
                                // others call Glide directly inside a try block.
                                ImageLoader.loadImage(activity, photo.getThumbnailUrl(),
                                        holder.avatar);
                                // The avatar becomes visible only here, so a failed photo fetch
                                // keeps it hidden.
                                holder.avatar.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Installed only after the sender fetch succeeds, and it passes the fetched
                    // user to the listener.
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) clickListener.onProfileClicked(user);
                        }
                    });
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Turning clickability off blocks repeated taps while the chat request
                            // is in flight, so one tap starts at most one request.
                            holder.contentLayout.setClickable(false);
                            // Both the current user and the visitor are passed; the visitor's
                            // profile opens only from inside this callback.
                            Chat.getOrCreateChat(AppUser.getCurrent(), user, new GetCallback() {
                                public void onChatCreated(Chat chat, ParseException e) {
                                    if (e == null) {
                                        // On success the profile opens and an analytics event with
                                        // category, action and label is recorded; on failure
                                        // neither happens.
                                        ProfileActivity.startWithUser(activity, user);
                                        Application.getInstance().trackEventWithLabel(
                                                "Notifications",
                                                "Open",
                                                "ProfileVisited"
                                        );
                                    }
                                    // Runs whether or not the request failed, so after an error
                                    // the user can tap again.
                                    holder.contentLayout.setClickable(true);
                                }

                                @Override
                                public void done(ParseObject parseObject, ParseException e) {
                                    // Both overloads end in onChatCreated, so success and failure
                                    // are handled in one place whichever one the library calls.
                                    onChatCreated((Chat) parseObject, e);
                                }

                                @Override
                                public void done(Object o, Throwable throwable) {
                                    onChatCreated((Chat) o, (ParseException) throwable);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Row for a like on a post: the body uses the post-like resource, and tapping the row opens
     * the post viewer through openPost.
     */
    private void bindPostLike(final NotificationViewHolder holder, final int position) {
        final AppNotification notification = items.get(position);
        items.get(position).getUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null && holder.itemView.getTag() == notification) {
                    AppUser user = (AppUser) parseObject;
                    String notificationText = activity.getString(R.string.notification_center_new_post_like);
                    notificationText = notificationText.replace("{display_name}", "<b>" + user.getDisplayName() + "</b>");
                    holder.bodyText.setText(HtmlUtils.fromHtml(notificationText));
                    user.fetchProfilePhoto(new GetCallback() {
                        public void onPhotoFetched(Photo photo, ParseException e){
                            if(e == null && holder.itemView.getTag() == notification){
                                // Any exception from building the Glide load, including one from a
                                // null photo, is printed and skipped; the avatar then stays hidden
                                // because the visibility line is not reached.
                                try {
                                    Glide.with(activity)
                                            .load(photo.getThumbnailUrl())
                                            .into(holder.avatar);
                                    holder.avatar.setVisibility(View.VISIBLE);
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            onPhotoFetched((Photo) parseObject, e);
                        }

                        @Override
                        public void done(Object o, Throwable throwable) {
                            onPhotoFetched((Photo) o, (ParseException) throwable);
                        }
                    });
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) clickListener.onProfileClicked(user);
                        }
                    });
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // position is the one captured when this row was bound; openPost reads
                            // the item at that index when tapped.
                            openPost(holder, position);
                        }
                    });
                }
            }
        });
    }

    /**
     * Row for a comment on a post; it matches the like row in every step except the resource
     * string used for the body.
     */
    private void bindPostComment(final NotificationViewHolder holder, final int position) {
        final AppNotification notification = items.get(position);
        items.get(position).getUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null && holder.itemView.getTag() == notification) {
                    AppUser user = (AppUser) parseObject;
                    String notificationText = activity.getString(R.string.notification_center_new_post_comment);
                    notificationText = notificationText.replace("{display_name}", "<b>" + user.getDisplayName() + "</b>");
                    holder.bodyText.setText(HtmlUtils.fromHtml(notificationText));
                    user.fetchProfilePhoto(new GetCallback() {
                        public void onPhotoFetched(Photo photo, ParseException e){
                            if(e == null && holder.itemView.getTag() == notification){
                                try {
                                    Glide.with(activity)
                                            .load(photo.getThumbnailUrl())
                                            .into(holder.avatar);
                                    holder.avatar.setVisibility(View.VISIBLE);
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            onPhotoFetched((Photo) parseObject, e);
                        }

                        @Override
                        public void done(Object o, Throwable throwable) {
                            onPhotoFetched((Photo) o, (ParseException) throwable);
                        }
                    });
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) clickListener.onProfileClicked(user);
                        }
                    });
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPost(holder, position);
                        }
                    });
                }
            }
        });
    }

    /**
     * Row for a new follower: tapping the row opens the follower's profile directly, with no chat
     * request first as in the profile-visit row.
     */
    private void bindNewFollower(final NotificationViewHolder holder,
                                 final AppNotification notification, final int position) {
        items.get(position).getUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null && holder.itemView.getTag() == notification) {
                    AppUser user = (AppUser) parseObject;
                    String notificationText = activity.getString(R.string
                            .notification_center_new_follower);
                    notificationText = notificationText.replace("{display_name}", "<b>" + user.getDisplayName() + "</b>");
                    holder.bodyText.setText(HtmlUtils.fromHtml(notificationText));
                    user.fetchProfilePhoto(new GetCallback() {
                        public void onPhotoFetched(Photo photo, ParseException e){
                            if(e == null && holder.itemView.getTag() == notification){
                                try {
                                    Glide.with(activity).load(photo.getThumbnailUrl()).into(holder.avatar);
                                    holder.avatar.setVisibility(View.VISIBLE);
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            onPhotoFetched((Photo) parseObject, e);
                        }

                        @Override
                        public void done(Object o, Throwable throwable) {
                            onPhotoFetched((Photo) o, (ParseException) throwable);
                        }
                    });
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) clickListener.onProfileClicked(user);
                        }
                    });
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the profile for the fetched sender, the same user the avatar
                            // click reports.
                            ProfileActivity.startWithUser(activity, user);
                        }
                    });
                }
            }
        });
    }

    /**
     * Row for a new feed post by someone the user follows; tapping opens that feed post by its
     * object id.
     */
    private void bindFollowerNewPost(final NotificationViewHolder holder,
                                     final AppNotification notification, final int position) {
        items.get(position).getUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null && holder.itemView.getTag() == notification) {
                    AppUser user = (AppUser) parseObject;
                    String notificationText = activity.getString(R.string
                            .notification_center_new_following_post);
                    notificationText = notificationText.replace("{display_name}", "<b>" + user.getDisplayName() + "</b>");
                    holder.bodyText.setText(HtmlUtils.fromHtml(notificationText));
                    user.fetchProfilePhoto(new GetCallback() {
                        public void onPhotoFetched(Photo photo, ParseException e){
                            if(e == null && holder.itemView.getTag() == notification){
                                try {
                                    Glide.with(activity).load(photo.getThumbnailUrl()).into(holder.avatar);
                                    holder.avatar.setVisibility(View.VISIBLE);
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            onPhotoFetched((Photo) parseObject, e);
                        }

                        @Override
                        public void done(Object o, Throwable throwable) {
                            onPhotoFetched((Photo) o, (ParseException) throwable);
                        }
                    });
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) clickListener.onProfileClicked(user);
                        }
                    });
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The feed post is read from the notification when tapped, not when
                            // bound, so a notification with no feed post fails only on tap.
                            FeedPostActivity.start(activity, notification.getFeedPost().getObjectId());
                        }
                    });
                }
            }
        });
    }

    /**
     * Row for a comment on a feed post. It uses the same body resource as the postComment row, but
     * tapping opens FeedPostActivity instead of the post viewer.
     */
    private void bindFeedPostComment(final NotificationViewHolder holder, final int position,
                                     final AppNotification notification) {
        items.get(position).getUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null && holder.itemView.getTag() == notification) {
                    AppUser user = (AppUser) parseObject;
                    String notificationText = activity.getString(R.string.notification_center_new_post_comment);
                    notificationText = notificationText.replace("{display_name}", "<b>" + user.getDisplayName() + "</b>");
                    holder.bodyText.setText(HtmlUtils.fromHtml(notificationText));
                    user.fetchProfilePhoto(new GetCallback() {

                        public void onPhotoFetched(Photo photo, ParseException e){
                            if(e == null && holder.itemView.getTag() == notification){
                                try {
                                    Glide.with(activity)
                                            .load(photo.getThumbnailUrl())
                                            .into(holder.avatar);
                                    holder.avatar.setVisibility(View.VISIBLE);
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            onPhotoFetched((Photo) parseObject, e);
                        }

                        @Override
                        public void done(Object o, Throwable throwable) {
                            onPhotoFetched((Photo) o, (ParseException) throwable);
                        }
                    });
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) clickListener.onProfileClicked(user);
                        }
                    });
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FeedPostActivity.start(activity, notification.getFeedPost().getObjectId());
                        }
                    });
                }
            }
        });
    }

    /**
     * Row for a like on a feed post; it shares the post-like resource with the postLike row and
     * differs only in opening FeedPostActivity.
     */
    private void bindFeedPostLike(final NotificationViewHolder holder, final int position,
                                  final AppNotification notification) {
        items.get(position).getUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null && holder.itemView.getTag() == notification) {
                    AppUser user = (AppUser) parseObject;
                    String notificationText = activity.getString(R.string.notification_center_new_post_like);
                    notificationText = notificationText.replace("{display_name}", "<b>" + user.getDisplayName() + "</b>");
                    holder.bodyText.setText(HtmlUtils.fromHtml(notificationText));
                    user.fetchProfilePhoto(new GetCallback() {

                        public void onPhotoFetched(Photo photo, ParseException e){
                            if(e == null && holder.itemView.getTag() == notification){
                                try {
                                    Glide.with(activity)
                                            .load(photo.getThumbnailUrl())
                                            .into(holder.avatar);
                                    holder.avatar.setVisibility(View.VISIBLE);
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            onPhotoFetched((Photo) parseObject, e);
                        }

                        @Override
                        public void done(Object o, Throwable throwable) {
                            onPhotoFetched((Photo) o, (ParseException) throwable);
                        }
                    });
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) clickListener.onProfileClicked(user);
                        }
                    });
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FeedPostActivity.start(activity, notification.getFeedPost().getObjectId());
                        }
                    });
                }
            }
        });
    }

    /**
     * Row for a share of a feed post; only the body resource and the feed post destination differ
     * from the other feed post rows.
     */
    private void bindFeedPostShare(final NotificationViewHolder holder, final int position,
                                   final AppNotification notification) {
        items.get(position).getUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null && holder.itemView.getTag() == notification) {
                    AppUser user = (AppUser) parseObject;
                    String notificationText = activity.getString(R.string.notification_center_new_post_share);
                    notificationText = notificationText.replace("{display_name}", "<b>" + user.getDisplayName() + "</b>");
                    holder.bodyText.setText(HtmlUtils.fromHtml(notificationText));
                    user.fetchProfilePhoto(new GetCallback() {

                        public void onPhotoFetched(Photo photo, ParseException e){
                            if(e == null && holder.itemView.getTag() == notification){
                                try {
                                    Glide.with(activity)
                                            .load(photo.getThumbnailUrl())
                                            .into(holder.avatar);
                                    holder.avatar.setVisibility(View.VISIBLE);
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            onPhotoFetched((Photo) parseObject, e);
                        }

                        @Override
                        public void done(Object o, Throwable throwable) {
                            onPhotoFetched((Photo) o, (ParseException) throwable);
                        }
                    });
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickListener != null) clickListener.onProfileClicked(user);
                        }
                    });
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FeedPostActivity.start(activity, notification.getFeedPost().getObjectId());
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up the item at the given position when it runs and starts the post viewer with that
     * post's object id; the holder argument is not read.
     */
    private void openPost(NotificationViewHolder holder, int position){
        Post post = items.get(position).getPost();
        PostViewerActivity.startWithPostId(activity, post.getObjectId());
    }

    /**
     * Holds the four child views a row binds, found once per inflated view so rebinding needs no
     * view lookups; the outer adapter reads the private fields directly, which Java permits for a
     * nested class.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout contentLayout;
        private TextView bodyText;
        private CircleImageView avatar;
        private TextView timeAgoText;
        public NotificationViewHolder(View itemView) {
            super(itemView);
            // Each cast requires the widget with this id in the row layout to be of the stated
            // type; a different type throws ClassCastException when the holder is created.
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.content_notifications_list_item_relative_layout);
            bodyText = (TextView) itemView.findViewById(R.id.content_notifications_list_item_body_text_view);
            avatar = (CircleImageView) itemView.findViewById(R.id.content_notifications_list_item_user_profile_photo_image_view);
            timeAgoText = (TextView) itemView.findViewById(R.id.content_notifications_list_item_time_ago_text_view);
        }
    }

}
