/*
 * Drives a RecyclerView feed that mixes wall posts with three kinds of native ad, and carries out
 * each post's actions: like, comment, chat, share, download, report and opening the viewer. All
 * rows come from one list. setPosts and appendPosts fill it and move the LinearPaginator, and
 * removePost and replaceItem change it later through a Handler. Binding a wall post starts several
 * background Parse fetches, and the click listeners are attached only once the author arrives. The
 * host activity must forward onActivityResult and onPermissionsResult here, so that post
 * refreshes, interstitials and storage permission results reach this adapter; lastHolder and
 * shareCount carry state between those flows.
 */
package com.welriren.imagenesconfrasestiernas.views.posts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.BitmapLoader;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.libs.StoragePermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanParseCallback;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.model.Report;
import com.welriren.imagenesconfrasestiernas.model.WallPost;
import com.welriren.imagenesconfrasestiernas.views.ads.model.NormalPostAd;
import com.welriren.imagenesconfrasestiernas.views.ads.model.RecommendedPostAd;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdLoader;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatActivity;
import com.welriren.imagenesconfrasestiernas.views.comments.CommentsListActivity;
import com.welriren.imagenesconfrasestiernas.views.report.ReportDialog;
import com.welriren.imagenesconfrasestiernas.views.viewer.post.PostViewerActivity;
import com.renriza.customads.AdConfig;
import com.renriza.customads.CustomAdError;
import com.renriza.customads.model.AdItem;
import com.renriza.customads.ads.dialogs.listeners.AdDialogListener;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter whose holder type is chosen per item by getItemViewType. Each click handler gets the
 * bind-time position, the holder and the fetched Post, and passes all three on to the action
 * methods.
 */
