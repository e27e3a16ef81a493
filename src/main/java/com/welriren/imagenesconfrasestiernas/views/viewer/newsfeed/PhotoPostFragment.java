package com.welriren.imagenesconfrasestiernas.views.viewer.newsfeed;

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
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * Pager page showing one photo post. The post and kind are held in fields; the arguments keep the
 * id of the post's photo, so a fragment recreated by the system still loads it.
 */
public class PhotoPostFragment extends Fragment {

    enum Kind {FEED_POST, POST}

    private SubsamplingScaleImageView imageView;
    private ProgressBar progressBar;
    private FeedPost post;
    private Kind kind;
    private View.OnClickListener clickListener;

    public static PhotoPostFragment newInstance(FeedPost post) {
        PhotoPostFragment fragment = new PhotoPostFragment();
        fragment.setPost(post);
        fragment.setKind(Kind.FEED_POST);
        fragment.setArguments(new Bundle());
        if (post.getPhoto() != null) fragment.getArguments().putString("photoId", post.getPhoto().getObjectId());
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.fragment_viewer_post_photo, container, false);
        imageView = (SubsamplingScaleImageView) fragmentView.findViewById(R.id.fragment_viewer_post_photo_preview_image_view);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.progress_bar);

        // A recreated fragment has no post, so its photo comes back from the id kept in the
        // arguments. Posts without a photo show only the spinner.
        String photoId = getArguments().getString("photoId");
        if (photoId != null) {
            Photo photo = post != null ? post.getPhoto() : ParseObject.createWithoutData(Photo.class, photoId);
            photo.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    onPhotoLoaded((Photo)parseObject, e);
                }

                public void onPhotoLoaded(Photo photo, ParseException e) {
                    if (e == null) {
                        // The callback touches views without checking that the fragment is still
                        // attached. After the page is destroyed it updates detached views, or
                        // getActivity may be null.
                        new BitmapLoader(getActivity(), photo.getOriginalUrl(), new BitmapLoader.BitmapCallback() {
                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                imageView.setImage(ImageSource.bitmap(bitmap));
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            });
        }


        // The listener is read when the tap happens, so setClickListener takes effect even after the
        // view is created.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });

        return fragmentView;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public void setPost(FeedPost post) {
        this.post = post;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
