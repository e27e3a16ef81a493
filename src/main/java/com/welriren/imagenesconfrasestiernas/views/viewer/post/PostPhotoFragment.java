/*
 * Shows one post's photo in a zoomable subsampling image view. newInstance stores only the post's
 * object id in the arguments; onCreateView fetches the post again by that id, downloads the
 * original-size photo with BitmapLoader, sets it on the view and hides the progress bar. Taps on
 * the photo are forwarded to whatever click listener has been set.
 */
package com.welriren.imagenesconfrasestiernas.views.viewer.post;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.libs.BitmapLoader;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

public class PostPhotoFragment extends Fragment {
    private SubsamplingScaleImageView photoView;
    private ProgressBar progressBar;
    private View.OnClickListener clickListener;

    /**
     * Only the object id goes into the arguments Bundle, which Android restores when it recreates
     * the fragment; the Post itself is fetched again in onCreateView.
     */
    public static PostPhotoFragment newInstance(Post post) {
        PostPhotoFragment fragment = new PostPhotoFragment();

        Bundle args = new Bundle();
        args.putString("postId", post.getObjectId());
        fragment.setArguments(args);


        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_viewer_post_photo, container, false);

        photoView = (SubsamplingScaleImageView) view.findViewById(R.id.fragment_viewer_post_photo_preview_image_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // If the arguments hold no id, no fetch happens and the view never receives an image.
        String postId = getArguments().getString("postId");

        if (postId != null) {
            Post.fetchById(postId, new GetCallback() {
                @Override
                public void done(Object obj, Throwable t) {
                    onPostLoaded((Post)obj, (ParseException)t);
                }

                @Override
                public void done(ParseObject obj, ParseException e) {
                    onPostLoaded((Post)obj, e);
                }

                public void onPostLoaded(Post post, ParseException e) {
                    // A fetch error or a post without a photo is silently ignored, leaving the
                    // progress bar as the layout defines it.
                    if (e == null && post.getPhoto() != null) {
                        //Cargar imagen
                        new BitmapLoader(PostPhotoFragment.this.getActivity(), post.getPhoto().getOriginalUrl(), new BitmapLoader.BitmapCallback() {
                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                photoView.setImage(ImageSource.bitmap(bitmap));
                                // INVISIBLE hides the bar but keeps its space in the layout.
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            });
        }


        // The wrapper reads clickListener at tap time, so setClickListener can be called before or
        // after the view is created; with no listener, taps do nothing.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null)
                    clickListener.onClick(view);
            }
        });

        return view;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
