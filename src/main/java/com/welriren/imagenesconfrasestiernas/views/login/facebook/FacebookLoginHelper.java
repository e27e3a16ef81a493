/*
 * Runs Facebook login through Parse, then prepares the user before leaving the login screen.
 * logInWithFacebook shows a blocking progress dialog and starts the login. On success the steps
 * chain through callbacks: choose a language if the user has none, call a cloud function to create
 * the Facebook profile, refetch the current user, then save the installation, open the news feed
 * and finish the activity. A failure at any step closes the dialog and shows a login error
 * snackbar. The hosting activity must pass its activity results to handleActivityResult for the
 * login to complete.
 */
package com.welriren.imagenesconfrasestiernas.views.login.facebook;

import android.app.ProgressDialog;
import android.content.Intent;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Language;
import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FacebookLoginHelper {

    private BaseActivity activity;
    private ProgressDialog progressDialog;

    public FacebookLoginHelper(BaseActivity activity) {
        this.activity = activity;

        progressDialog = new ProgressDialog(activity);
        // The user cannot cancel the dialog, so it stays up until dismissProgress closes it at the
        // end of the chain.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.loading));
        progressDialog.setIndeterminate(true);

    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    public void logInWithFacebook() {
        if (progressDialog != null) {
            progressDialog.show();
        }

        // Read permissions requested from Facebook: the public profile, the email address and the
        // birthday.
        List<String> permissions = Arrays.asList("public_profile", "email", "user_birthday");
        ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, permissions, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                // When there is an error and no user, the dialog is closed here and again in the
                // else branch; dismissProgress checks isShowing, so the second call does nothing.
                if (err != null) err.printStackTrace();
                if (err != null) dismissProgress();

                if (user != null) {
                    // The dialog stays up while the profile is created and the user refetched;
                    // those steps close it on success or failure.
                    ensureProfileLoaded();
                } else {
                    dismissProgress();
                    activity.showSnackbar(null, R.string.login_no_success, true);
                }

                // For analytics, a new Parse user counts as a new Facebook signup and an existing
                // one as a returning user; nothing is tracked when login failed.
                if (user != null && user.isNew()) {
                    Application.getInstance().trackEventWithLabel("Login", "NewUser", "Facebook");
                } else if (user != null && !user.isNew()) {
                    Application.getInstance().trackEventWithLabel("Login", "OldUser", "Facebook");
                }

            }
        });
    }

    private void ensureProfileLoaded() {

        // A user without a language gets one chosen by Language.chooseForLocale from all stored
        // languages before the profile is sent.
        if (AppUser.getCurrent().getLanguage() == null) {
            Language.findAll(new Language.LanguageCallback() {
                @Override
                public void done(List<Language> list, ParseException e) {
                    if (e == null) {
                        Language language = Language.chooseForLocale(list);
                        sendProfileToServer(language);
                    } else {
                        dismissProgress();
                        activity.showSnackbar(null, R.string.login_no_success, true);
                    }
                }
            });
        } else {
            sendProfileToServer(AppUser.getCurrent().getLanguage());
        }

    }

    private void sendProfileToServer(Language language) {
        // The profile is created on the server with the language's object id; both done overloads
        // lead into onProfileCreated.
        CloudFunctions.createFacebookProfile(language.getObjectId(), new FunctionCallback() {
            @Override
            public void done(Object o, ParseException err) {
                onProfileCreated((HashMap<String, String>) o, err);
            }

            @Override
            public void done(Object o, Throwable err) {
                onProfileCreated((HashMap<String, String>) o, (ParseException) err);
            }

            public void onProfileCreated(HashMap<String, String> object, ParseException err) {
                // On failure the progress dialog is closed and the error shown.
                if (err == null) {
                    Application.logDebug(object.toString());
                    refreshCurrentUser();
                } else {
                    Application.logDebug(err.getMessage());
                    dismissProgress();
                    activity.showSnackbar(null, R.string.login_no_success, true);
                }
            }
        });
    }

    private void refreshCurrentUser() {
        AppUser.getCurrent().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException error) {
                // Only a successful fetch opens the news feed and finishes the login screen; a
                // failed one closes the dialog and shows the error.
                if (error == null) {
                    dismissProgress();

                    // Runs after the dialog is dismissed; the news feed is then started and the
                    // login activity finished, so back does not return to it.
                    AppUser.getCurrent().saveInstallation();
                    Application.startNewsFeed(activity);
                    activity.finish();
                } else {
                    dismissProgress();
                    activity.showSnackbar(null, R.string.login_no_success, true);
                }
            }
        });
    }

    private void dismissProgress() {
        // Only a dialog that is showing is dismissed, and any exception from dismiss is ignored,
        // so calling this more than once has no further effect.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
