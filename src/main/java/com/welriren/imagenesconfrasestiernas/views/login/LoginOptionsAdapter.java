/*
 * Shows login options as rows of a RecyclerView; each row has the option's icon over a background
 * recolored to the option's color, plus its label. Each holder keeps the option it last bound, and
 * a tap on the row passes that option to the OptionClickListener given at construction. The
 * adapter holds the list it was given and reads it on every bind and count.
 */
package com.welriren.imagenesconfrasestiernas.views.login;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;

import java.util.List;

/**
 * Adapter for displaying the login options in a list.
 */
public class LoginOptionsAdapter extends RecyclerView.Adapter {
    private List<LoginOption> options;
    private OptionClickListener listener;

    /**
     * The list is kept as passed, not copied, so later changes to it show up at the next bind or
     * count. A null listener makes taps do nothing.
     */
    public LoginOptionsAdapter(List<LoginOption> options, OptionClickListener listener) {
        this.options = options;
        this.listener = listener;
    }

    public interface OptionClickListener {
        void onOptionSelected(LoginOption option);
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Set by bind and replaced whenever the holder is reused for another position, so a tap
         * reports the row currently shown.
         */
        public LoginOption option;

        public ImageView icon;
        public TextView label;
        public RelativeLayout iconBackground;

        public OptionViewHolder(View itemView) {
            super(itemView);
            // The whole row is clickable, not only the icon or the label.
            itemView.setOnClickListener(this);

            icon = (ImageView) itemView.findViewById(R.id.image_view);
            label = (TextView) itemView.findViewById(R.id.text_view);
            iconBackground = (RelativeLayout) itemView.findViewById(R.id.image_view_background);

        }

        public void bind(LoginOption option) {
            this.option = option;

            icon.setImageResource(option.getIconRes());
            label.setText(option.getLabel());

            /*
             * CUSTOM COLOR FOR BACKGROUND.
             */
            GradientDrawable bgShape = (GradientDrawable) iconBackground.getBackground().mutate();
            // The drawable from the layout is made mutable and then recolored, so each bound row
            // gets its own option's color instead of sharing one state with the other rows.
            bgShape.setColor(option.getColor());

            // setBackground exists from API 16 (Jelly Bean); older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                iconBackground.setBackground(bgShape);
            } else {
                iconBackground.setBackgroundDrawable(bgShape);
            }

        }

        /**
         * Passes the clicked option to the listener.
         *
         * @param v The view which was clicked.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onOptionSelected(option);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOptionViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createOptionViewHolder is the only source of holders for this
        // adapter.
        bindOptionViewHolder((LoginOptionsAdapter.OptionViewHolder) holder, position);
    }

    public LoginOptionsAdapter.OptionViewHolder createOptionViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bottom_sheet_dialog_login_other_options, parent, false);
        return new LoginOptionsAdapter.OptionViewHolder(view);
    }

    /**
     * index is the adapter position, in the range 0 to getItemCount() - 1.
     */
    public void bindOptionViewHolder(LoginOptionsAdapter.OptionViewHolder viewHolder, int index) {
        LoginOption option = options.get(index);
        viewHolder.bind(option);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }
}
