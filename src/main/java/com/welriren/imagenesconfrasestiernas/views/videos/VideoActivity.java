/*
 * Activity that, on creation, only sets the activity_video layout as its content; it keeps no
 * state and handles no input or other lifecycle events.
 */
package com.welriren.imagenesconfrasestiernas.views.videos;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welriren.imagenesconfrasestiernas.R;

public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
    }

}
