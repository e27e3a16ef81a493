/*
 * Shows a user's profile: a header photo, a three-column grid of profile photos, follower and
 * photo counts, a last-active line, follow and send-message actions, a native ad, and a paged list
 * of the user's feed posts. The user arrives in one of two ways. startWithUser passes it through
 * the static startUser hand-off. startWithUserId passes only an id, and onCreate fetches the user
 * before calling refreshFollowState, loadProfile and loadFeedPosts. loadFeedPosts fills page 0,
 * and feedLoadMoreListener appends later pages, so both need profileUser to be set. The follow
 * button's view tag, written by updateFollowButton, is the shared state the click handler reads to
 * choose between followUser and unfollowUser.
 */
package com.welriren.imagenesconfrasestiernas.views.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdError;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.DateUtils;
import com.welriren.imagenesconfrasestiernas.libs.HtmlUtils;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.libs.TimeAgoFormatter;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanParseCallback;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.views.ads.model.SmallNativeAd;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedAdapter;
import com.welriren.imagenesconfrasestiernas.views.viewer.ViewerActivity;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends BaseActivity {
	/**
	 * Hand-off from startWithUser, because an AppUser is not passed through the Intent. Each
	 * activity copies it into its own profileUser in onCreate, so opening a second profile does not
	 * change the user of one already open.
	 */
	private static AppUser startUser;
	/**
	 * The user this screen shows. It stays null until the fetch completes when the screen is
	 * opened by id, and loadProfile, loadFeedPosts and the load-more listener all dereference it,
	 * so they must run only after it is assigned.
	 */
	private AppUser profileUser;

	// Views
	private CoordinatorLayout coordinatorLayout;
	private ImageView profilePreviewImage;

	private RecyclerView photosRecyclerView;
	private GridLayoutManager photosLayoutManager;
	private ProfilePhotosAdapter photosAdapter;

	private LinearLayout showAllPhotosLayout;

	private RecyclerView feedRecyclerView;
	private NewsFeedAdapter feedAdapter;
	private LinearLayoutManager feedLayoutManager;
	private LinearLayout feedTitleContainer;

	private RelativeLayout sendMessageLayout;
	private ImageView sendMessageIcon;
	private RelativeLayout followLayout;
	private ImageView followIcon;
	private ProgressBar progressBar;
	private RelativeLayout actionContainer;
	private TextView followText;

	private TextView followersCountText;
	private TextView photosCountText;
	private TextView lastConnectionText;
	private RelativeLayout onlineCircle;

	private CardView photosContainer;

	/**
	 * Set from the "cameFromChat" extra. When true, the send-message action is made INVISIBLE,
	 * which keeps its space in the layout instead of collapsing it.
	 */
	private boolean cameFromChat = false;

	private LinearLayout nativeAdLayout;
	private CardView nativeAdContainer;

	/**
	 * The static user is set before startActivity so that the new activity's onCreate can read it.
	 * A caller that is a ChatActivity also gets the cameFromChat flag.
	 */
	public static void startWithUser(BaseActivity activity, AppUser profileUser) {
		Intent intent = new Intent(activity, ProfileActivity.class);
		ProfileActivity.setStartUser(profileUser);

		if(activity instanceof ChatActivity) {
			intent.putExtra("cameFromChat", true);
		}

		activity.startActivity(intent);
	}

	/**
	 * Opens a profile by id only; onCreate fetches the user before loading anything. The "userId"
	 * extra takes precedence over any user left in the static hand-off.
	 */
	public static void startWithUserId(BaseActivity activity, String profileUserId) {
		Intent intent = new Intent(activity, ProfileActivity.class);
		intent.putExtra("userId", profileUserId);

		if(activity instanceof ChatActivity) {
			intent.putExtra("cameFromChat", true);
		}

		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		setTitle("");

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
		profilePreviewImage = (ImageView) findViewById(R.id.profile_preview_image_view);
		photosRecyclerView = (RecyclerView) findViewById(R.id.content_profile_photos_recycler_view);
		showAllPhotosLayout = (LinearLayout) findViewById(R.id.content_profile_show_all_photos_linear_layout);
		sendMessageLayout = (RelativeLayout) findViewById(R.id.content_profile_send_message_relative_layout);
		followLayout = (RelativeLayout) findViewById(R.id.content_profile_follow_relative_layout);
		sendMessageIcon = (ImageView) findViewById(R.id.content_profile_send_message_icon_image_view);
		followIcon = (ImageView) findViewById(R.id.content_profile_follow_icon_image_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		actionContainer = (RelativeLayout) findViewById(R.id.profile_action_container_relative_layout);
		followText = (TextView) findViewById(R.id.content_profile_follow_text_view);

		feedRecyclerView = (RecyclerView) findViewById(R.id.content_profile_feed_posts_recycler_view);
		feedTitleContainer = (LinearLayout) findViewById(R.id.content_profile_feed_posts_title_container_linear_layout);

		followersCountText = (TextView) findViewById(R.id.content_profile_followers_count_text_view);
		photosCountText = (TextView) findViewById(R.id.content_profile_photos_count_text_view);
		lastConnectionText = (TextView) findViewById(R.id.content_profile_last_connection_status_text_view);
		onlineCircle = (RelativeLayout) findViewById(R.id.content_profile_online_circle_relative_layout);
		photosContainer = (CardView) findViewById(R.id.content_profile_photos_container_card_view);

		nativeAdLayout = (LinearLayout) findViewById(R.id.content_profile_native_ad);
		nativeAdContainer = (CardView) findViewById(R.id.content_profile_native_ad_container_card_view);

		// Three columns, so the photo grid lays its thumbnails out three to a row.
		photosLayoutManager = new GridLayoutManager(this, 3);
		photosAdapter = new ProfilePhotosAdapter(this);
		photosRecyclerView.setLayoutManager(photosLayoutManager);
		photosRecyclerView.setAdapter(photosAdapter);

		feedLayoutManager = new LinearLayoutManager(getActivity());
		feedRecyclerView.setLayoutManager(feedLayoutManager);
		feedAdapter = new NewsFeedAdapter(getActivity(), feedRecyclerView, coordinatorLayout);
		feedRecyclerView.setAdapter(feedAdapter);

		// Nested scrolling is turned off for both lists, so they do not run their own nested
		// scroll with the enclosing layout.
		photosRecyclerView.setNestedScrollingEnabled(false);
		feedRecyclerView.setNestedScrollingEnabled(false);

		// Both listeners are field initializers, so they already exist when onCreate runs. The
		// load-more listener needs profileUser, which the paths below set before any feed page is
		// shown.
		feedAdapter.setContentListener(feedListener);
		feedAdapter.getEndlessScroll().setOnLoadMoreListener(feedLoadMoreListener);

		// Opened by id, profileUser is null until the fetch below, which then refreshes the state;
		// the follow callbacks call it again after a change.
		profileUser = getIntent().getStringExtra("userId") == null ? startUser : null;
		if(profileUser != null) refreshFollowState();

		// getBoolean returns false when the extra is absent, so any launch without the flag keeps
		// the message action visible.
		if(getIntent().getExtras() != null) {
			cameFromChat = getIntent().getExtras().getBoolean("cameFromChat");
		}

		if(cameFromChat) {
			sendMessageLayout.setVisibility(View.INVISIBLE);
		}

		// The same "userId" check used for the profileUser choice above, so the id path and the
		// static-user path never both run.
		if(getIntent().getExtras() != null && getIntent().getExtras().getString("userId") != null) {
			// Load profile by user id
			AppUser.getUserById(getIntent().getExtras().getString("userId"), new GetCallback<AppUser>() {
				@Override
				public void done(AppUser object, ParseException e) {
					onUserLoaded(object, e);
				}

				// If the fetch fails, nothing loads: the title stays empty, the follow button is
				// never refreshed, and the lists stay empty.
				public void onUserLoaded(AppUser object, ParseException e) {
					if (e == null) {
						profileUser = object;
						refreshFollowState();
						// Here the user becomes known late, so the own-profile check for hiding
						// the follow and message actions runs again in this callback. The check
						// further down only covers the static-user path.
						if(AppUser.isLoggedIn() && profileUser.isSameUser(AppUser.getCurrent())) actionContainer.setVisibility(View.GONE);
						loadProfile();
						loadFeedPosts();
					}
				}
			});
		} else if(profileUser != null) {
			// Load profile
			loadProfile();
			loadFeedPosts();
		}

		photosAdapter.setItemClickListener(new ProfilePhotosAdapter.PhotoClickListener() {
			@Override
			public void onPhotoClick(Photo photo) {
				ViewerActivity.startPhotoViewer(getActivity(), photo.getObjectId());
			}
		});

		sendMessageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// A logged-out tap opens the login screen. Otherwise the view is disabled and the
				// progress bar shown until the chat lookup answers, which stops repeated taps from
				// starting parallel requests.
				if(!AppUser.isLoggedIn()) {
					showLogin();
				} else {
					progressBar.setVisibility(View.VISIBLE);
					view.setClickable(false);

					Chat.getOrCreateChat(AppUser.getCurrent(), profileUser, new GetCallback<Chat>() {
						@Override
						public void done(Chat object, ParseException e) {
							onChatLoaded(object, e);
						}

						public void onChatLoaded(Chat chat, ParseException e) {
							// The spinner and the click state are restored whether or not the
							// lookup failed. Only a success opens the chat.
							progressBar.setVisibility(View.GONE);
							view.setClickable(true);
							if(e == null) {
								ChatActivity.start(getActivity(), chat.getObjectId());
							}
						}
					});
				}
			}
		});

		followLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!AppUser.isLoggedIn()) {
					showLogin();
				} else {
					// Tag "follow" marks the state where the current user already follows this
					// profile, so a tap here unfollows. Tag "unfollow" means not following, so a
					// tap follows.
					if(followLayout.getTag().equals("follow")) {
						// The button flips at once, before the server answers, and flips back on
						// error.
						updateFollowButton(false);

						AppUser.getCurrent().unfollowUser(profileUser, new DeleteCallback() {
							@Override
							public void done(ParseException e) {
								if (e == null) {
									refreshFollowState();
									Application.getInstance().trackEvent("Profile", "Unfollow");
								} else {
									updateFollowButton(true);
								}
							}
						});
					} else if(followLayout.getTag().equals("unfollow")) {
						// Same optimistic pattern as the unfollow branch. On success
						// refreshFollowState re-reads the real state from the server instead of
						// trusting the local flip.
						updateFollowButton(true);

						AppUser.getCurrent().followUser(profileUser, new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e == null) {
									refreshFollowState();
									Application.getInstance().trackEvent("Profile", "Follow");
								} else {
									updateFollowButton(false);
								}
							}
						});
					}
				}
			}
		});

		// A failed ad hides its whole card. A rendered ad leaves the card as the layout defines
		// it.
		SmallNativeAd smallNativeAd = new SmallNativeAd(this, SmallNativeAd.SmallNativeAdTheme.CLEAR);
		smallNativeAd.setListener(new SmallNativeAd.SmallNativeAdListener() {
			@Override
			public void onAdRendered() {
			}

			@Override
			public void onAdFailed(AdError adError) {
				Application.logDebug(adError.getErrorMessage());
				nativeAdContainer.setVisibility(View.GONE);
			}
		});
		smallNativeAd.loadInto(nativeAdLayout);

		// Hide action if current user
		if(AppUser.isLoggedIn() && profileUser != null && profileUser.isSameUser(AppUser.getCurrent())) {
			actionContainer.setVisibility(View.GONE);

			// Update follow and photos count
			AppUser.getCurrent().fetchInBackground(new GetCallback<ParseObject>() {
				@Override
				public void done(ParseObject object, ParseException e) {
					if(e == null) {
						loadProfile();
					}
				}
			});
		}
	}

	private static void setStartUser(AppUser user) {
		ProfileActivity.startUser = user;
	}

	/**
	 * Both callbacks are empty, so photo and profile clicks inside the feed list have no handler
	 * on this screen.
	 */
	private NewsFeedAdapter.ContentListener feedListener = new NewsFeedAdapter.ContentListener() {
		@Override
		public void onPhotoClicked(Photo post) {

		}

		@Override
		public void onProfileClicked(AppUser user) {

		}
	};

	/**
	 * Asks the paginator for its current page number and appends that page's posts. A failed
	 * request appends nothing.
	 */
	private LinearPaginator.OnLoadMoreListener feedLoadMoreListener = new LinearPaginator.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			profileUser.findFeedPosts(feedAdapter.getEndlessScroll().getPage(), new FindCallback<FeedPost>() {
				@Override
				public void done(List<FeedPost> objects, ParseException e) {
					if(e == null) {
						ArrayList<NewsFeedAdapter.FeedItem> items = new ArrayList<>();

						for (FeedPost object : objects) {
							items.add(new NewsFeedAdapter.FeedItem(object));
						}

						feedAdapter.appendItems(items);
					}
				}
			});
		}
	};

	/**
	 * Starts several independent background requests: the header photo, the photo grid, the
	 * last-active status and the visit record. The title, follower text and photo count are set at
	 * once from fields the profileUser object already holds. Each async result updates only its
	 * own views, so they can finish in any order.
	 */
	private void loadProfile() {
		setTitle(profileUser.getDisplayName());

		// Load photo
		profileUser.fetchProfilePhoto(new GetCallback<Photo>() {
			@Override
			public void done(Photo object, ParseException e) {
				onProfilePhotoLoaded(object, e);
			}

			public void onProfilePhotoLoaded(final Photo photo, ParseException e) {
				// On error the preview image and its click listener are left unset. Tapping the
				// header opens the profile viewer only after a photo has loaded.
				if(e == null) {
					// Load preview
					try {
						Glide.with(getActivity()).load(photo.getPreviewUrl()).into(profilePreviewImage);
					} catch (Exception ex) {

					}

					profilePreviewImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewerActivity.startProfileViewer(getActivity(), photo.getObjectId());
						}
					});
				}
			}
		});

		// Load photos
		profileUser.findProfilePhotosWithLimit(0, 3, new FindCallback<Photo>() {
			@Override
			public void done(List<Photo> photos, ParseException e) {
				if(e == null) {
					photosAdapter.setPhotos(photos);
				}
			}
		});

		// Load followers, profile photos and other counts
		String followersString = getString(R.string.profile_followers_count).replace("{count}", "<b>" + String.valueOf(profileUser.getFollowersCount()) + "</b>");
		followersCountText.setText(HtmlUtils.fromHtml(followersString));

		Application.logDebug("Profile: " + profileUser.getObjectId());

		// The photos card is only ever switched to VISIBLE here. With a count of 0 it keeps
		// whatever visibility the layout gives it.
		if(profileUser.getProfilePhotosCount() > 0) {
			photosContainer.setVisibility(View.VISIBLE);
		}

		if(profileUser.getProfilePhotosCount() > 3) {
		}

		photosCountText.setText(String.valueOf(profileUser.getProfilePhotosCount()));

		// With no last-active date, the status line and online circle are left untouched.
		// Otherwise the formatter from DateUtils builds a relative time. An offline user gets
		// "active" plus that relative time with the circle hidden; an online user gets the
		// "online" text with the circle shown.
		if(profileUser.getLastActiveAt() != null) {
			DateUtils.getTimeAgoFormatter(new DateUtils.Callback() {
				@Override
				public void onResult(TimeAgoFormatter formatter, ParseException e) {
					if(e == null) {
						String tempLastString = formatter.formatRelative(profileUser.getLastActiveAt());
						String lastString;

						if(!profileUser.isOnline()) {
							lastString = getString(R.string.active) + " " + tempLastString;
							onlineCircle.setVisibility(View.GONE);
						} else {
							lastString = getString(R.string.online);
							onlineCircle.setVisibility(View.VISIBLE);
						}

						lastConnectionText.setText(lastString);
					}
				}
			});
		}

		// A visit is recorded only for a logged-in viewer. The analytics event fires only when the
		// save succeeds.
		if(AppUser.isLoggedIn()) {
			AppUser.getCurrent().recordProfileVisit(profileUser, new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if(e == null) {
						Application.getInstance().trackEvent("Discovery", "ProfileVisited");
					}
				}
			});
		}
	}

	/**
	 * Logged-out viewers always get the not-following state. For a logged-in viewer, a failed
	 * isFollowing query leaves the button exactly as it was.
	 */
	private void refreshFollowState() {
		// Load follow state
		if(!AppUser.isLoggedIn()) {
			updateFollowButton(false);
		} else {
			AppUser.getCurrent().isFollowing(profileUser, new BooleanParseCallback() {
				@Override
				public void onResult(boolean following, ParseException e) {
					if(e == null) {
						updateFollowButton(following);
					}
				}
			});
		}
	}

	/**
	 * Besides styling, this writes the tag the click handler reads: true gives tag "follow", the
	 * "unfollow" label on the selected background, and a hidden icon. It also always makes the
	 * follow layout visible, so the button appears only after the first call.
	 */
	private void updateFollowButton(boolean isFollowing) {
		int colorAccent = ContextCompat.getColor(getActivity(), R.color.colorAccent);
		int colorTextWhite = ContextCompat.getColor(getActivity(), R.color.colorWhite);

		followLayout.setVisibility(View.VISIBLE);

		if(isFollowing) {
			followLayout.setTag("follow");
			followLayout.setBackgroundResource(R.drawable.style_default_action_selected_button);
			followText.setText(R.string.unfollow);
			followText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
			followIcon.setColorFilter(colorTextWhite, android.graphics.PorterDuff.Mode.MULTIPLY);
			followIcon.setVisibility(View.GONE);
		} else {
			followLayout.setTag("unfollow");
			followLayout.setBackgroundResource(R.drawable.style_default_action_button);
			followText.setText(R.string.follow);
			followText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
			followIcon.setColorFilter(colorAccent, android.graphics.PorterDuff.Mode.MULTIPLY);
			followIcon.setVisibility(View.VISIBLE);
		}
	}

	private void loadFeedPosts() {
		// Always requests page 0 and uses replaceItems, so calling it again resets the list rather
		// than adding to it.
		profileUser.findFeedPosts(0, new FindCallback<FeedPost>() {
			@Override
			public void done(List<FeedPost> objects, ParseException e) {
				if(e == null) {
					// Load last feed posts
					if(objects.size() > 0) {
						feedTitleContainer.setVisibility(View.VISIBLE);
					}

					ArrayList<NewsFeedAdapter.FeedItem> items = new ArrayList<>();

					for (FeedPost object : objects) {
						items.add(new NewsFeedAdapter.FeedItem(object));
					}

					feedAdapter.replaceItems(items);
				}
			}
		});
	}
}
