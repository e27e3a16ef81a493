/*
 * Feeds a RecyclerView of wallpaper categories from an in-memory list, which appendItems extends
 * and setItems replaces. Each change notifies the whole data set and then calls the paginator,
 * which is built on the same RecyclerView. Rows are bound with the category's localized name for
 * the current language. A tap on a row's container passes the category and that name to the
 * registered listener, if there is one.
 */
package com.welriren.imagenesconfrasestiernas.views.wallpapers.list.categories;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.model.Language;
import com.welriren.imagenesconfrasestiernas.model.WallpaperCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the category list; items keep arrival order and each row shows the name localized
 * for the language set through setLanguage.
 */
public class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the three views of one row; the casts assume the item layout declares these ids with
     * exactly these view types.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public ImageView preview;
        public TextView title;

        public CategoryViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.fragment_wallpapers_list_categories_item_container_linear_layout);
            preview = (ImageView) view.findViewById(R.id.fragment_wallpapers_list_categories_item_preview_image_view);
            title = (TextView) view.findViewById(R.id.fragment_wallpapers_list_categories_item_title_text_view);
        }

    }

    // ------
    // Vars
    // ------

    private BaseActivity activity;

    /**
     * Backing list in display order; positions given to onBindViewHolder index straight into it.
     */
    private ArrayList<WallpaperCategory> items = new ArrayList<>();
    private LinearPaginator paginator;

    /**
     * Language used to localize row titles; stays null until setLanguage is called, and rows bound
     * before then get a null language.
     */
    private Language language;

    private OnCategoryClickListener listener;

    public CategoriesAdapter(BaseActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        paginator = new LinearPaginator(recyclerView);
    }

    public interface OnCategoryClickListener {
        void onItemClick(WallpaperCategory category, String name);
    }

    public void setClickListener (OnCategoryClickListener listener) {
        this.listener = listener;
    }

    public void setLanguage (Language language) {
        this.language = language;
    }

    public LinearPaginator getPaginator () {
        return paginator;
    }

    /**
     * Adds the page after the current items, so earlier rows keep their positions, then calls
     * nextPage on the paginator; this runs even when the given list is empty.
     */
    public void appendItems(List<WallpaperCategory> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
        paginator.nextPage();
    }

    /**
     * Swaps in a whole new list, then calls reset on the paginator instead of nextPage.
     */
    public void setItems(List<WallpaperCategory> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
        paginator.reset();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    /**
     * Ignores viewType, so every row inflates the same layout; attachToRoot is false, so the
     * RecyclerView attaches the view itself.
     */
    public CategoryViewHolder buildViewHolder (ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_wallpapers_list_categories_item, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder h = (CategoryViewHolder) holder;
        final WallpaperCategory item = items.get(position);
        h.title.setText(item.getLocalizedName(language));
        // A new click listener is set on each bind so it captures this row's item. The name is
        // computed again at click time, so it follows the language in effect when the row is
        // tapped. That can differ from the shown title if setLanguage ran after binding.
        h.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row tapped before setClickListener is called does nothing.
                if (listener != null)
                    listener.onItemClick(item, item.getLocalizedName(language));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
