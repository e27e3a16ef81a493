/*
 * Builds tutorial pages from a title string resource, a description string resource and a drawable
 * id, then fills a shared layout with them when the view is created. The strings are resolved with
 * the given context before the page exists. The same values also go into the arguments bundle, so
 * later lifecycle steps read them back from there. onCreateView sets only the values that are
 * present and leaves the layout's own content otherwise.
 */
package com.welriren.imagenesconfrasestiernas.views.tutorials.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;

/**
 * A single tutorial page with a title, a description and an image. newInstance keeps them in the
 * arguments too, and onCreate reads them back, so a page the system recreates keeps them.
 */
public class TutorialFragment extends Fragment
{
    private String title;
    private String description;
    private int imageRes;

    public static TutorialFragment newInstance(Context context, int titleResId, int descriptionResId, int imageResId)
    {
        // The text is resolved once, at creation time. The arguments then carry the resolved
        // strings, not the ids, so a recreated page shows the same text.
        String title = context.getString(titleResId);
        String description = context.getString(descriptionResId);

        return createInstance(title, description, imageResId);
    }

    private static TutorialFragment createInstance(String title, String description, int imageResId)
    {
        TutorialFragment fragment = new TutorialFragment();

        fragment.setTitle(title);
        fragment.setDescription(description);
        fragment.setImageRes(imageResId);

        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads back.
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("imageRes", imageResId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reads the arguments unconditionally, so pages must be built through newInstance, which
        // always sets them.
        setTitle(getArguments().getString("title"));
        setDescription(getArguments().getString("description"));
        setImageRes(getArguments().getInt("imageRes"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_tutorial_base, container, false);
        TextView titleTextView = (TextView) v.findViewById(R.id.title_text_view);
        TextView descriptionTextView = (TextView) v.findViewById(R.id.description_text_view);
        ImageView imageView= (ImageView) v.findViewById(R.id.image_image_view);

        // A null title or description leaves whatever text the layout defines.
        if(title != null)
        {
            titleTextView.setText(title);
        }

        if(description != null)
        {
            descriptionTextView.setText(description);
        }

        // -1 means no image and keeps the layout's image. An id passed through newInstance is used
        // as given.
        if(imageRes != -1)
        {
            imageView.setImageResource(imageRes);
        }

        return v;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setImageRes(int imageRes)
    {
        this.imageRes = imageRes;
    }
}
