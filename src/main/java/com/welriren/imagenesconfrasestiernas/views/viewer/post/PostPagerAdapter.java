/*
 * Feeds a ViewPager with one PostPhotoFragment per post, taken from an in-memory list that grows
 * only through addPosts. Each fragment receives the shared click listener, if one is set, both
 * when getItem builds it fresh and when the FragmentManager hands it back in instantiateItem.
 */
package com.welriren.imagenesconfrasestiernas.views.viewer.post;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.Post;

import java.util.ArrayList;
import java.util.List;

public class PostPagerAdapter extends FragmentPagerAdapter {

    private BaseActivity activity;
    private ArrayList<Post> posts = new ArrayList<>();
    private View.OnClickListener clickListener;

    public PostPagerAdapter(FragmentManager fm, BaseActivity activity) {
        super(fm);
        this.activity = activity;
    }

    // Setters
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Appends without checking for duplicates, and notifyDataSetChanged makes the pager reread
     * getCount. FragmentPagerAdapter keys fragments by position, so appending keeps the pages
     * already created in place.
     */
    public void addPosts(List<Post> posts) {
        this.posts.addAll(posts);
        this.notifyDataSetChanged();
    }

    // Getters
    public ArrayList<Post> getPosts() {
        // Returns the live list, so changes made through it bypass notifyDataSetChanged.
        return posts;
    }

    public int indexOfPost(String objectId) {

        for (int i = 0; i < posts.size(); i++) {
            Post p = posts.get(i);
            if (p.getObjectId().equals(objectId)) {
                return i;
            }
        }

        // No match, including an empty list, gives 0, the same result as a match at the first
        // position.
        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        // Called only for positions that have no fragment in the FragmentManager yet. The position
        // must be below getCount.
        PostPhotoFragment frag = PostPhotoFragment.newInstance(posts.get(position));
        if (clickListener != null) {
            frag.setClickListener(clickListener);
        }
        return frag;
    }

    /**
     * A fragment restored by the FragmentManager (after rotation or a process restore) does not go
     * through getItem, so the click listener is given to whichever fragment comes back here.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PostPhotoFragment frag = (PostPhotoFragment) super.instantiateItem(container, position);
        if (clickListener != null) {
            frag.setClickListener(clickListener);
        }
        return frag;
    }

    @Override
    public int getCount() {
        return posts.size();
    }
}
