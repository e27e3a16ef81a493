/*
 * Signs in an existing account with email and password. onCreate wires the toolbar back arrow,
 * loads ads and sets up the sign-in button. A click runs the two validators, then sends the
 * trimmed email and password to ParseUser.logInInBackground. On success the callback saves the
 * installation on the returned AppUser, opens the news feed, closes this screen and records a
 * "Login/OldUser/Email" tracking event. On failure it shows a snackbar and logs the error message.
 */
package com.welriren.imagenesconfrasestiernas.views.login.email;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Activity to allow a user with an account enter their email and password
 */

public class EmailSignInActivity extends BaseActivity {

    /**
     * Launches this screen from any BaseActivity with no extras, so the form always starts empty.
     */
    public static void start(BaseActivity baseActivity) {
        Intent intent = new Intent(baseActivity, EmailSignInActivity.class);
        baseActivity.startActivity(intent);
    }

    // UI
    private AppCompatEditText emailEditText;
    private TextInputLayout emailLayout;
    private AppCompatEditText passwordEditText;
    private TextInputLayout passwordLayout;
    private RelativeLayout signInButtonLayout;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_sign_in);

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's up arrow goes through onBackPressed, so it behaves exactly like the system
        // back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Load ads
        getAdsHelper().setUpAds();
        getAdsHelper().loadAds();

        // Get references to views
        emailEditText = (AppCompatEditText) findViewById(R.id.email_edit_text);
        emailLayout = (TextInputLayout) findViewById(R.id.email_text_input_layout);
        passwordEditText = (AppCompatEditText) findViewById(R.id.password_edit_text);
        passwordLayout = (TextInputLayout) findViewById(R.id.password_text_input_layout);
        signInButtonLayout = (RelativeLayout) findViewById(R.id.sign_in_button_relative_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Set a click listener on the sign in button
        signInButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The && short-circuits: if the email fails, isPasswordValid never runs, so only
                // the email field shows an error on that click.
                if (isEmailValid() && isPasswordValid()) {
                    // Disable the button while we try to log in
                    signInButtonLayout.setClickable(false);
                    progressBar.setVisibility(View.VISIBLE);

                    // The trimmed email is used as the Parse username, which matches
                    // EmailSignUpManager, where the username is set to the email at sign-up.
                    ParseUser.logInInBackground(emailEditText.getText().toString().trim(),
                            passwordEditText.getText().toString().trim(),
                            new LogInCallback() {
                                @Override
                                public void done(ParseUser parseUser, ParseException e) {
                                    // The returned user is cast to AppUser, so the Parse user
                                    // class must be registered as AppUser for this cast to hold.
                                    if (e == null) {
                                        // User logged in, save the installation
                                        ((AppUser)parseUser).saveInstallation();
                                        // Redirect the user to the news feed
                                        Application.startNewsFeed(getActivity());
                                        progressBar.setVisibility(View.INVISIBLE);
                                        finish();
                                        Application.getInstance().trackEventWithLabel("Login", "OldUser", "Email");
                                    } else {
                                        // Passing null as the view leaves the choice of snackbar
                                        // anchor to BaseActivity.showSnackbar. The message is a
                                        // fixed string, and the exception text goes only to the
                                        // debug log.
                                        showSnackbar(null, R.string.login_no_success, true);
                                        Application.logDebug(e.getMessage());
                                    }
                                    // This runs after either branch, so the progress bar is hidden
                                    // and the button re-enabled even when the login failed.
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // Enable button
                                    signInButtonLayout.setClickable(true);
                                }
                            });
                }
            }
        });
    }

    /**
     * Checks the raw field text against Android's Patterns.EMAIL_ADDRESS. On failure it sets the
     * "required field" error on the layout. On success it leaves the error text as it was.
     */
    private boolean isEmailValid() {
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()
                .toString()).matches();
        if (!valid) {
            // The second child is toggled only when the layout has exactly two children: shown on
            // failure, hidden on success. With any other child count, only the error text changes.
            if (emailLayout.getChildCount() == 2) {
                emailLayout.getChildAt(1).setVisibility(View.VISIBLE);
            }
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.required_field));
        } else {
            if (emailLayout.getChildCount() == 2) {
                emailLayout.getChildAt(1).setVisibility(View.GONE);
            }
        }

        return valid;
    }

    private boolean isPasswordValid() {
        // The password is trimmed before its length is checked, so a password made only of spaces,
        // such as "   ", counts as empty and fails.
        boolean valid = passwordEditText.getText().toString().trim().length() > 0;
        if (!valid) {
            if (passwordLayout.getChildCount() == 2) {
                passwordLayout.getChildAt(1).setVisibility(View.VISIBLE);
            }
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.required_field));
        } else {
            if (passwordLayout.getChildCount() == 2) {
                passwordLayout.getChildAt(1).setVisibility(View.GONE);
            }
        }

        return valid;
    }
}
