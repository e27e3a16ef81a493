/*
 * Lets a new user choose between email sign-up and Facebook login. The subtitle is built from a
 * string resource plus ":", run through HtmlUtils.prepareHtml and then HtmlUtils.fromHtml, and
 * shown as styled text. The email button opens the gender screen and closes this one. The Facebook
 * button hands control to a FacebookLoginHelper, which also receives every activity result this
 * screen gets.
 */
package com.welriren.imagenesconfrasestiernas.views.login.email;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.HtmlUtils;
import com.welriren.imagenesconfrasestiernas.views.login.facebook.FacebookLoginHelper;

/**
 * Activity to ask user if they want to register with Facebook or Email. Then redirect to other
 * activity
 */

public class EmailSignUpAskForFacebookActivity extends BaseActivity {

    /**
     * Launches the screen with no extras.
     */
    public static void start(BaseActivity baseActivity) {
        Intent intent = new Intent(baseActivity, EmailSignUpAskForFacebookActivity.class);
        baseActivity.startActivity(intent);
    }

    // UI
    private RelativeLayout emailButtonLayout;
    private RelativeLayout facebookButtonLayout;
    private TextView subtitleTextView;

    // Facebook Helper
    private FacebookLoginHelper facebookLoginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_sign_up_ask_for_facebook);

        // Load ads
        getAdsHelper().setUpAds();
        getAdsHelper().loadAds();

        // Get references to views
        facebookButtonLayout = (RelativeLayout) findViewById(R.id.facebook_button_relative_layout);
        emailButtonLayout = (RelativeLayout) findViewById(R.id.email_button_relative_layout);
        subtitleTextView = (TextView) findViewById(R.id.content_email_login_subtitle_text_view);

        // Set subtitle
        Spanned spanned = HtmlUtils.fromHtml(HtmlUtils.prepareHtml(getString(R.string.if_you_do_not_register_with_facebook_you_will_not_get_access_to) +
                ":"));
        subtitleTextView.setText(spanned);

        // Prepare facebook helper
        facebookLoginHelper = new FacebookLoginHelper(this);

        // Set click listeners
        emailButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to register with email
                EmailSignUpGenderActivity.start(getActivity());
                finish();
            }
        });
        facebookButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Log in with Facebook
                facebookLoginHelper.logInWithFacebook();

            }
        });
    }

    /**
     * Each result is first passed to super and then to the Facebook helper. Without this
     * forwarding, the helper would not receive the result of the Facebook login screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookLoginHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
