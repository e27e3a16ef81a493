/*
 * Adapter that shows exit-dialog items as cards with a logo and the ad's title, using one layout
 * and one holder type. setItems copies the given entries into its own list, so later changes to
 * the caller's list are not shown until setItems is called again. Each bind records an impression,
 * and a card tap is forwarded to the listener.
 */
package com.welriren.imagenesconfrasestiernas.views.exit;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ExitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private BaseActivity activity;
    private List<ExitAppItem> items;

    private ExitItemListener listener;

    public ExitAdapter(BaseActivity activity) {
        this.activity = activity;
        items = new ArrayList<>();
    }

    public void setListener(ExitItemListener listener) {
        this.listener = listener;
    }

    /**
     * The argument must not be null, because addAll would throw on it. Clearing first replaces the
     * contents rather than appending.
     */
    public void setItems(List<ExitAppItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_exit_item_app, parent, false);
        return new ExitViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ExitAppItem item = items.get(position);

        // The cast holds because onCreateViewHolder only ever creates ExitViewHolder.
        ExitViewHolder vh = (ExitViewHolder) holder;

        vh.title.setText(item.getAd().getTitle());
        vh.logo.setImageBitmap(item.getLogo());

        // This runs on every bind, including rebinds when a recycled card scrolls back into view.
        item.getAd().recordImpression();

        // Each bind sets a new click listener, so a recycled holder reports its current item. The
        // listener field is read at click time, so a listener set after binding still receives
        // clicks.
        vh.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ExitViewHolder extends RecyclerView.ViewHolder{
        public RelativeLayout container;
        public ImageView logo;
        public TextView title;

        public ExitViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.container_relative_layout);
            logo = (ImageView) itemView.findViewById(R.id.logo_image_view);
            title = (TextView) itemView.findViewById(R.id.title_text_view);
        }
    }

    public interface ExitItemListener {
        void onItemClick(ExitAppItem item);
    }
}
