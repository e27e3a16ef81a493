/*
 * Backs the profile photo grid with its own list of Photo objects, which setPhotos replaces
 * wholesale and redraws. Each bind makes sure the Photo's data is loaded, hands its thumbnail URL
 * to Glide, and forwards taps on the image to the optional PhotoClickListener.
 */
package com.welriren.imagenesconfrasestiernas.views.profile;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public class ProfilePhotosAdapter extends RecyclerView.Adapter<ProfilePhotosAdapter.PhotoViewHolder> {
	/**
	 * Owned by the adapter and never exposed. setPhotos copies elements into it rather than
	 * keeping the caller's list.
	 */
	private List<Photo> photos;
	private BaseActivity activity;
	private PhotoClickListener itemClickListener;

	public interface PhotoClickListener {
		void onPhotoClick(Photo photo);
	}

	public ProfilePhotosAdapter(BaseActivity activity) {
		this.photos = new ArrayList<>();
		this.activity = activity;
	}

	public void setItemClickListener(PhotoClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}


	/**
	 * Clears before copying, so an empty argument empties the grid. notifyDataSetChanged then
	 * rebinds every visible cell.
	 */
	public void setPhotos(List<Photo> photos) {
		this.photos.clear();
		this.photos.addAll(photos);
		this.notifyDataSetChanged();
	}

	@Override
	public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.content_profile_photo_item, parent, false);


		return new PhotoViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(PhotoViewHolder holder, final int position) {
		// The image starts INVISIBLE and is shown only after the Glide load is set up. If the
		// fetch or the load throws, the cell stays invisible.
		holder.image.setVisibility(View.INVISIBLE);

		try {
			// fetchIfNeeded returns the photo with its data, fetching it from the server first
			// when it is not yet loaded. A failure lands in the ParseException catch, which skips
			// both the image and the click listener.
			final Photo photo = photos.get(position).fetchIfNeeded();

			try {
				Glide.with(activity).load(photo.getThumbnailUrl()).into(holder.image);
				holder.image.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A null listener is allowed; taps are then ignored.
					if(itemClickListener != null) {
						itemClickListener.onPhotoClick(photo);
					}
				}
			});
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		return this.photos.size();
	}

	public static class PhotoViewHolder extends RecyclerView.ViewHolder {
		public ImageView image;

		public PhotoViewHolder(final View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.content_profile_photo_item_image_view);
		}
	}
}
