/*
 * Backs a RecyclerView of users for discovery, where each row shows the user's name, a profile
 * thumbnail loaded asynchronously and an activity circle. Callers supply data through setItems,
 * which replaces the list and resets the paginator, or through appendItems, which adds only users
 * not already present and then advances the paginator. The paginator is attached to the same
 * RecyclerView and passes load-more requests to the listener given to addScrollListener. Binding a
 * row starts two separate callbacks, and each checks the holder's adapter position before changing
 * any views.
 */
package com.welriren.imagenesconfrasestiernas.views.discovery;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.DateUtils;
import com.welriren.imagenesconfrasestiernas.libs.GridPaginator;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.TimeAgoFormatter;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiscoveryAdapter extends RecyclerView.Adapter {
    public DiscoveryAdapter(BaseActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        // The paginator is created here from the recycler view and the number 20, so it exists
        // before getPaginator or addScrollListener can be called.
        this.paginator = new GridPaginator(this.recyclerView,
                20);
    }

    private BaseActivity activity;
    private RecyclerView recyclerView;
    private GridPaginator paginator;
    /**
     * The adapter owns this list; setItems copies the given elements into it, so later changes to
     * the caller's list do not reach the adapter.
     */
    private List<AppUser> items = new ArrayList<>();
    /**
     * May stay null; the click handler set in bindItem checks for null before calling it.
     */
    private OnItemClickListener itemClickListener;

    public GridPaginator getPaginator() {
        return paginator;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void addScrollListener(final GridPaginator.OnLoadMoreListener listener) {
        this.paginator.setLoadMoreListener(listener);
    }

    public void appendItems(List<AppUser> items) {
        // Duplicates are removed before notifyDataSetChanged, so the view never sees them. The
        // paginator then advances one page even when every incoming user was a duplicate and
        // nothing was added.
        this.addUniqueItems(items);
        this.notifyDataSetChanged();
        this.paginator.nextPage();
    }

    private void addUniqueItems(List<AppUser> items) {
        for (AppUser item : items) {
            // Users added earlier in this same loop are already in this.items, so a user repeated
            // within one batch is kept once; e.g. the batch A, B, A on an empty list leaves A, B.
            if (!this.isDuplicate(item)) {
                this.items.add(item);
            }
        }
    }

    /**
     * This is a linear scan with isSameUser, so appending m users to n existing ones costs about n
     * times m comparisons.
     */
    private boolean isDuplicate(AppUser item) {
        for (AppUser i : this.items) {
            if (item.isSameUser(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike appendItems, this keeps the given list as it is, duplicates included, and resets the
     * paginator instead of advancing it.
     */
    public void setItems(List<AppUser> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
        this.paginator.reset();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        return this.createItemView(parent, viewType);
    }

    public DiscoveryViewHolder createItemView(ViewGroup parent,
                                               int viewType) {
        // Inflating with attachToRoot false lets RecyclerView add the view itself while the view
        // still gets the parent's layout params.
        View itemLayoutView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.content_discovery_item, parent, false);
        return new DiscoveryViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates DiscoveryViewHolder instances.
        this.bindItem((DiscoveryAdapter.DiscoveryViewHolder) holder, position);
    }

    public void bindItem(final DiscoveryViewHolder holder, final int position) {
        // The preview is hidden first so a recycled holder does not show the previous user's
        // thumbnail while the new photo is fetched. It becomes visible only from the loader's
        // onReady.
        holder.previewImage.setVisibility(View.INVISIBLE);
        final AppUser user = this.items.get(position);
        user.fetchProfilePhoto(
                new GetCallback<Photo>() {

                    @Override
                    public void done(Photo photo, ParseException e) {
                        loadPreview(photo, e);
                    }

                    public void loadPreview(Photo photo, ParseException e) {
                        // On a fetch error, or if loading throws below, the preview stays
                        // invisible. A holder rebound to another user meanwhile is left alone.
                        if (e == null && holder.getAdapterPosition() == position) {
                            try {
                                ImageLoader.loadWithListener(
                                        DiscoveryAdapter.this.activity,
                                        photo.getThumbnailUrl(),
                                        holder.previewImage,
                                        new ImageLoader.ReadyListener() {
                                    @Override
                                    public void onReady() {
                                        holder.previewImage.setVisibility(View.VISIBLE);
                                    }
                                });
                            } catch (Exception x) {
                                x.printStackTrace();
                            }
                        }
                    }
                }
        );
        holder.displayName.setText(user.getDisplayName());
        // This reset is needed because a recycled holder may still show the circle for its
        // previous user. The offline path turns the circle on only after its callback confirms
        // recent activity.
        holder.activeCircle.setVisibility(View.GONE);
        if (user.isOnline()) {
            holder.activeCircle.setVisibility(View.VISIBLE);
        } else {
            // Check last activity
            DateUtils.getTimeAgoFormatter(new DateUtils.Callback() {
                @Override
                public void onResult(TimeAgoFormatter formatter,
                                     ParseException e) {
                    // A holder rebound to another user meanwhile is left alone.
                    if (holder.getAdapterPosition() != position) return;
                    // Without the time-ago formatter or a last-active date, the circle stays hidden.
                    if (e == null && user.getLastActiveAt() != null) {
                        // Show the circle when the last activity is recent enough
                        Date last = formatter.toLocalTime(user.getLastActiveAt());
                        // Example: if the current time is 10:00, the cutoff is 9:55. A last
                        // activity at 9:57 shows the circle, while one at 9:54 leaves it hidden as
                        // set above.
                        Date fiveMinutesAgo = new org.joda.time.DateTime(new Date()).minusMinutes(5).toDate();
                        // The circle shows when the last activity, in local time, is at or after
                        // five minutes ago.
                        if (last.getTime() >= fiveMinutesAgo.getTime()) {
                            holder.activeCircle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.activeCircle.setVisibility(View.GONE);
                    }
                }
            });
        }
        // A new listener is attached on every bind, so a click always reports the user most
        // recently bound to this holder.
        holder.previewImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(holder.previewImage, user);
                        }
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Looks up the three child views once per inflated row, so binding does not search the layout
     * again.
     */
    public static class DiscoveryViewHolder extends RecyclerView.ViewHolder {
        public ImageView previewImage;
        public TextView displayName;
        public RelativeLayout activeCircle;

        public DiscoveryViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            this.previewImage = (ImageView)
                    itemLayoutView.findViewById(R.id.content_discovery_item_preview_image_view);
            this.displayName = (TextView)
                    itemLayoutView.findViewById(R.id.content_discovery_item_display_name_text_view);
            this.activeCircle = (RelativeLayout)
                    itemLayoutView.findViewById(R.id.content_discovery_item_status_active_circle_relative_layout);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, AppUser user);
    }
}
