/*
 * Opens MultiImageSelectorActivity from a BaseActivity to pick one image or several, then turns
 * the result into listener calls. The host activity has to pass its own onActivityResult calls on
 * to this object; results with a different request code are ignored. Whichever kind of pick was
 * started last decides whether onSingleSelected or onMultiSelected receives the paths.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.app.Activity;
import android.content.Intent;

import com.welriren.imagenesconfrasestiernas.base.BaseActivity;

import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class ImageSelector {

    private BaseActivity activity;
    /**
     * The default code 1001 must not clash with other request codes that the host activity uses.
     */
    private int requestCode = 1001;
    private ImageSelectionListener listener;

    private boolean multiSelect = false;

    public interface ImageSelectionListener {

        void onSingleSelected( String filePath );
        void onMultiSelected( ArrayList<String> filePaths );
    }

    public ImageSelector(BaseActivity _activity) {

        activity = _activity;
    }

    public ImageSelector(BaseActivity _activity, int _requestCode) {

        activity = _activity;
        requestCode = _requestCode;
    }

    public void pickSingle( boolean showCamera ) {

        multiSelect = false;

        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        // whether show camera
        intent.putExtra("show_camera", showCamera);
        // max select image amount
        intent.putExtra("max_select_count", 1 );
        // select mode (0 = single, 1 = multi)
        intent.putExtra("select_count_mode", 0);

        // The result comes back to the host activity's onActivityResult, not to this class, until
        // the host forwards it.
        activity.startActivityForResult(intent, requestCode);
    }

    public void pickMultiple( int max, boolean showCamera ) {

        // Cleared again by pickSingle, so each result goes to the listener method of its own pick.
        multiSelect = true;

        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        // whether show camera
        intent.putExtra("show_camera", showCamera);
        // max select image amount
        intent.putExtra("max_select_count", max );
        // select mode (0 = single, 1 = multi)
        intent.putExtra("select_count_mode", 1);

        activity.startActivityForResult(intent, requestCode);
    }

    public void setListener(ImageSelectionListener _listener) {

        listener = _listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handle result

        if ( requestCode == this.requestCode ) {

            // A cancelled or failed pick produces no listener call.
            if (resultCode == Activity.RESULT_OK) {

                // Get the result list of select image paths
                ArrayList<String> paths = data.getStringArrayListExtra( "select_result" );

                if  (multiSelect ) {

                    if (listener != null) listener.onMultiSelected(paths);

                } else {

                    // Assumes the list holds at least one path; a single pick sets
                    // max_select_count to 1, so only the first entry is used.
                    if (listener != null) listener.onSingleSelected(paths.get(0));

                }
            }
        }
    }

}
