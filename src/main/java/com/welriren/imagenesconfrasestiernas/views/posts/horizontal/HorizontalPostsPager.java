/*
 * Shows a feed of posts in a ViewPager, loading it one page at a time as the user swipes, and
 * reports each selected post to a listener. The constructor builds a PostPagerAdapter, attaches it
 * with a page-change listener and starts the first load. Each load fetches the app config and then
 * asks it for the feed page at pageIndex; the result is appended to the adapter. Reaching the
 * third-from-last post starts the next page, guarded by the loading and hasMorePosts flags. Any
 * error is passed to the listener with a null post and stops further paging.
 */
package com.welriren.imagenesconfrasestiernas.views.posts.horizontal;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.model.WallPost;
import com.welriren.imagenesconfrasestiernas.views.viewer.post.PostPagerAdapter;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class HorizontalPostsPager {
    private PostPagerAdapter adapter;
    private ViewPager pager;
    private PostSelectionListener listener;
    /**
     * Zero-based feed page to request; it is read when the config callback runs and is bumped just
     * before each follow-up load.
     */
    private int pageIndex = 0;
    /**
     * Cleared on any config or feed error and on an empty page; once false, page selection never
     * starts another load.
     */
    private boolean hasMorePosts = true;
    /**
     * Set only for follow-up loads and cleared when the feed callback arrives, so two
     * scroll-triggered loads cannot overlap.
     */
    private boolean loading = false;

    public HorizontalPostsPager(BaseActivity activity, ViewPager pager, View.OnClickListener clickListener){
        this.pager = pager;

        adapter = new PostPagerAdapter(activity.getSupportFragmentManager(), activity);
        if (clickListener != null) {
            adapter.setClickListener(clickListener);
        }
        setupPager();
    }

    /**
     * Every call site checks for null, so the pager works with no listener set.
     */
    public void setPostSelectionListener(PostSelectionListener listener){
        this.listener = listener;
    }

    private void setupPager(){
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Every selection is reported, including swipes back to earlier posts.
                Post currentSelection = adapter.getPosts().get(position);
                if (listener != null) {
                    listener.onPostSelected(currentSelection, null);
                }

                // Fetch the next page when three posts remain, unless a page is still loading
                if (position == (adapter.getPosts().size() - 3) && hasMorePosts && !loading){
                    // With 20 posts loaded, selecting index 17 requests the next page; because the
                    // test uses equality, jumping past index 17 without landing on it starts no
                    // load.
                    pageIndex++;
                    loading = true;
                    loadPosts(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        // The first load passes reset=true so the first post is selected by hand once it arrives.
        loadPosts(true);
    }

    /**
     * The reset flag is carried through both async callbacks to onPostsLoaded, where it decides
     * whether the first post is selected.
     */
    private void loadPosts(final boolean reset){
        Application.fetchConfig(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                onConfigLoaded((AndroidApp) parseObject, e);
            }

            public void onConfigLoaded(AndroidApp config, ParseException error){
                if (error == null){
                    config.getFeedPage(pageIndex, new FindCallback<WallPost>() {
                        @Override
                        public void done(List<WallPost> items, ParseException e) {
                            onPostsLoaded(items, e, reset);
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onPostSelected(null, error);
                    }
                    // On a config failure onPostsLoaded never runs, so loading keeps its value,
                    // but clearing hasMorePosts already stops paging.
                    hasMorePosts = false;
                }
            }
        });
    }

    /**
     * feed is read only when error is null, and each WallPost is unwrapped into its Post before it
     * reaches the adapter.
     */
    private void onPostsLoaded(List<WallPost> feed, ParseException error, boolean reset){
        loading = false;
        if (error != null) {
            if (listener != null) {
                listener.onPostSelected(null, error);
            }
            hasMorePosts = false;
        } else {
            if (feed.size() < 1){
                // An empty page ends paging; the loop below then appends nothing.
                hasMorePosts = false;
            }
            List<Post> newPosts = new ArrayList<>();
            for (WallPost wallPost : feed) {
                newPosts.add(wallPost.getPost());
            }
            adapter.addPosts(newPosts);
            // Only the initial load selects the first item by hand, since onPageSelected does not
            // fire for the starting page. An empty first page selects nothing.
            if (reset && !newPosts.isEmpty()) {
                pager.setCurrentItem(0, false);
                Post currentSelection = adapter.getPosts().get(0);
                if (listener != null) {
                    listener.onPostSelected(currentSelection, error);
                }
            }
        }
    }

    /**
     * Callers get either a post with a null error or a null post with the error.
     */
    public interface PostSelectionListener {
        void onPostSelected(Post currentSelection, ParseException error);
    }
}
