package com.welriren.imagenesconfrasestiernas.views.viewer.newsfeed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;

/**
 * Pager page showing the body text of a text post. The post is held in a field; the "body"
 * argument keeps its text for a fragment recreated by the system, and the "postId" argument is
 * stored but never read here.
 */
public class TextPostFragment extends Fragment {

    private TextView bodyText;
    private FeedPost post;
    private ProgressBar progressBar;
    private View.OnClickListener clickListener;

    public static TextPostFragment newInstance(FeedPost post) {
        String postId = post.getObjectId();
        Bundle bundle = new Bundle();
        bundle.putString("postId", postId);
        bundle.putString("body", post.getBody());
        TextPostFragment fragment = new TextPostFragment();
        fragment.setPost(post);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.fragment_viewer_post_text, container, false);
        bodyText = (TextView) fragmentView.findViewById(R.id.fragment_viewer_post_photo_body_textView);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.progress_bar);

        // A recreated fragment has no post and shows the body kept in its arguments. A null body
        // leaves the text view showing its layout default.
        if (post != null) {
            if (post.getBody() != null) {
                bodyText.setText(post.getBody());
            }

        } else {
            bodyText.setText(getArguments().getString("body"));
        }

        // Hidden at once because text needs no background load.
        progressBar.setVisibility(View.INVISIBLE);
        bodyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });


        return fragmentView;
    }

    public void setPost(FeedPost post) {
        this.post = post;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }




}
