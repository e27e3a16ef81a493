/*
 * Fills a ViewPager with feed posts through a PostPagerAdapter and reports the shown post to a
 * PostListener. The paged constructor attaches a page-change listener and loads the first page.
 * Selecting a page reports its post and, three posts before the end, requests the next page. The
 * single-post constructor fetches one post by id and adds only that post. Each page load first
 * fetches the app config. A logged-in user's feed comes from AppUser.findFeed, and other users'
 * feed comes from FeedPost.getFeedPage. The page and hasMore fields carry paging state between
 * these asynchronous callbacks, and failures reach the listener as a null post plus the exception.
 */
package com.welriren.imagenesconfrasestiernas.views.viewer.newsfeed;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class PostFeedController {

    /**
     * loadPosts fetches only in NORMAL mode. The single-post constructor loads its post whatever
     * mode it is given.
     */
    public enum Mode {SINGLE, NORMAL, POST_OF_THE_DAY};

    private ViewPager viewPager;
    private PostPagerAdapter adapter;
    private PostListener listener;
    private Mode mode;
    /**
     * Page index passed to the feed finder. It is incremented before each extra load and is not
     * rolled back when a load fails.
     */
    private int page;
    /**
     * Cleared when a page comes back empty or a fetch fails, and never set back to true. While it
     * is false, selecting a page near the end requests nothing.
     */
    private boolean hasMore = true;
    /**
     * In paged mode this is the post to select after the first page arrives; in single mode it is
     * the one post fetched.
     */
    private String postId;



    /**
     * Receives the post now shown with a null exception, or a null post with the exception when a
     * load fails. In paged mode it is also called on every page selection.
     */
    public interface PostListener {
        public void onPostLoaded(FeedPost post, ParseException e);
    }

    /**
     * Loading starts inside the constructor. A null clickListener is not passed on, so the adapter
     * keeps its own null listener.
     */
    public PostFeedController(BaseActivity activity, ViewPager viewPager, Mode mode, int page, String postId, View.OnClickListener clickListener) {
        this.viewPager = viewPager;
        adapter = new PostPagerAdapter(activity.getSupportFragmentManager(), activity);
        if (clickListener != null) {
            adapter.setClickListener(clickListener);
        }
        this.mode = mode;
        this.page = page;
        this.postId = postId;
        setupPager();
    }

    /**
     * page stays 0 and no page-change listener is attached, so no more posts are ever loaded after
     * the single one.
     */
    public PostFeedController(BaseActivity activity, ViewPager viewPager, Mode mode, String postId, View.OnClickListener clickListener) {
        this.viewPager = viewPager;
        adapter = new PostPagerAdapter(activity.getSupportFragmentManager(), activity);
        if (clickListener != null) {
            adapter.setClickListener(clickListener);
        }
        this.mode = mode;
        this.postId = postId;
        loadSinglePost();
    }

    /**
     * The listener is read only inside asynchronous callbacks, so it must be set right after
     * construction for the first result to reach it.
     */
    public void setListener(PostListener listener) {
        this.listener = listener;
    }

    private void loadSinglePost() {
        // The adapter is attached while still empty; addPosts later notifies the pager when the
        // post arrives.
        viewPager.setAdapter(adapter);
        FeedPost.fetchById(postId, new GetCallback<FeedPost>() {
            @Override
            public void done(FeedPost parseObject, ParseException e) {
                onFeedPostLoaded(parseObject, e);
            }

            // On success the adapter gets a one-item list, so the pager shows the post at position
            // 0.
            public void onFeedPostLoaded(FeedPost post, ParseException e) {
                if (e == null) {
                    List<FeedPost> posts = new ArrayList<>();
                    posts.add(post);
                    adapter.addPosts(posts);
                    if (listener != null) {
                        listener.onPostLoaded(post, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onPostLoaded(null, e);
                    }
                }
            }
        });
    }

    private void setupPager() {
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A position maps straight into the adapter's post list, because each post has
                // exactly one page.
                FeedPost post = adapter.getPosts().get(position);
                if (listener != null) {
                    listener.onPostLoaded(post, null);
                }

                // Load the next page when three posts from the end
                if (position == adapter.getPosts().size() -3 && hasMore) {
                    page ++;
                    loadPosts(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Only this first load passes true, so later pages never move the current item.
        loadPosts(true);
    }

    private void loadPosts(boolean selectPost) {
        if (mode == Mode.NORMAL) {
            fetchPosts(selectPost);
        } else if (mode == Mode.POST_OF_THE_DAY) {

        }
    }

    private void fetchPosts(final boolean selectPost) {
        if (AppUser.isLoggedIn()) {
            Application.fetchConfig(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    onConfigLoaded((AndroidApp)parseObject, e);
                }

                public void onConfigLoaded(AndroidApp config, ParseException e) {
                    if (e == null) {
                        AppUser.getCurrent().findFeed(config, page, new FindCallback<FeedPost>() {
                            @Override
                            public void done(List<FeedPost> list, ParseException e) {
                                if (e != null) {
                                    if (listener != null) {
                                        listener.onPostLoaded(null, e);
                                        hasMore = false;
                                    }
                                } else {
                                    // Only an empty page ends paging; a short page that is not
                                    // empty leaves hasMore true.
                                    if (list.size() < 1) {
                                        hasMore = false;
                                    }
                                    // New posts are appended, so the positions of posts already
                                    // loaded do not change and the current page stays put.
                                    adapter.addPosts(list);
                                    if (selectPost && !list.isEmpty()) {
                                        // Only the first load selects a post. If postId is not in
                                        // that page the pager shows index 0; an empty page selects
                                        // nothing.
                                        int index = adapter.indexOfPost(postId);
                                        // Jumps to the post without animation. indexOfPost falls
                                        // back to 0 when postId is not on this first page.
                                        viewPager.setCurrentItem(index, false);
                                        // The post is read from the adapter's merged list; on the
                                        // first load its index matches the fetched list.
                                        FeedPost post = adapter.getPosts().get(index);
                                        if (listener != null) {
                                            listener.onPostLoaded(post, e);
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        // A failed config fetch is reported and also stops paging.
                        if (listener != null) {
                            listener.onPostLoaded(null, e);
                        }
                        hasMore = false;
                    }
                }
            });
        } else {
            // Guest path: same flow, but the page comes from FeedPost.getFeedPage instead of the
            // user's feed.
            Application.fetchConfig(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    onConfigLoaded((AndroidApp)parseObject, e);
                }

                public void onConfigLoaded(AndroidApp config, ParseException e) {
                    if (e == null) {
                        FeedPost.getFeedPage(config, page, new FindCallback<FeedPost>() {
                            @Override
                            public void done(List<FeedPost> list, ParseException e) {
                                if (e != null) {
                                    if (listener != null) {
                                        listener.onPostLoaded(null, e);
                                    }
                                    hasMore = false;
                                } else {
                                    if (list.size() < 1) {
                                        hasMore = false;
                                    }
                                    // Copies the page into a new list before handing it to the
                                    // adapter; the adapter receives the same posts either way.
                                    List<FeedPost> posts = new ArrayList<>();
                                    for (FeedPost post : list) {
                                        posts.add(post);
                                    }
                                    adapter.addPosts(posts);
                                    // Same selection rule as the logged-in branch: only the first,
                                    // non-empty load selects postId or falls back to index 0.
                                    if (selectPost && !posts.isEmpty()) {
                                        int index = adapter.indexOfPost(postId);
                                        viewPager.setCurrentItem(index, false);
                                        FeedPost post = adapter.getPosts().get(index);
                                        if (listener != null) {
                                            listener.onPostLoaded(post, e);
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onPostLoaded(null, e);
                        }
                        hasMore = false;
                    }
                }
            });
        }
    }


}
