/*
 * Checks and requests the fine and coarse location runtime permissions for a BaseActivity and
 * reports the outcome through a BooleanCallback. ensurePermission reports true at once when both
 * are held and otherwise asks the activity to request them. The activity must pass its permission
 * result to onRequestPermissionsResult, which then reports the answer. Below Android 6.0 both
 * checks return true and no request is made.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanCallback;

public class LocationPermissionHelper {
	
	private BaseActivity activity;
	/**
	 * Static and shared by all instances; a result carrying any other code is ignored.
	 */
	private static int requestCode = 2910;
	private BooleanCallback listener;

	public LocationPermissionHelper(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * With no listener set, a granted permission is simply not reported, so set the listener
	 * first.
	 */
	public void ensurePermission() {
		if (hasPermission()) {
			if (listener!=null)
				listener.onResult(true);
		} else {
			requestPermission();
		}
	}
	
	public void setListener(BooleanCallback listener) {
		this.listener = listener;
	}

	/**
	 * Same test as hasPermission but against the application context, so it needs no instance;
	 * both permissions must be granted.
	 */
	public static boolean hasLocationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasACCESS_FINE_LOCATIONPermission = ContextCompat
					.checkSelfPermission(Application.getInstance(),Manifest.permission.ACCESS_FINE_LOCATION);
			int hasACCESS_COARSE_LOCATIONPermission = ContextCompat
					.checkSelfPermission(Application.getInstance(),Manifest.permission.ACCESS_COARSE_LOCATION);
			if (hasACCESS_FINE_LOCATIONPermission!= PackageManager.PERMISSION_GRANTED
					|| hasACCESS_COARSE_LOCATIONPermission!=PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			return true;
		}
		return true;
	}

	private boolean hasPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasACCESS_FINE_LOCATIONPermission = ContextCompat
					.checkSelfPermission(activity,Manifest.permission.ACCESS_FINE_LOCATION);
			int hasACCESS_COARSE_LOCATIONPermission = ContextCompat
					.checkSelfPermission(activity,Manifest.permission.ACCESS_COARSE_LOCATION);
			if (hasACCESS_FINE_LOCATIONPermission!= PackageManager.PERMISSION_GRANTED
					|| hasACCESS_COARSE_LOCATIONPermission!=PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			return true;
		}
		return true;
	}
	
	private void requestPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Shows the system dialog; the answer arrives later through the activity's result
			// callback, not here.
			activity.requestPermissions(
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION , Manifest.permission.ACCESS_COARSE_LOCATION},
					requestCode);
		}

	}

	public void onRequestPermissionsResult(int receivedRequestCode, String[] permissions, int[] grantResults) {
		if (receivedRequestCode == requestCode) {
			// Only the first result, fine location, decides the outcome; an interrupted dialog
			// gives no results and counts as a refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (listener != null)
					listener.onResult(true);
			} else if (receivedRequestCode == requestCode) {
				if (listener != null)
					listener.onResult(false);
			}
		}
	}

	

}