public class PostsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Single backing list. Every position-based lookup here (binding, counts, activity results,
     * report, like refresh) indexes into it, so every change to it must be followed by a matching
     * notify call.
     */
    private List<PostListItem> items;

    private BaseActivity activity;

    private RecyclerView recyclerView;

    /**
     * Created on the same RecyclerView the feed uses. appendPosts moves it to the next page and
     * setPosts resets it, so its page state follows what the list holds.
     */
    private LinearPaginator pager;

    /**
     * One helper is shared by download and share. Each flow sets its own listener just before
     * ensurePermission, so the result forwarded through onPermissionsResult goes to whichever flow
     * asked last.
     */
    private StoragePermissionHelper permissionHelper;

    private CoordinatorLayout coordinatorLayout;

    /**
     * Shown while a post image is being fetched and cropped for sharing, and hidden again in the
     * crop callback.
     */
    private ProgressBar progressBar;

    private int selectedPosition;

    /**
     * Notified only after a like has been saved; toggleLike checks it for null first.
     */
    private OnPostSavedListener listener;

    /**
     * Counts share taps for the life of this adapter. sharePost compares it with the configured
     * minimum to choose between sharing the app link and sharing the image.
     */
    private int shareCount;

    /**
     * Holder of the row whose comments or viewer was opened last. onActivityResult writes
     * refreshed counts into it, because the result itself carries only an index.
     */
    private PostViewHolder lastHolder;

    /**
     * Starts with an empty list, so getItemCount is 0 until setPosts or appendPosts runs.
     */
    public PostsListAdapter(BaseActivity activity, RecyclerView recyclerView, CoordinatorLayout coordinatorLayout, ProgressBar progressBar) {
        this.items = new ArrayList<>();

        this.selectedPosition = -1;

        this.shareCount = 0;

        this.activity = activity;

        this.recyclerView = recyclerView;

        this.pager = new LinearPaginator(this.recyclerView);

        this.coordinatorLayout = coordinatorLayout;

        this.progressBar = progressBar;

        this.permissionHelper = new StoragePermissionHelper(this.activity);
    }

    /**
     * The pager calls this listener when it wants more rows; the caller is expected to answer with
     * appendPosts.
     */
    public void addScrollListener(LinearPaginator.OnLoadMoreListener listener) {
        this.pager.setOnLoadMoreListener(listener);
    }

    public LinearPaginator getPager() {
        return this.pager;
    }

    /**
     * Rows are added at the end and the whole list is redrawn before the pager moves on. The pager
     * is advanced only after the new items are in place, so its page count matches the loaded
     * data.
     */
    public void appendPosts(List<PostListItem> morePosts) {
        this.items.addAll(morePosts);

        notifyDataSetChanged();

        this.pager.nextPage();
    }

    /**
     * Replaces the whole feed, for example on refresh, and sends the pager back to its first page
     * so that later load-more calls start again from there.
     */
    public void setPosts(List<PostListItem> posts) {
        this.items.clear();
        this.items.addAll(posts);

        notifyDataSetChanged();

        this.pager.reset();
    }

    /**
     * The removal is posted to a Handler rather than done inline because it is called from ad
     * callbacks that can fire while RecyclerView is binding or laying out. Notifying during a
     * layout pass throws. The item's position is looked up when the removal runs, since earlier
     * removals or insertions shift the position it had at bind time. The rows after it are
     * reported as changed so they bind again, since their listeners hold their bind-time position.
     */
    public void removePost(final PostListItem item) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // indexOf uses PostListItem equality. It returns -1 when the item is already gone,
                // for instance after a second failure callback or after setPosts replaced the
                // list, and then nothing is removed.
                int position = items.indexOf(item);
                if (position == -1) return;

                items.remove(position);

                notifyItemRemoved(position);
                // With 10 items, removing position 3 leaves 9, so positions 3 to 8 (six rows) are
                // reported changed and bound again with their new indices.
                notifyItemRangeChanged(position, items.size() - position);
            }
        });
    }

    /**
     * This is posted for the same reason as removePost: ad failure callbacks may run inside a bind
     * or layout pass. The item is swapped where it stands then and only that row is rebound, which
     * makes onBindViewHolder run again for the new item type.
     */
    public void replaceItem(final PostListItem item, final PostListItem newItem) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // As in removePost, a missing item (-1) ends the swap silently, so a late fallback
                // for a row that has since been replaced does nothing.
                int position = items.indexOf(item);
                if (position == -1) return;

                items.set(position, newItem);

                notifyItemChanged(position);
            }
        });
    }

    // View types: 1 = wall post, 2 = normal native ad, 3 = recommended native ad, 4 = OC native ad
    @Override
    public int getItemViewType(int position) {
        // WALL_POST and any other type that is not one of the three ad types map to view type 1,
        // which onCreateViewHolder builds as a PostViewHolder.
        return items.get(position).getType() == PostListItem.ItemType.NATIVE_AD_RECOMMENDED ? 3 :
                items.get(position).getType() == PostListItem.ItemType.NATIVE_AD_NORMAL ? 2 :
                        items.get(position).getType() == PostListItem.ItemType.NATIVE_AD_OC ? 4 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int type) {
        // Types 2 and 3 share the bare NativeAdViewHolder over different layouts, type 4 gets
        // OcAdViewHolder with its view references, and every other value falls to the post layout.
        RecyclerView.ViewHolder holder = null;

        if (type == 2) {
            View root = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.content_posts_list_item_native_ad_normal, container, false);
            holder = new NativeAdViewHolder(root);
        } else if (type == 3) {
            View root = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.content_posts_list_item_native_ad_recommended, container, false);
            holder = new NativeAdViewHolder(root);
        } else if (type == 4) {
            View root = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.ads_native_posts_list_oc_ad_container, container, false);
            holder = new OcAdViewHolder(root);
        } else {
            View root = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.content_posts_list_item, container, false);
            holder = new PostViewHolder(root);
        }

        return holder;
    }

    /**
     * Binding is per view type. Ad items start loading here, and wall posts fetch their data
     * before the views are filled. The post callbacks below capture the bind-time position, not
     * the holder's current adapter position; the ad callbacks replace or remove the bound item.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The item is captured once, so the ad callbacks can find it by equality later even if it
        // has moved to another position.
        final PostListItem boundItem = items.get(position);

        // Normal and recommended ads get a fresh listener on each bind, and loadAd is called on
        // each bind too, so a row that is bound again starts another load.
        if (items.get(position).getType() == PostListItem.ItemType.NATIVE_AD_NORMAL) {
            NormalPostAd normalAd = items.get(position).getNormalAd();
            // onAdReady is left empty here; only failure changes the list.
            normalAd.setListener(new NormalPostAd.NormalPostAdListener() {
                @Override
                public void onAdReady() {

                }

                @Override
                public void onAdFailed() {
                    // Fall back to an OC native ad in the same slot
                    NativeAdLoader nativeAdLoader = new NativeAdLoader(activity);
                    PostListItem newItem = new PostListItem(nativeAdLoader);
                    replaceItem(boundItem, newItem);
                }
            });

            normalAd.loadAd();
        } else if (items.get(position).getType() == PostListItem.ItemType.NATIVE_AD_RECOMMENDED) {
            RecommendedPostAd recommendedAd = items.get(position).getRecommendedAd();
            // A recommended ad that fails falls back exactly like a normal ad: the slot becomes an
            // OC native ad loaded through a new NativeAdLoader.
            recommendedAd.setListener(new RecommendedPostAd.RecommendedPostAdListener() {
                @Override
                public void onAdReady() {

                }

                @Override
                public void onAdFailed() {
                    NativeAdLoader nativeAdLoader = new NativeAdLoader(activity);
                    PostListItem newItem = new PostListItem(nativeAdLoader);
                    replaceItem(boundItem, newItem);
                }
            });

            recommendedAd.loadAd();
        } else if (items.get(position).getType() == PostListItem.ItemType.NATIVE_AD_OC) {
            // The cast holds because NATIVE_AD_OC maps to view type 4, which onCreateViewHolder
            // always builds as an OcAdViewHolder.
            final OcAdViewHolder ocHolder = (OcAdViewHolder) holder;

            // The unit is hidden until its preview bitmap is shown. INVISIBLE keeps its space in
            // the layout, so the row does not jump when the ad appears.
            ocHolder.adUnit.setVisibility(View.INVISIBLE);

            NativeAdLoader loader = items.get(position).getOcAd();
            loader.setListener(new NativeAdLoader.NativeAdCallback() {
                @Override
                public void onAdLoaded(final AdItem ad) {
                    // Any exception from Glide or from starting the BitmapLoader is swallowed. The
                    // texts and click listeners below are set whether or not the images load.
                    try {
                        Glide.with(activity)
                                .load(ad.getIconUrl())
                                .into(ocHolder.icon);

                        new BitmapLoader(activity,
                                ad.getImageUrl(),
                                new BitmapLoader.BitmapCallback() {
                                    @Override
                                    public void onLoaded(final Bitmap bitmap) {
                                        // The bitmap callback is moved to the UI thread before it
                                        // touches views. The impression is recorded only after the
                                        // image is set and the unit is made visible.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ocHolder.previewImage.setImageBitmap(bitmap);
                                                ocHolder.adUnit.setVisibility(View.VISIBLE);

                                                ad.recordImpression();
                                            }
                                        });
                                    }
                        });
                    } catch (Exception e) {}

                    ocHolder.bodyText.setText(ad.getBody());
                    ocHolder.titleText.setText(ad.getTitle());

                    // The recommended badge opens the ad's recommended page, while a tap anywhere
                    // else on the unit records a click through trackClick.
                    ocHolder.recommendedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ad.openRecommendedPage(activity);
                        }
                    });

                    ocHolder.callToActionText.setText(ad.getCallToAction());

                    ocHolder.adUnit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ad.trackClick(activity);
                        }
                    });
                }

                @Override
                public void onAdFailed() {
                    // An OC ad has no further fallback, so the chain is normal or recommended,
                    // then OC, then removal of the slot.
                    removePost(boundItem);
                }
            });

            loader.loadAd();
        } else if (items.get(position).getType() == PostListItem.ItemType.WALL_POST) {
            // The cast holds because WALL_POST maps to view type 1, the PostViewHolder layout.
            final PostViewHolder postHolder = (PostViewHolder) holder;

            // The post is fetched only if needed. On error nothing is bound, and the views keep
            // whatever they held before.
            items.get(position).getPost().getPost().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject p, ParseException e) {
                    if (e == null) {
                        Post post = (Post) p;

                        // The bind-time position is handed down and kept by every click listener,
                        // like, share and report callback set up from here.
                        bindPostViewHolder(postHolder, position, post);
                    }
                }
            });
        }
    }

    /**
     * Starts three independent background fetches: the photo, the like state (only when logged in)
     * and the author. The counts are set at once from the post. Because the callbacks can finish
     * in any order, each one writes only its own views.
     */
    private void bindPostViewHolder(final PostViewHolder holder, final int position, final Post post) {
        post.getPhoto().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject p, ParseException e) {
                if (e == null) {
                    Photo photo = (Photo) p;

                    try {
                        // Glide may throw, for instance when the activity is already gone; the
                        // exception is printed and the image stays unset.
                        Glide.with(activity)
                                .load(photo.getOriginalUrl())
                                .dontAnimate()
                                .into(holder.previewImage);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // When logged out, likeImage keeps the icon and tag it had before, since nothing here
        // resets them.
        if (AppUser.isLoggedIn()) {
            AppUser.getCurrent().isPostLiked(post, new BooleanParseCallback() {
                @Override
                public void onResult(boolean liked, ParseException e) {
                    // An error is treated like "not liked": the border icon is shown and the tag
                    // is set to "dislike". toggleLike reads this tag to flip the icon right away.
                    if (e == null && liked) {
                        holder.likeImage.setImageResource(R.drawable.ic_favorite_white_36dp);

                        holder.likeImage.setTag("like");
                    } else {
                        holder.likeImage.setImageResource(R.drawable.ic_favorite_border_white_36dp);

                        holder.likeImage.setTag("dislike");
                    }
                }
            });
        }

        // These counts come from the post as fetched at bind time. updateLikeUi and
        // onActivityResult refresh them later.
        holder.commentsCountText.setText(String.valueOf(post.getCommentsCount()));
        holder.likeCountText.setText(String.valueOf(post.getLikesCount()));

        post.getUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject u, ParseException e) {
                // A failed author fetch leaves the row without name, photo and listeners.
                if (e != null) return;
                final AppUser user = (AppUser) u;

                // Listeners are attached only here, after the author is known, because chat needs
                // the author. Until then taps on the row do nothing new.
                setupPostListeners(user, holder, position, post);

                holder.displayNameText.setText(user.getDisplayName());

                // The raw GetCallback type is used, so both done overloads are overridden and both
                // forward to onProfilePhotoFetched. The Throwable is cast to ParseException.
                user.fetchProfilePhoto(new GetCallback() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        onProfilePhotoFetched((Photo) parseObject, e);
                    }

                    @Override
                    public void done(Object o, Throwable throwable) {
                        onProfilePhotoFetched((Photo) o, (ParseException) throwable);
                    }

                    public void onProfilePhotoFetched(Photo profilePhoto, ParseException e) {
                        if (e == null) {
                            ImageLoader.loadImage(activity, profilePhoto.getThumbnailUrl(), holder.profileImage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Every listener on the holder is replaced on each bind. Talk, like, share, download and
     * report require login and otherwise call showLogin; the preview and comments open without
     * login.
     */
    private void setupPostListeners(final AppUser user, final PostViewHolder holder, final int position, final Post post) {
        holder.displayNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        holder.talkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUser.isLoggedIn()) {
                    activity.showLogin();
                } else {
                    openChat(user, holder, position, post);
                }
            }
        });

        holder.previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPostViewer(holder, position, post);
            }
        });

        holder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUser.isLoggedIn()) {
                    activity.showLogin();
                } else {
                    toggleLike(holder, position, post);
                }
            }
        });

        holder.commentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openComments(holder, position, post);
            }
        });

        holder.shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUser.isLoggedIn()) {
                    activity.showLogin();
                } else {
                    // The current app config decides whether a house-ad proceed dialog comes
                    // first. When the flag is off, or the config fetch fails, the share goes ahead
                    // directly.
                    Application.fetchConfig(new GetCallback() {
                        @Override
                        public void done(ParseObject o, ParseException e) {
                            onShareConfigFetched((AndroidApp) o, e);
                        }

                        @Override
                        public void done(Object o, Throwable throwable) {
                            onShareConfigFetched((AndroidApp) o, (ParseException) throwable);
                        }

                        public void onShareConfigFetched(AndroidApp app, ParseException e) {
                            if (e == null) {
                                if (app.isAppHouseAdInterstitialListEnable()) {
                                    // The share runs when the dialog is dismissed or reports an
                                    // error. The other dialog events are ignored, so the share
                                    // does not start before one of those two.
                                    AdConfig.showProceedDialog(activity, activity.getString(R.string.proceed_share_below),
                                            activity.getString(R.string.share), new AdDialogListener() {
                                        @Override
                                        public void onDismissed() {
                                            sharePost(holder, position, post);
                                        }

                                        @Override
                                        public void onError(CustomAdError error) {
                                            sharePost(holder, position, post);
                                        }

                                        @Override
                                        public void onLoaded() {

                                        }

                                        @Override
                                        public void onOpened() {

                                        }

                                        @Override
                                        public void onClicked() {

                                        }

                                        @Override
                                        public void onShown() {

                                        }
                                    });
                                } else {
                                    sharePost(holder, position, post);
                                }
                            } else {
                                sharePost(holder, position, post);
                            }
                        }
                    });
                }
            }
        });

        holder.downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUser.isLoggedIn()) {
                    activity.showLogin();
                } else {
                    // Same gating as share: an enabled house-ad flag shows a proceed dialog first,
                    // while a disabled flag or a config error downloads at once.
                    Application.fetchConfig(new GetCallback() {
                        @Override
                        public void done(ParseObject o, ParseException e) {
                            onDownloadConfigFetched((AndroidApp) o, e);
                        }

                        @Override
                        public void done(Object o, Throwable throwable) {
                            onDownloadConfigFetched((AndroidApp) o, (ParseException) throwable);
                        }

                        public void onDownloadConfigFetched(AndroidApp app, ParseException e) {
                            if (e == null) {
                                if (app.isAppHouseAdInterstitialListEnable()) {
                                    // The download runs on dismiss or on an ad error; the
                                    // remaining dialog events do nothing.
                                    AdConfig.showProceedDialog(activity, activity.getString(R.string.proceed_download_below),
                                            activity.getString(R.string.download), new AdDialogListener() {
                                        @Override
                                        public void onDismissed() {
                                            downloadPostImage(holder, position, post);
                                        }

                                        @Override
                                        public void onError(CustomAdError error) {
                                            downloadPostImage(holder, position, post);
                                        }

                                        @Override
                                        public void onLoaded() {

                                        }

                                        @Override
                                        public void onOpened() {

                                        }

                                        @Override
                                        public void onClicked() {

                                        }

                                        @Override
                                        public void onShown() {

                                        }
                                    });
                                } else {
                                    downloadPostImage(holder, position, post);
                                }
                            } else {
                                downloadPostImage(holder, position, post);
                            }
                        }
                    });
                }
            }
        });

        holder.reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUser.isLoggedIn()) {
                    activity.showLogin();
                } else {
                    reportPost(holder, position, post);
                }
            }
        });
    }

    /**
     * The login check repeats the listener's check, so this method can also be called directly.
     */
    private void openChat(AppUser user, final PostViewHolder holder, final int position, final Post post) {
        if (!AppUser.isLoggedIn()) {
            activity.showLogin();
        } else {
            // Talk is disabled while the chat is looked up or created, so repeated taps do not
            // start parallel requests. It is enabled again whether or not the lookup succeeds.
            holder.talkLayout.setClickable(false);

            Chat.getOrCreateChat(AppUser.getCurrent(), user, new GetCallback() {
                @Override
                public void done(ParseObject o, ParseException e) {
                    onChatFetched((Chat) o, e);
                }

                @Override
                public void done(Object o, Throwable throwable) {
                    onChatFetched((Chat) o, (ParseException) throwable);
                }

                public void onChatFetched(Chat chat, ParseException e) {
                    if (e == null) {
                        // Only the chat's object id is passed; ChatActivity loads the rest itself.
                        ChatActivity.start(activity, chat.getObjectId());
                    }

                    holder.talkLayout.setClickable(true);
                }
            });
        }
    }

    private void openPostViewer(final PostViewHolder holder, final int position, final Post post) {
        // Remembering the holder lets onActivityResult update this row's comment and like counts
        // when the viewer returns with code 1002.
        this.lastHolder = holder;

        // The adapter position is passed along with the item's own stored feed page, and the result
        // carries postIndex back to onActivityResult.
        PostViewerActivity.startAtPage(this.activity, 1002, post.getObjectId(), position,
                items.get(position).getPage());
    }

    /**
     * The icon flips at once, but the tag is left as it was. The action that follows depends on
     * the stored liked state read again below, not on the icon. For example, tag "like" shows the
     * border icon; if the server says liked, unlikePost runs and updateLikeUi then sets the border
     * icon and tag "dislike".
     */
    private void toggleLike(final PostViewHolder holder, final int position, final Post post) {
        if (!AppUser.isLoggedIn()) {
            activity.showLogin();
        } else {
            Application.logDebug(post.getObjectId());

            // Flip the icon right away; the real state is restored by updateLikeUi
            if (holder.likeImage.getTag() != null) {
                if (holder.likeImage.getTag().equals("like")) {
                    holder.likeImage.setImageResource(R.drawable.ic_favorite_border_white_36dp);
                } else if (holder.likeImage.getTag().equals("dislike")) {
                    holder.likeImage.setImageResource(R.drawable.ic_favorite_white_36dp);
                }
            }

            // Likes are disabled until the like, the unlike or the failed check finishes, so one
            // request runs at a time per row.
            holder.likeLayout.setClickable(false);

            AppUser.getCurrent().isPostLiked(post, new BooleanParseCallback() {
                @Override
                public void onResult(boolean liked, ParseException e) {
                    if (e == null) {
                        if (liked) {
                            AppUser.getCurrent().unlikePost(post, new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    holder.likeLayout.setClickable(true);

                                    if (e == null) {
                                        updateLikeUi(holder, position, post);
                                    }
                                }
                            });
                        } else {
                            AppUser.getCurrent().likePost(post, new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    holder.likeLayout.setClickable(true);

                                    if (e == null) {
                                        if (listener != null) {
                                            listener.onPostSaved(post);
                                        }

                                        updateLikeUi(holder, position, post);
                                    }
                                }
                            });
                        }
                    } else {
                        holder.likeLayout.setClickable(true);
                    }
                }
            });
        }
    }

    private void downloadPostImage(final PostViewHolder holder, final int position, final Post post) {
        // The listener is set before ensurePermission, because the helper may answer right away or
        // only after the activity forwards a permission result.
        this.permissionHelper.setListener(new StoragePermissionHelper.StoragePermissionListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    post.getPhoto().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject p, ParseException e) {
                            if (e == null) {
                                Photo photo = (Photo) p;

                                // FileCallback is handed the saved file or a ParseException. Both
                                // outcomes are moved to the UI thread before a snackbar is shown.
                                new BitmapLoader(activity, photo.getOriginalUrl(), new BitmapLoader.FileCallback() {
                                    @Override
                                    public void onSaved(File file, final ParseException e) {
                                        if (e == null) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.showSnackbar(coordinatorLayout, R.string.successfully_downloaded,
                                                            false).addCallback(new Snackbar.Callback() {
                                                            @Override
                                                            public void onShown(Snackbar snackbar) {
                                                                super.onShown(snackbar);

                                                                activity.getAdsHelper().showInterstitial();
                                                            }
                                                        });
                                                }
                                            });
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.showSnackbar(coordinatorLayout, R.string.error_downloading_image,
                                                            false).addCallback(new Snackbar.Callback() {
                                                        @Override
                                                        public void onShown(Snackbar snackbar) {
                                                            super.onShown(snackbar);

                                                            activity.getAdsHelper().showInterstitial();
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });

                    // The event is logged as soon as permission is granted and the fetch has
                    // started, not when the file is saved.
                    Application.getInstance().trackEvent("PostsList", "Download");
                }
            }
        });
        this.permissionHelper.ensurePermission();
    }

    /**
     * Does two separate things. It reads the liked state to set the icon, the tag and an analytics
     * event, and it refetches the post to update the like count. On success it also reloads the
     * wall post so the list item holds the new data.
     */
    private void updateLikeUi(final PostViewHolder holder, final int position, final Post post) {
        AppUser.getCurrent().isPostLiked(post, new BooleanParseCallback() {
            @Override
            public void onResult(boolean liked, ParseException e) {
                if (e == null) {
                    if (liked) {
                        holder.likeImage.setImageResource(R.drawable.ic_favorite_white_36dp);

                        holder.likeImage.setTag("like");

                        Application.getInstance().trackEvent("PostsList", "Like");
                    } else {
                        holder.likeImage.setImageResource(R.drawable.ic_favorite_border_white_36dp);

                        holder.likeImage.setTag("dislike");

                        Application.getInstance().trackEvent("PostsList", "Dislike");
                    }
                }
            }
        });

        post.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject p, ParseException e) {
                if (e == null) {
                    Post post = (Post) p;

                    holder.likeCountText.setText(String.valueOf(post.getLikesCount()));

                    // The type is checked again because position is the bind-time index, and by
                    // now the list may hold a different item there.
                    if (items.get(position).getType() == PostListItem.ItemType.WALL_POST) {
                        WallPost.fetchWallPost(items.get(position).getPost().getObjectId(),
                                new GetCallback() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        onWallPostFetched((WallPost) object, e);
                                    }

                                    @Override
                                    public void done(Object o, Throwable throwable) {
                                        onWallPostFetched((WallPost) o, (ParseException) throwable);
                                    }

                                    public void onWallPostFetched(WallPost wallPost, ParseException e) {
                                        if (e == null) {
                                            // Only the item's wall post is swapped; the row is not
                                            // notified, so the views keep what was set just above.
                                            items.get(position).setPost(wallPost);
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    private void openComments(final PostViewHolder holder, final int position, final Post post) {
        this.lastHolder = holder;

        // Code 1000 brings the result back through onActivityResult, which refreshes the comment
        // count of lastHolder.
        CommentsListActivity.startForPost(this.activity, 1000, post.getObjectId(), position);

        Application.getInstance().trackEvent("PostsList", "Comment");
    }

    /**
     * Which content is shared is decided in the config callback; the counter and the analytics
     * event are updated as soon as the fetch is requested.
     */
    private void sharePost(final PostViewHolder holder, final int position, final Post post) {
        Application.fetchConfig(new GetCallback() {
            @Override
            public void done(ParseObject o, ParseException e) {
                onShareConfigFetched((AndroidApp) o, e);
            }

            @Override
            public void done(Object o, Throwable throwable) {
                onShareConfigFetched((AndroidApp) o, (ParseException) throwable);
            }

            public void onShareConfigFetched(AndroidApp app, ParseException e) {
                // Share the app link for the first shares, then the image itself
                if (e == null && app.getAppUrl() != null && shareCount < app.getAppSharesMin()) {
                    shareText(app.getAppUrl());
                } else {
                    shareImage(holder, position, post);
                }
            }
        });

        // Incremented right after fetchConfig is called, so a callback that runs later compares
        // against the already increased count.
        this.shareCount++;

        Application.getInstance().trackEvent("PostsList", "Share");
    }

    private void reportPost(final PostViewHolder holder, final int position, final Post post) {
        if (!AppUser.isLoggedIn()) {
            activity.showLogin();
        } else {
            // The report is built only when the dialog returns text. The post is taken from the
            // list at the bind-time position, not from the post argument.
            ReportDialog dialog = new ReportDialog(activity);
            dialog.setReportListener(new ReportDialog.ReportListener() {
                @Override
                public void onReport(String text) {
                    Report report = new Report();
                    report.reportPost(items.get(position).getPost().getPost(), text);

                    // The confirmation is shown before the background save starts; the save result
                    // is not checked.
                    Snackbar.make(recyclerView,
                            activity.getString(R.string.post_report_sent),
                            Snackbar.LENGTH_SHORT).show();

                    report.saveInBackground();
                }
            });
            dialog.showReportDialog();

            Application.getInstance().trackEvent("PostsList", "Report");
        }
    }

    // Request codes: 1000 = comments, 1001 = share chooser, 1002 = post viewer
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Codes 1000 (comments) and 1002 (viewer) refresh the returned post, and 1001 (the share
        // chooser) shows an interstitial whatever the result code is.
        if (requestCode == 1000 || requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra gives -1, and then no refresh is made.
                final int postIndex = data.getIntExtra("postIndex", -1);

                if (postIndex != -1) {
                    // postIndex indexes the current list, so it refers to the same post only if
                    // the list has not changed while the other screen was open.
                    WallPost.fetchWallPost(items.get(postIndex).getPost().getObjectId(),
                            new GetCallback() {
                                @Override
                                public void done(ParseObject object, ParseException e) {
                                    onWallPostFetched((WallPost) object, e);
                                }

                                @Override
                                public void done(Object o, Throwable throwable) {
                                    onWallPostFetched((WallPost) o, (ParseException) throwable);
                                }

                                public void onWallPostFetched(WallPost wallPost, ParseException e) {
                                    if (e == null) {
                                        // The refreshed wall post replaces the item while keeping
                                        // its original feed page.
                                        items.set(postIndex, new PostListItem(wallPost, items.get(postIndex).getPage()));

                                        // lastHolder may show another row by now if it was
                                        // recycled. Only the comment count is written, plus the
                                        // like state when the viewer returns.
                                        if (lastHolder != null) {
                                            lastHolder.commentsCountText.setText(String.valueOf(wallPost.getPost().getCommentsCount()));

                                            if (requestCode == 1002) {
                                                updateLikeUi(lastHolder, postIndex, wallPost.getPost());
                                            }
                                        }
                                    }
                                }
                            });
                }
            }
        } else if (requestCode == 1001) {
            activity.getAdsHelper().showInterstitial();
        }
    }

    /**
     * The chooser is started with code 1001, so coming back from it triggers the interstitial in
     * onActivityResult.
     */
    private void shareText(final String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_TASK is set on the inner intent, not on the chooser that is actually
        // started.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, link);

        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.share)), 1001);
    }

    private void shareImage(final PostViewHolder holder, final int position, final Post post) {
        // Shares the permission helper with downloadPostImage. The listener set here replaces the
        // download listener until the next flow sets its own.
        this.permissionHelper.setListener(new StoragePermissionHelper.StoragePermissionListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    progressBar.setVisibility(View.VISIBLE);

                    // On a photo fetch error the callback does nothing further, and the progress
                    // bar is not hidden here.
                    post.getPhoto().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject p, ParseException e) {
                            if (e == null) {
                                Photo photo = (Photo) p;

                                new BitmapLoader(
                                        activity,
                                        photo.getOriginalUrl(),
                                        new BitmapLoader.CroppedCallback() {
                                            @Override
                                            public void onCropped(Bitmap bitmap, Bitmap thumbnail) {
                                                // The progress bar is hidden before the null check,
                                                // so a failed crop hides it and shares nothing.
                                                progressBar.setVisibility(View.INVISIBLE);

                                                if (bitmap != null) {
                                                    // insertImage writes the bitmap to the device's
                                                    // media store and returns its content URI as a
                                                    // string, or null when the insert fails.
                                                    String bitmapPath = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                                                            bitmap,
                                                            activity.getString(R.string.post_share_image_name),
                                                            null);
                                                    // A failed media store insert gives no path to share.
                                                    if (bitmapPath == null) {
                                                        activity.showSnackbar(coordinatorLayout, R.string.error_sharing_image, false);
                                                        return;
                                                    }

                                                    Uri bitmapUri = Uri.parse(bitmapPath);

                                                    Intent share = new Intent(Intent.ACTION_SEND);
                                                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    share.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                                    share.setType("image/*");

                                                    activity.startActivityForResult(Intent.createChooser(share,
                                                            activity.getString(R.string.share)), 1001);
                                                }
                                            }
                                        });
                            }
                        }
                    });
                }
            }
        });
        this.permissionHelper.ensurePermission();
    }

    /**
     * The host activity must forward its permission results here, or a pending download or share
     * never gets its callback.
     */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Public view references are looked up once per inflated row; binding and every action method
     * write directly to them.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {

        public CardView card;

        public LinearLayout displayNameLayout;

        public TextView displayNameText;

        public CircleImageView profileImage;

        public LinearLayout talkLayout;

        public ImageView previewImage;

        public LinearLayout likeLayout;

        public ImageView likeImage;

        public TextView likeCountText;

        public LinearLayout commentsLayout;

        public TextView commentsCountText;

        public LinearLayout shareLayout;

        public RelativeLayout downloadLayout;

        public LinearLayout reportLayout;

        public PostViewHolder(View root) {
            super(root);

            this.card = (CardView) root.findViewById(R.id.content_posts_list_item_card_view);

            this.displayNameLayout = (LinearLayout) root.findViewById(R.id.content_posts_item_display_name_linear_layout);
            this.displayNameText = (TextView) root.findViewById(R.id.content_posts_item_display_name_text_view);

            this.profileImage = (CircleImageView) root.findViewById(R.id.content_posts_item_profile_photo_image_view);

            this.talkLayout = (LinearLayout) root.findViewById(R.id.content_posts_item_talk_linear_layout);

            this.previewImage = (ImageView) root.findViewById(R.id.content_posts_item_preview_image_view);

            this.likeLayout = (LinearLayout) root.findViewById(R.id.content_posts_item_like_linear_layout);
            this.likeImage = (ImageView) root.findViewById(R.id.content_posts_item_like_image_view);
            this.likeCountText = (TextView) root.findViewById(R.id.content_posts_item_like_text_view);

            this.commentsLayout = (LinearLayout) root.findViewById(R.id.content_posts_item_comments_linear_layout);
            this.commentsCountText = (TextView) root.findViewById(R.id.content_posts_item_comments_text_view);

            this.shareLayout = (LinearLayout) root.findViewById(R.id.content_posts_item_share_linear_layout);

            this.downloadLayout = (RelativeLayout) root.findViewById(R.id.content_posts_item_download_relative_layout);

            this.reportLayout = (LinearLayout) root.findViewById(R.id.content_posts_item_report_linear_layout);
        }
    }

    /**
     * The fields are private, but the outer adapter reads them directly, which Java allows between
     * a nested class and its enclosing class.
     */
    public static class OcAdViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout adUnit;

        private TextView titleText;

        private RelativeLayout recommendedLayout;

        private ImageView icon;

        private ImageView previewImage;

        private TextView bodyText;

        private TextView callToActionText;

        public OcAdViewHolder(View itemView) {
            super(itemView);

            // adUnit is the view that is hidden while loading and clicked for tracking;
            // recommendedLayout has its own click target for the recommended page.
            this.adUnit = (LinearLayout) itemView.findViewById(R.id.ad_unit);
            this.titleText = (TextView) itemView.findViewById(R.id.native_ad_title);
            this.recommendedLayout = (RelativeLayout) itemView.findViewById(R.id.native_ad_recommended);
            this.icon = (ImageView) itemView.findViewById(R.id.native_ad_icon);
            this.previewImage = (ImageView) itemView.findViewById(R.id.native_ad_preview);
            this.bodyText = (TextView) itemView.findViewById(R.id.native_ad_body);
            this.callToActionText = (TextView) itemView.findViewById(R.id.native_ad_call_to_action);
        }
    }

    /**
     * Keeps no view references. Binding for normal and recommended ads only sets their listeners
     * and starts loading, so nothing here writes into these rows.
     */
    public static class NativeAdViewHolder extends RecyclerView.ViewHolder {

        public NativeAdViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * toggleLike calls it only after a like has been saved, never after an unlike.
     */
    public interface OnPostSavedListener {
        void onPostSaved(Post post);
    }
}
