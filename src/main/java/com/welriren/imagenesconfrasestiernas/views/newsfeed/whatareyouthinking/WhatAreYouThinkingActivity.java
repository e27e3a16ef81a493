/*
 * Takes the text typed in the body field and saves it as a new FeedPost when the send area is
 * tapped. A logged-out user is sent to login instead, and blank text is ignored. While saving, the
 * send area is disabled and the progress bar shown; success closes the screen, and failure turns
 * sending back on and shows an error snackbar.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.whatareyouthinking;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.parse.ParseException;
import com.parse.SaveCallback;

/**
 * Composer for a text post. It ends with RESULT_OK once the post is saved, so the feed that
 * started it reloads.
 */
public class WhatAreYouThinkingActivity extends BaseActivity {

    /**
     * Anchor for the error snackbar.
     */
    private CoordinatorLayout coordinatorLayout;
    private EditText bodyEditText;
    private RelativeLayout sendLayout;
    private ProgressBar progressBar;

    /**
     * Started for a result, so the caller learns through the request code whether a post was
     * saved.
     */
    public static void start(BaseActivity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, WhatAreYouThinkingActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_what_are_you_thinking);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        bodyEditText = (EditText) findViewById(R.id.content_what_are_you_thinking_body_edit_text);
        sendLayout = (RelativeLayout) findViewById(R.id.content_what_are_you_thinking_send_relative_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at tap time, so whatever is typed when sending is what gets
                // posted.
                publish(bodyEditText.getText().toString());
            }
        });
    }

    /**
     * Saves the text as a public post of the current user; an empty text is not sent.
     */
    private void publish(String body) {
        // Checked before the text, so a logged-out user goes to login even with blank text.
        if (!AppUser.isLoggedIn()) {
            showLogin();
            return;
        }

        // Whitespace-only text such as "   " trims to length 0 and returns without any message.
        if (body.trim().length() < 1) return;

        // Disabled while saving so one tap makes one post.
        sendLayout.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        FeedPost feedPost = new FeedPost();
        // The trimmed text is the body saved, so leading and trailing spaces are dropped.
        feedPost.initTextPost(body.trim());
        feedPost.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Hidden whether the save succeeded or failed.
                progressBar.setVisibility(View.GONE);
                if (e == null) {
                    // Set before finish so the caller receives RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Turned back on only after a failure, so the user can try again with the same
                    // text.
                    sendLayout.setEnabled(true);
                    showSnackbar(coordinatorLayout, R.string.error_publishing_post, false);
                }
            }
        });
    }
}
