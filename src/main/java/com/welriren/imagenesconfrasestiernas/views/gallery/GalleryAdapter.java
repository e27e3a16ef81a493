/*
 * Binds a list of Photo objects to grid cells and owns the GridPaginator that tracks which page
 * comes next. The activity replaces the list with setPhotos, which resets the paginator, and
 * appends to it with addPhotos, which advances the paginator. Each bind hides the cell's image,
 * fetches the Photo in the background, and shows the thumbnail only if the cell still holds the
 * same position. Taps are passed to an optional OnPhotoClickListener.
 */
package com.welriren.imagenesconfrasestiernas.views.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.GridPaginator;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter {

    // Interfaces

    public interface OnPhotoClickListener {
        void onPhotoClick(Photo photo);
    }

    // Static

    public static class GalleryViewHolder extends RecyclerView.ViewHolder {

        public ImageView previewImage;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            previewImage = (ImageView) itemView.findViewById(R.id.content_gallery_item_preview_image_view);
        }

    }

    // Fields

    private BaseActivity activity;
    /**
     * The adapter owns this list. Callers' lists are copied in with addAll, so later changes to a
     * caller's list do not reach the grid.
     */
    private List<Photo> photos = new ArrayList<>();
    /**
     * Created once per adapter on the RecyclerView it is given. Its page number changes only
     * through addPhotos and setPhotos.
     */
    private GridPaginator paginator;

    private OnPhotoClickListener photoClickListener;

    // Lifecycle

    public GalleryAdapter(BaseActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.paginator = new GridPaginator(recyclerView);
    }

    // Setter listener

    public void setPhotoClickListener(OnPhotoClickListener photoClickListener) {
        this.photoClickListener = photoClickListener;
    }

    public void setRefreshListener(GridPaginator.OnLoadMoreListener refreshListener) {
        this.paginator.setLoadMoreListener(refreshListener);
    }

    public GridPaginator getPaginator() {
        return paginator;
    }

    public void addPhotos(List<Photo> p) {
        // The whole grid is redrawn, and then the page advances. For example, after page 0 is set
        // and page 1 is appended, the next load-more asks for page 2.
        this.photos.addAll(p);
        notifyDataSetChanged();
        paginator.nextPage();
    }

    public void setPhotos(List<Photo> p) {
        // Clearing before adding makes this a full replacement. An empty list leaves the grid with
        // no cells.
        this.photos.clear();
        this.photos.addAll(p);
        notifyDataSetChanged();
        // Puts the paginator back at its starting page, since the list now holds only the first
        // page.
        paginator.reset();
    }

    /**
     * The view type goes unused.
     */
    public GalleryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.content_gallery_item, parent, false);

        return new GalleryViewHolder(view);
    }

    public void bindPhoto(final GalleryViewHolder viewHolder, final int position) {

        // A recycled holder may still show another photo's thumbnail. It stays hidden until this
        // photo's fetch succeeds.
        viewHolder.previewImage.setVisibility(View.INVISIBLE);

        final Photo photo = photos.get(position);
        // The callback keeps this holder; if it is rebound to another position before the fetch
        // returns, the callback leaves it alone.
        photo.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                onFetched((Photo) parseObject, e);
            }

            public void onFetched(Photo photo, ParseException e) {
                // A failed fetch leaves the cell invisible but still clickable.
                if (e == null && viewHolder.getAdapterPosition() == position) {
                    ImageLoader.loadImage(activity, photo.getThumbnailUrl(), viewHolder.previewImage);
                    viewHolder.previewImage.setVisibility(View.VISIBLE);
                }
            }
        });

        // The listener is set again on each bind, so a recycled cell opens the photo it is bound
        // to now. A click with no listener set does nothing.
        viewHolder.previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (photoClickListener != null) {
                    photoClickListener.onPhotoClick(photo);
                }
            }
        });
    }

    // Overrides

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only creates GalleryViewHolder.
        bindPhoto((GalleryViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

}
