/*
 * Shows wallpaper thumbnails in a grid with native ad cells mixed in, and hands clicks and page
 * loads back to the screen that owns the list. Each page of wallpapers gets null placeholders
 * inserted. Each null becomes an ad item and each wallpaper a wallpaper item, and both append and
 * replace end with a full refresh and a paginator update. Ads fill a whole row through the span
 * lookup. An ad that fails is swapped for the second ad kind, and if that also fails the cell is
 * removed.
 */
package com.welriren.imagenesconfrasestiernas.views.wallpapers.list;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.ads.AdError;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.GridPaginator;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanCallback;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.model.Wallpaper;
import com.welriren.imagenesconfrasestiernas.views.ads.model.SmallNativeAd;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdLoader;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.card.PostCardBinder;
import com.parse.GetCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public class WallpapersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Spacing of placeholder slots: one ad slot is considered at every tenth index of the original
     * wallpaper list.
     */
    private static int AD_INTERVAL = 10;

    private BaseActivity activity;

    private RecyclerView recyclerView;

    private GridLayoutManager layoutManager;

    private GridPaginator loadMoreHelper;

    /**
     * Holds wallpaper items and both ad kinds in display order; every position lookup reads this
     * list.
     */
    private List<WallpaperItem> items = new ArrayList<>();

    private OnWallpaperClickListener itemClickListener;

    public WallpapersAdapter(BaseActivity activity, RecyclerView recyclerView, GridLayoutManager layoutManager) {

        this.activity = activity;
        // The paginator asks for more once the last visible item is within 10 of the end.
        this.loadMoreHelper = new GridPaginator(recyclerView, 10);
        this.layoutManager = layoutManager;
        this.recyclerView = recyclerView;
        // The span lookup is installed on layoutManager, so layoutManager must be assigned before
        // this call.
        configureSpanSize();

    }

    public void setItemClickListener(OnWallpaperClickListener listener) {

        itemClickListener = listener;

    }

    public void setLoadMoreListener(GridPaginator.OnLoadMoreListener listener) {
        loadMoreHelper.setLoadMoreListener(listener);
    }

    public GridPaginator getLoadMoreHelper() {
        return loadMoreHelper;
    }

    public void appendWallpapers(List<Wallpaper> wallpapers) {

        // Mutates the caller's list in place, so the inserted nulls are present when buildItems
        // runs next. With false, every appended page starts with an ad slot.
        insertAdPlaceholders(wallpapers, false);
        items.addAll(WallpaperItem.buildItems(activity, wallpapers));

        notifyDataSetChanged();
        // Advances the paginator once per appended page; the owning screen reads the page to
        // request from getPage.
        loadMoreHelper.nextPage();

    }

    public void replaceWallpapers(List<Wallpaper> wallpapers) {

        items.clear();
        // With true, index 0 is skipped, so a fresh list starts with a wallpaper rather than an
        // ad.
        insertAdPlaceholders(wallpapers, true);
        items.addAll(WallpaperItem.buildItems(activity, wallpapers));

        notifyDataSetChanged();
        // Resets the paginator after a replace, so paging restarts from its initial state.
        loadMoreHelper.reset();

    }

    // null entries mark the slots later turned into native ads
    private void insertAdPlaceholders(List<Wallpaper> wallpapers, boolean loadImmediately) {

        try {

            // count is fixed before any insertion, so the loop covers only the original indices.
            // An empty or one-item list gets no placeholders.
            int count = wallpapers.size() - 1;
            int adItemsAdded = 0;

            // Example with 25 wallpapers and true: count is 24. At i=10 a null goes to index 10
            // and the flag becomes 1. At i=20 a null goes to index 21 and the flag returns to 0,
            // giving 27 entries. With false, i=0 also inserts at 0, then i=10 inserts at 11 and
            // i=20 at 20.
            for (int i=0; i<count; i++) {

                if (loadImmediately) {
                    if (i % AD_INTERVAL == 0 && i != 0) {
                        wallpapers.add(adItemsAdded != 0 ? i + 1 : i, null);
                        // The flag toggles instead of counting, so the offset alternates between 0
                        // and 1 for successive slots.
                        adItemsAdded = adItemsAdded != 0 ? 0 : 1;
                    }
                } else {
                    if (i % AD_INTERVAL == 0) {
                        wallpapers.add(adItemsAdded != 0 ? i + 1 : i, null);
                        adItemsAdded = adItemsAdded != 0 ? 0 : 1;
                    }
                }

            }

        } catch (Exception e) {

            // A failure is only logged. Nulls inserted before it stay in the list and still become
            // ads.
            Application.logDebug(e.getMessage());

        }

    }

    private void configureSpanSize() {

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Called for each position during layout. A wallpaper takes one span. An ad item
                // has no wallpaper, so it takes two, a full row in the two-column grid the list
                // activity sets up.
                WallpaperItem item = getItemAt(position);

                if (item.getWallpaper() == null) {
                    return 2;
                } else {
                    return 1;
                }

            }
        });

    }

    @Override
    public int getItemViewType(int position) {

        // The codes 100, 101 and 102 must match the ones tested in onCreateViewHolder and
        // onBindViewHolder.
        WallpaperItem item = items.get(position);

        if (item.getType() == WallpaperItem.ItemType.OC_NATIVE_AD) {
            return 102;
        } else if (item.getType() == WallpaperItem.ItemType.NATIVE_AD) {
            return 101;
        } else {
            return 100;
        }

    }

    /**
     * Removal is posted to the main looper so it never runs during the current bind or layout
     * pass; position is the index at bind time, so it may be stale by then and the holder's
     * current position is removed instead.
     */
    public void removeItem(final RecyclerView.ViewHolder holder, final int position) {

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    items.remove(holder.getAdapterPosition());
                    notifyItemRemoved(holder.getAdapterPosition());
                    // Rebinds every item from the removed slot onward, so the cells after it are
                    // bound again at their new positions.
                    notifyItemRangeChanged(holder.getAdapterPosition(), items.size());
                } catch (Exception e) {
                    Application.logDebug(e.getMessage());
                }
            }
        });

    }

    /**
     * Swaps a new item into the cell the holder currently shows, posted like removeItem. If the
     * holder is no longer bound, its position is -1, the set throws, and the dropped exception
     * leaves the list unchanged.
     */
    public void replaceItem(final RecyclerView.ViewHolder holder, final int position, final WallpaperItem item) {

        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    items.set(holder.getAdapterPosition(), item);
                    // The new item can have a different type, and the rebind then uses a holder of
                    // the matching type.
                    notifyItemChanged(holder.getAdapterPosition());
                } catch (Exception exception) {

                }
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        View view;

        // Each type code gets its own layout and holder class. The 102 holder is the news-feed ad
        // holder, themed once when it is created.
        if (viewType == 101) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ads_native_grid_recycler_view_dark, parent, false);
            viewHolder = new AdViewHolder(view);
        } else if (viewType == 102) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ads_native_posts_list_oc_ad_container, parent, false);
            viewHolder = new com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.AdViewHolder(view);
            ((com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.AdViewHolder) viewHolder).applyTheme();
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.content_wallpapers_list_item, parent, false);
            viewHolder = new WallpaperViewHolder(view);
        }

        return viewHolder;

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final WallpaperItem item = items.get(position);

        if (holder.getItemViewType() == 101) {

            final AdViewHolder adHolder = (AdViewHolder) holder;

            // The container stays hidden until the ad reports that it has rendered.
            adHolder.container.setVisibility(View.INVISIBLE);
            item.getNativeAd().loadInto(adHolder.container);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    item.getNativeAd().setListener(new SmallNativeAd.SmallNativeAdListener() {
                @Override
                public void onAdRendered() {

                    adHolder.container.setVisibility(View.VISIBLE);

                }
                 @Override
                public void onAdFailed(AdError adError) {

                    NativeAdLoader nativeAdLoader = new NativeAdLoader(activity);
                    // On failure the cell falls back to the other ad kind. If that one also fails,
                    // its own bind branch removes the cell.
                    replaceItem(adHolder, position, new WallpaperItem(nativeAdLoader));

                }
            });

                }
            });

        } else if (item.getType() == WallpaperItem.ItemType.OC_NATIVE_AD) {

            // The binder reports through the callback whether the ad could be shown; false removes
            // the cell.
            PostCardBinder.bind(activity, recyclerView, (com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.AdViewHolder)holder, item.getOcNativeAd(), position,
                    new BooleanCallback() {
                        @Override
                        public void onResult(boolean success) {

                            if (!success) {
                                removeItem(holder, position);
                            }

                        }
                    });

        } else if (holder.getItemViewType() == 100) {

            final Wallpaper wallpaper = item.getWallpaper();
            final WallpaperViewHolder wallpaperHolder = (WallpaperViewHolder) holder;

            // Hidden until the new thumbnail is requested, so a recycled holder does not show the
            // previous wallpaper's image.
            wallpaperHolder.image.setVisibility(View.INVISIBLE);
            // Marks which wallpaper the holder shows, so a late fetch for an earlier one is ignored.
            wallpaperHolder.itemView.setTag(wallpaper);

            wallpaper.getPhoto().fetchIfNeededInBackground(new GetCallback<Photo>() {
                @Override
                public void done(Photo photo, ParseException e) {

                    // Identity check: if the holder was rebound to another wallpaper before the
                    // fetch finished, the tag no longer matches and this result is dropped. A
                    // failed fetch leaves the cell hidden.
                    if (e == null && wallpaperHolder.itemView.getTag() == wallpaper) {

                        ImageLoader.loadImage(activity, photo.getThumbnailUrl(), wallpaperHolder.image);

                        wallpaperHolder.image.setVisibility(View.VISIBLE);

                        // The click listener is attached only after the photo has been fetched.
                        wallpaperHolder.image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (itemClickListener != null) {
                                    itemClickListener.onWallpaperClick(wallpaper);
                                }
                            }
                        });

                    }

                }
            });

        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public WallpaperItem getItemAt(int position) {
        return items.get(position);
    }

    public static class WallpaperViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;

        public WallpaperViewHolder(View itemView) {

            super(itemView);

            image = (ImageView)itemView.findViewById(R.id.content_wallpapers_list_item_image_view);

        }

    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;

        public AdViewHolder(View itemView) {

            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.ads_native_grid_recycler_view_dark_container_linear_layout);

        }

    }

    /**
     * Each constructor sets exactly one of the three payload fields and the matching type. The
     * getters for the other two return null.
     */
    public static class WallpaperItem {

        private Wallpaper wallpaper;

        private SmallNativeAd nativeAd;

        private NativeAdLoader ocNativeAd;

        private ItemType type;

        public WallpaperItem(Wallpaper wallpaper) {
            this.wallpaper = wallpaper;
            this.type = ItemType.WALLPAPER;
        }

        public WallpaperItem(SmallNativeAd ad) {
            this.nativeAd = ad;
            this.type = ItemType.NATIVE_AD;
        }

        public WallpaperItem(NativeAdLoader ad) {
            this.ocNativeAd = ad;
            this.type = ItemType.OC_NATIVE_AD;
        }

        public Wallpaper getWallpaper() {
            return wallpaper;
        }

        public SmallNativeAd getNativeAd() {
            return nativeAd;
        }

        public NativeAdLoader getOcNativeAd() {
            return ocNativeAd;
        }

        public ItemType getType() {
            return type;
        }

        private enum ItemType {

            WALLPAPER,
            NATIVE_AD,
            OC_NATIVE_AD

        }

        /**
         * Each null becomes a dark small native ad item and every other entry a wallpaper item, in
         * the same order. The activity is cast to BaseActivity when a null is met.
         */
        public static List<WallpaperItem> buildItems(Activity activity, List<Wallpaper> wallpapers) {

            List<WallpaperItem> items = new ArrayList<>();

            for(Wallpaper wallpaper : wallpapers) {
                if(wallpaper == null) {
                    items.add(new WallpaperItem(new SmallNativeAd((BaseActivity)activity, SmallNativeAd.SmallNativeAdTheme.DARK)));
                } else {
                    items.add(new WallpaperItem(wallpaper));
                }
            }

            return items;

        }

    }

    public interface OnWallpaperClickListener {

        void onWallpaperClick(Wallpaper wallpaper);

    }

}
