/*
 * Shows posts in a ViewPager through a PostPagerAdapter, either one post fetched by id or pages of
 * posts loaded from the backend and added as the user swipes. The paging constructor registers a
 * page-change listener and loads the starting page. Selecting a post near the end of the loaded
 * list increments page and loads the next one. loadPosts picks by mode between feed pages, reached
 * through the fetched app config, and post-of-the-day pages; both callbacks clear loading, unwrap
 * results to Post objects, hand them to the adapter, and on the first load jump to postId. Results
 * and errors go to PostSelectedListener, and the hasMore and loading flags, shared by the listener
 * and callbacks, stop further fetches.
 */
package com.welriren.imagenesconfrasestiernas.views.viewer.post;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.model.PostOfTheDay;
import com.welriren.imagenesconfrasestiernas.model.WallPost;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class PostPager {
    private ViewPager viewPager;
    private PostPagerAdapter adapter;
    private LoadMode mode;
    private int page;
    private String postId;
    private boolean hasMore = true; //Asumimos True a menos que una llamada nos demuestre lo contrario
    /**
     * Set true only before a follow-up page load and cleared in every page callback; the initial
     * load in initPaging never sets it.
     */
    private boolean loading = false;
    private PostSelectedListener listener;

    /**
     * Paging constructor: page is the number passed to the first fetch, and clickListener is
     * forwarded to the adapter only when non-null. initPaging runs last, so every field it reads
     * is already set.
     */
    public PostPager(BaseActivity context, ViewPager viewPager, LoadMode mode, int page, String postId, View.OnClickListener clickListener) {
        this.viewPager = viewPager;
        this.adapter = new PostPagerAdapter(context.getSupportFragmentManager(), context);
        if (clickListener != null) {
            this.adapter.setClickListener(clickListener);
        }
        this.mode = mode;

        this.page = page;
        this.postId = postId;

        initPaging();
    }

    /**
     * Single-post constructor: page keeps its default of 0 and no page-change listener is
     * registered, so swiping never fetches more posts.
     */
    public PostPager(BaseActivity context, ViewPager viewPager, PostPager.LoadMode mode, String postId, View.OnClickListener clickListener) {
        this.viewPager = viewPager;
        this.adapter = new PostPagerAdapter(context.getSupportFragmentManager(), context);
        if (clickListener != null) {
            this.adapter.setClickListener(clickListener);
        }
        this.mode = mode;

        this.postId = postId;
        //Solo vamos a cargar este post, no paging
        loadSinglePost();
    }

    /**
     * Callbacks read this field when they fire, so a listener set after construction still
     * receives results that arrive later.
     */
    public void setListener(PostSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * On success the adapter gets a one-element list and the listener gets the post; on failure
     * the listener gets null and the error.
     */
    private void loadSinglePost() {
        viewPager.setAdapter(adapter);
        Post.fetchById(postId, new GetCallback() {
            // Both done overloads funnel into one handler; this one casts the generic object and
            // throwable to the Parse types.
            @Override
            public void done(Object obj, Throwable e) {
                onSinglePostLoaded((Post) obj, (ParseException) e);
            }

            @Override
            public void done(ParseObject obj, ParseException e) {
                onSinglePostLoaded((Post)obj, e);
            }

            public void onSinglePostLoaded(Post post, ParseException e) {
                if (e == null) {
                    List<Post> posts = new ArrayList<>();
                    posts.add(post);
                    adapter.addPosts(posts);
                    if (listener != null) {
                        listener.onPostSelected(post, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onPostSelected(null, e);
                    }
                }
            }
        });
    }

    private void initPaging() {
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions map straight to indices of the adapter's post list, which is also what
                // the prefetch check below measures.
                Post post = adapter.getPosts().get(position);

                if (listener != null) {
                    listener.onPostSelected(post, null);
                }

                // Prefetch trigger: it fires when the third-to-last post or a later one is selected,
                // with 10 posts that is position 7 or later, and not while a page is still loading.
                if (position >= adapter.getPosts().size() - 3 && hasMore && !loading) { //Amortecer la llamada
                    //Cargar la siguiente página
                    page = page + 1;
                    // Set before the request starts, so selections made while it is in flight
                    // cannot trigger a second fetch; page was already incremented so loadPosts
                    // reads the new number.
                    loading = true;
                    loadPosts(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Only this first load passes true, so only it moves the pager to postId; later pages keep
        // the current position.
        loadPosts(true);
    }

    /**
     * A mode other than NORMAL or POST_OF_THE_DAY matches neither branch and loads nothing.
     */
    private void loadPosts(boolean selectCurrent) {
        if (mode == LoadMode.NORMAL) {
            loadNormalPosts(selectCurrent);
        } else if (mode == LoadMode.POST_OF_THE_DAY) {
            loadPostOfTheDay(selectCurrent);
        }
    }

    /**
     * Two asynchronous steps: fetch the app config, then ask it for feed page number page.
     */
    private void loadNormalPosts(final boolean selectCurrent) {
        Application.fetchConfig(new GetCallback() {
            @Override
            public void done(Object obj, Throwable e) {
                onNormalPostsFetched((AndroidApp) obj, (ParseException) e);
            }

            @Override
            public void done(ParseObject obj, ParseException e) {
                onNormalPostsFetched((AndroidApp)obj, e);
            }

            public void onNormalPostsFetched(AndroidApp androidApp, ParseException error) {
                if (error == null) {
                    //Paginación normal
                    androidApp.getFeedPage(page, new FindCallback<WallPost>() {
                        @Override
                        public void done(List<WallPost> list, ParseException e) {
                            // Cleared before checking the result, so both failure and success end
                            // the in-flight state.
                            loading = false;
                            if (e != null) {
                                if (listener != null) {
                                    listener.onPostSelected(null, e);
                                }

                                // A failed page stops paging for good, because the prefetch check
                                // requires hasMore.
                                hasMore = false;
                            } else {
                                if (list.size() < 1) {//Si la página llegó vacía, no hay mas
                                    hasMore = false;
                                }

                                // Each WallPost is unwrapped to its Post, keeping the order of the
                                // page.
                                List<Post> posts = new ArrayList<>();
                                for (WallPost wallPost : list) {
                                    posts.add(wallPost.getPost());
                                }

                                adapter.addPosts(posts);

                                if (selectCurrent && !adapter.getPosts().isEmpty()) {
                                    // The index is used directly. If postId is not on this page,
                                    // the lookup below depends on what indexOfPost returns for a
                                    // missing id. An empty first page selects nothing.
                                    int index = adapter.indexOfPost(postId);
                                    viewPager.setCurrentItem(index, false);
                                    Post post = adapter.getPosts().get(index);

                                    if (listener != null) {
                                        // e is always null in this branch, so the listener
                                        // receives the selected post with no error.
                                        listener.onPostSelected(post, e);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // A failed config fetch is reported like a failed page: null post, the error,
                    // and no further paging.
                    if (listener != null) {
                        listener.onPostSelected(null, error);
                    }

                    hasMore = false;
                }
            }
        });
    }

    /**
     * Same flow as loadNormalPosts without the config step: pages come straight from
     * PostOfTheDay.fetchPage.
     */
    private void loadPostOfTheDay(final boolean selectCurrent) {
        PostOfTheDay.fetchPage(page, new FindCallback<PostOfTheDay>() {
            @Override
            public void done(List<PostOfTheDay> list, ParseException e) {
                loading = false;
                if (e != null) {
                    if (listener != null) {
                        listener.onPostSelected(null, e);
                    }

                    hasMore = false;
                } else {
                    if (list.size() < 1) {//Si la página llegó vacía, no hay mas
                        hasMore = false;
                    }

                    List<Post> posts = new ArrayList<>();
                    for (PostOfTheDay postOfTheDay : list) {
                        posts.add(postOfTheDay.getPost());
                    }

                    adapter.addPosts(posts);

                    if (selectCurrent && !adapter.getPosts().isEmpty()) {
                        // Same first-load selection as in normal mode: look up postId among the
                        // loaded posts and jump to it without animation.
                        int index = adapter.indexOfPost(postId);
                        viewPager.setCurrentItem(index, false);
                        Post post = adapter.getPosts().get(index);

                        if (listener != null) {
                            listener.onPostSelected(post, e);
                        }
                    }
                }
            }
        });
    }

    /**
     * loadPosts branches only on NORMAL and POST_OF_THE_DAY; loadSinglePost does not read the
     * mode.
     */
    public enum LoadMode {
        SINGLE,
        NORMAL,
        POST_OF_THE_DAY
    }

    /**
     * Called with either a post and a null error or a null post and an error; in paging mode it
     * also fires on every page selection.
     */
    public interface PostSelectedListener {
        void onPostSelected(Post post, ParseException error); //Si el post es null es que hay un error, envíalo al padre para que lo gestione
    }
}
