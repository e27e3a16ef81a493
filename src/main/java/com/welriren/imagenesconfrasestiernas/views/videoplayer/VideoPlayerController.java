/*
 * A MediaController that notifies one optional listener after each hide and show. The screen uses
 * those calls to keep its own views, such as a close button, in step with the controls.
 */
package com.welriren.imagenesconfrasestiernas.views.videoplayer;

import android.content.Context;
import android.widget.MediaController;

public class VideoPlayerController extends MediaController
{
    /**
     * Holds at most one listener; setting another replaces it, and null turns notifications off.
     */
    private VisibilityListener listener;

    public VideoPlayerController(Context context)
    {
        super(context);
    }

    public void setVisibilityListener(VisibilityListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void hide()
    {
        super.hide();

        if(listener != null)
            listener.onHide();
    }

    @Override
    public void show()
    {
        super.show();

        if(listener != null)
            listener.onShow();
    }

    public interface VisibilityListener
    {
        void onHide();

        void onShow();
    }
}
