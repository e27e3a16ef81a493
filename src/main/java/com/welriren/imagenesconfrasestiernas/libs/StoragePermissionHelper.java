/*
 * Checks and requests the write and read external storage permissions for a BaseActivity and
 * reports through its own listener. ensurePermission reports true at once when both are held and
 * otherwise asks the activity for them. The activity must hand the result to
 * onRequestPermissionsResult, which matches the request code before reporting. Below Android 6.0
 * both count as granted and no dialog is shown.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.welriren.imagenesconfrasestiernas.base.BaseActivity;

public class StoragePermissionHelper {
	
	private BaseActivity activity;
    /**
     * Used by the one-argument constructor; the two-argument one lets a screen pick a code that
     * does not clash with its other requests.
     */
    private int requestCode = 2909;
	private StoragePermissionListener listener;

	public StoragePermissionHelper(BaseActivity activity) {
		this.activity = activity;
	}

    public StoragePermissionHelper(BaseActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

	/**
	 * Without a listener a granted result goes unreported.
	 */
	public void ensurePermission() {
		if (hasPermission()) {
			if (listener!=null)
				listener.onResult(true);
		} else {
			requestPermission();
		}
	}
	
	public interface StoragePermissionListener {
		void onResult(boolean hasPermission);
	}
	
	public void setListener(StoragePermissionListener listener) {
		this.listener = listener;
	}

	/**
	 * Both must be granted; with either missing this returns false and ensurePermission requests
	 * both.
	 */
	private boolean hasPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasWRITE_EXTERNAL_STORAGEPermission = ContextCompat
					.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int hasREAD_EXTERNAL_STORAGEPermission = ContextCompat
					.checkSelfPermission(activity,Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasWRITE_EXTERNAL_STORAGEPermission!= PackageManager.PERMISSION_GRANTED
                    || hasREAD_EXTERNAL_STORAGEPermission!=PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			return true;
		}
		return true;
	}
	
	private void requestPermission() {
		// On older versions hasPermission has already returned true, so this branch is reached
		// only on 6.0 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE , Manifest.permission.READ_EXTERNAL_STORAGE},
					requestCode);
		}

	}

	public void onRequestPermissionsResult(int receivedRequestCode, String[] permissions, int[] grantResults) {
		if (receivedRequestCode==requestCode) {
            // Only the first result, write storage, decides the outcome; the read result is not
            // checked. An interrupted dialog gives no results and counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (listener!=null)
					listener.onResult(true);
				} else if (receivedRequestCode==requestCode){
					if (listener!=null)
						listener.onResult(false);
				}
        }
	}


}
