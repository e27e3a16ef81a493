/*
 * Keeps feed posts and one prebuilt page fragment per post in two parallel lists that addPosts
 * always grows together, so index i of posts matches index i of fragments. A post whose type is
 * "text" gets a TextPostFragment, and any other post gets a PhotoPostFragment. getItem serves the
 * prebuilt fragments, and instantiateItem hands the click listener to whichever fragment the pager
 * ends up showing.
 */
package com.welriren.imagenesconfrasestiernas.views.viewer.newsfeed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;

import java.util.ArrayList;
import java.util.List;

public class PostPagerAdapter extends FragmentPagerAdapter {

    /**
     * Parallel to fragments: both lists have the same size and grow only through addPosts.
     */
    private ArrayList<FeedPost> posts = new ArrayList<>();
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private View.OnClickListener clickListener;
    private BaseActivity activity;

    public PostPagerAdapter(FragmentManager fm, BaseActivity activity) {
        super(fm);
        this.activity = activity;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addPosts(List<FeedPost> newPosts) {
        posts.addAll(newPosts);
        fragments.addAll(createFragments(newPosts));
        // Existing positions keep their fragments; the pager only gains the new pages at the end.
        notifyDataSetChanged();
    }
    public ArrayList<FeedPost> getPosts() {
        return posts;
    }

    // Returns the position of the post, or 0 if it is not loaded
    public int indexOfPost(String postId) {
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).getObjectId().equals(postId)) {
                return i;
            }
        }

        // The fallback is also returned for an empty list, so callers must make sure posts is not
        // empty before reading index 0.
        return 0;
    }

    private List<Fragment> createFragments(List<FeedPost> newPosts) {
        List<Fragment> list = new ArrayList<>();
        for(int i = 0; i < newPosts.size(); i ++) {
            // getType must not return null here; any type other than "text" produces a photo page.
            if (newPosts.get(i).getType().equals("text")) {
                list.add(TextPostFragment.newInstance(newPosts.get(i)));
            } else {
                list.add(PhotoPostFragment.newInstance(newPosts.get(i)));
            }

        }
        return list;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment for the position is already
        // attached to the FragmentManager.
        return fragments.get(position);

    }

    // Pages restored by the system after a recreation are shown here instead of getItem's, so the
    // click listener is handed to whichever fragment the pager shows.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof PhotoPostFragment) ((PhotoPostFragment) fragment).setClickListener(clickListener);
        if (fragment instanceof TextPostFragment) ((TextPostFragment) fragment).setClickListener(clickListener);
        return fragment;
    }

    @Override
    public int getCount() {
        // The count comes from posts, which by the parallel-list rule equals the number of
        // fragments.
        return posts.size();
    }

}
