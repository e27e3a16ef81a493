/*
 * Asks a new user to pick male or female and passes the choice on to the email sign-up form. Each
 * gender button opens EmailSignUpBasicActivity with the fixed string "male" or "female". This
 * screen stays on the back stack, so back from the form returns here. The custom back arrow layout
 * calls onBackPressed, and the toolbar is only set as the action bar.
 */
package com.welriren.imagenesconfrasestiernas.views.login.email;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;

/**
 * Activity to let the user select their gender
 */

public class EmailSignUpGenderActivity extends BaseActivity {

    /**
     * Launches the screen with no extras.
     */
    public static void start(BaseActivity baseActivity) {
        Intent intent = new Intent(baseActivity, EmailSignUpGenderActivity.class);
        baseActivity.startActivity(intent);
    }

    // UI
    private LinearLayout backArrowLayout;
    private RelativeLayout maleButtonLayout;
    private RelativeLayout femaleButtonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_sign_up_gender);

        backArrowLayout = (LinearLayout) findViewById(R.id.back_arrow_linear_layout);
        maleButtonLayout = (RelativeLayout) findViewById(R.id.male_button_relative_layout);
        femaleButtonLayout = (RelativeLayout) findViewById(R.id.female_button_relative_layout);

        // Load ads
        getAdsHelper().setUpAds();
        getAdsHelper().loadAds();

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, but no up button is turned on here. Back navigation
        // relies on backArrowLayout.
        setSupportActionBar(mToolbar);

        backArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        // These strings are stored as the user's gender by EmailSignUpManager, so changing them
        // changes the values saved on the account.
        maleButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redirect to the next screen for registering with email
                EmailSignUpBasicActivity.start(getActivity(), "male");
            }
        });
        femaleButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redirect to the next screen for registering with email
                EmailSignUpBasicActivity.start(getActivity(), "female");
            }
        });
    }

}
