/*
 * Checks and requests write storage, read storage and camera permissions together for a
 * BaseActivity, with a request code chosen by the caller. It reports the outcome through its own
 * listener interface. ensurePermission reports true at once when all three are held and otherwise
 * requests them. The activity must forward the result to onRequestPermissionsResult. Below Android
 * 6.0 everything counts as granted and no dialog is shown.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;

public class StorageCameraPermissionHelper {

	private BaseActivity activity;
    /**
     * The constructor always replaces this default with its argument.
     */
    private int requestCode = 2910;
	private StorageCameraPermissionListener listener;
	/**
	 * Both the request and hasAllPermissions use this array, so the requested set and the checked
	 * set are the same.
	 */
	private static final String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE , Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA};

    public StorageCameraPermissionHelper(BaseActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

	public void ensurePermission() {
		if (hasPermissions()) {
			if (listener!=null)
				listener.onResult(true);
		} else {
			// The result comes back through the activity and onRequestPermissionsResult, not from
			// this call.
			requestPermissions();
		}
	}

	public interface StorageCameraPermissionListener {
		void onResult(boolean hasPermission);
	}
	
	public void setListener(StorageCameraPermissionListener listener) {
		this.listener = listener;
	}


	private boolean hasPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return hasAllPermissions();
		}
		return true;
	}
	
	private void requestPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(
                     permissions,
					requestCode);
		}

	}

	public void onRequestPermissionsResult(int receivedRequestCode, String[] permissions, int[] grantResults) {
		if (receivedRequestCode==requestCode) {
            // The dialog has updated the permissions, so all three are checked again: a denied
            // camera, or an interrupted dialog with no results, reports false.
            if (hasAllPermissions()) {
				if (listener!=null)
					listener.onResult(true);
				} else if (receivedRequestCode==requestCode){
					if (listener!=null)
						listener.onResult(false);
				}
        }
	}

    /**
     * Static and checks against the application context. Every entry is checked with no early
     * exit, and the result is true only when none is denied; e.g. storage granted and camera
     * denied gives false.
     */
    public static boolean hasAllPermissions() {
        boolean hasAll = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i=0;i<permissions.length;i++) {
                int permissionResult = ContextCompat.checkSelfPermission(Application.getInstance(), permissions[i]);
                if (permissionResult!= PackageManager.PERMISSION_GRANTED) {
                    hasAll = false;
                }
            }
        }
        return hasAll;
    }

}
