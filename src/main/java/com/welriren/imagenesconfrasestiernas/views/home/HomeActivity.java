/*
 * Sets up the home screen with its toolbar and navigation drawer, and asks for location permission
 * when it is missing. The request goes through a LocationPermissionHelper; the system's answer
 * arrives in this activity's onRequestPermissionsResult and is handed back to the helper. A
 * granted result triggers a refresh of the application's data cache.
 */
package com.welriren.imagenesconfrasestiernas.views.home;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.LocationPermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanCallback;

public class HomeActivity extends BaseActivity {
    private LocationPermissionHelper permissionHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /*
         * ASK FOR LOCATION PERMISSION.
         */
        if (!LocationPermissionHelper.hasLocationPermission()) {
            initPermissions();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

    }

    /**
     * The listener is set before ensurePermission so it is in place when the answer arrives; only
     * a true result refreshes the data cache.
     */
    private void initPermissions() {
        permissionHelper = new LocationPermissionHelper(this);
        permissionHelper.setListener(new BooleanCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    Application.getDataCache().refresh();
                }
            }
        });
        permissionHelper.ensurePermission();
    }

    @Override
    public boolean shouldSetupDrawer() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system's permission answer to the helper created in initPermissions.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
