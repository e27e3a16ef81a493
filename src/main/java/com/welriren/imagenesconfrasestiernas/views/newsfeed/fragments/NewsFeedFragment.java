/*
 * Shows a paged list of feed posts in a RecyclerView, either the current user's feed (ME) or the
 * feed from findLanguageFeed (GLOBAL), as picked by the scope set at creation. Creating the view
 * builds the list and adapter, registers the load-more listener on the adapter's endless scroller,
 * and only then fetches the app configuration; page 0 is requested only after that fetch succeeds.
 * The first load and every later load-more call go through the same two loaders. These turn each
 * returned FeedPost into a FeedItem and either replace the adapter's items (page 0) or append them
 * (any other page). Nothing is requested while no user is logged in.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.fragments;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedAdapter;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedFragment extends Fragment {
	/**
	 * Picks the loader: ME calls findFeed with the fetched app object, GLOBAL calls
	 * findLanguageFeed, which takes no app object.
	 */
	public enum FeedScope {
		ME, GLOBAL
	}
	/**
	 * Set only through setScope; if it is null, loadFeed and onLoadMore request nothing.
	 */
	private FeedScope scope;

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private NewsFeedAdapter adapter;
	private CoordinatorLayout coordinatorLayout;

	/**
	 * Stays null until the configuration fetch succeeds; loadMeFeed passes it to findFeed.
	 */
	private AndroidApp androidApp;

	/**
	 * Both values must be set before the view is created, since onCreateView hands
	 * coordinatorLayout to the adapter and loadFeed reads scope.
	 */
	public static NewsFeedFragment newInstance(CoordinatorLayout coordinatorLayout, FeedScope scope) {
		NewsFeedFragment fragment = new NewsFeedFragment();
		fragment.setCoordinatorLayout(coordinatorLayout);
		fragment.setScope(scope);

		return fragment;
	}

	public void setScope(FeedScope scope) {
		this.scope = scope;
	}

	public void setCoordinatorLayout(CoordinatorLayout coordinatorLayout) {
		this.coordinatorLayout = coordinatorLayout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_feed, container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.fragment_news_feed_recycler_view);

		layoutManager = new LinearLayoutManager(getActivity());

		recyclerView.setLayoutManager(layoutManager);

		// The host activity must be a BaseActivity, or this cast throws ClassCastException.
		this.adapter = new NewsFeedAdapter((BaseActivity) this.getActivity(), recyclerView, coordinatorLayout);

		recyclerView.setAdapter(adapter);

		// loadMoreListener is a field initializer, which runs at construction, so it is already
		// non-null when it is registered here.
		this.adapter.getEndlessScroll().setOnLoadMoreListener(loadMoreListener);

		// The feed is only loaded once the app object has been fetched
		Application.fetchConfig(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject parseObject, ParseException e) {
				onAppLoaded((AndroidApp) parseObject, e);
			}

			// On an error the app object is left null and nothing loads, so the list stays empty with
			// no retry.
			public void onAppLoaded(AndroidApp androidApp, ParseException e) {
				if (e == null) {
					NewsFeedFragment.this.androidApp = androidApp;

					NewsFeedFragment.this.loadFeed();
				}
			}
		});

		return view;
    }

	private void loadFeed() {
		// Both scopes start at page 0, which makes the loader replace rather than append.
		if (AppUser.isLoggedIn()) {
			if(scope == FeedScope.ME) {
				loadMeFeed(0);
			}
			else if(scope == FeedScope.GLOBAL) {
				loadGlobalFeed(0);
			}
		}
	}

	private void loadMeFeed(final int page) {
		AppUser.getCurrent().findFeed(androidApp, page, new FindCallback<FeedPost>() {
			@Override
			public void done(List<FeedPost> feedPosts, ParseException e) {
				// On an error the page is dropped: no items change and nothing is shown to the
				// user.
				if (e == null) {
					ArrayList<NewsFeedAdapter.FeedItem> feedItems = new ArrayList<NewsFeedAdapter.FeedItem>();
					for (FeedPost post : feedPosts) {
						feedItems.add(new NewsFeedAdapter.FeedItem(post));
					}
					// Page 0 replaces whatever the adapter holds; any other page, for example 2,
					// adds its posts after the current ones.
					if (page == 0) {
						NewsFeedFragment.this.adapter.replaceItems(feedItems);
					}
					else {
						NewsFeedFragment.this.adapter.appendItems(feedItems);
					}
				}
			}
		});
	}

	private void loadGlobalFeed(final int page) {
		// Same flow as loadMeFeed, except that the query takes only the page and not the app
		// object.
		AppUser.getCurrent().findLanguageFeed(page, new FindCallback<FeedPost>() {
			@Override
			public void done(List<FeedPost> feedPosts, ParseException e) {
				if (e == null) {
					ArrayList<NewsFeedAdapter.FeedItem> feedItems = new ArrayList<NewsFeedAdapter.FeedItem>();
					for(FeedPost post: feedPosts) {
						feedItems.add(new NewsFeedAdapter.FeedItem(post));
					}
					if(page == 0) {
						NewsFeedFragment.this.adapter.replaceItems(feedItems);
					}
					else {
						NewsFeedFragment.this.adapter.appendItems(feedItems);
					}
				}
			}
		});
	}

	/**
	 * Called by the adapter's endless scroller. The page number is read back from that scroller,
	 * so this fragment keeps no page counter of its own.
	 */
	private LinearPaginator.OnLoadMoreListener loadMoreListener = new LinearPaginator.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			if(AppUser.isLoggedIn()) {
				if (NewsFeedFragment.this.scope == FeedScope.ME) {
					NewsFeedFragment.this.loadMeFeed(NewsFeedFragment.this.adapter.getEndlessScroll().getPage());
				}
				else if (NewsFeedFragment.this.scope == FeedScope.GLOBAL) {
					NewsFeedFragment.this.loadGlobalFeed(NewsFeedFragment.this.adapter.getEndlessScroll().getPage());
				}
			}
		}
	};
}
