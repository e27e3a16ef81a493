/*
 * Builds the full-screen login screen: a title in a custom font with its longer words enlarged, a
 * button that starts the Facebook login, a button that opens a bottom sheet of email options, and
 * a policies line with tappable links. Facebook login is run by a FacebookLoginHelper, which also
 * needs this activity's onActivityResult to reach it. The bottom sheet lists two LoginOption
 * entries through a LoginOptionsAdapter. The chosen entry's id picks between the email sign-up
 * screen and the email sign-in screen.
 */
package com.welriren.imagenesconfrasestiernas.views.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.HtmlUtils;
import com.welriren.imagenesconfrasestiernas.libs.SpannableBuilder;
import com.welriren.imagenesconfrasestiernas.views.login.email.EmailSignInActivity;
import com.welriren.imagenesconfrasestiernas.views.login.email.EmailSignUpAskForFacebookActivity;
import com.welriren.imagenesconfrasestiernas.views.login.facebook.FacebookLoginHelper;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity {

    /**
     * Opens the login screen from any BaseActivity; no extras are passed.
     */
    public static void start(BaseActivity baseActivity) {
        Intent intent = new Intent(baseActivity, LoginActivity.class);
        baseActivity.startActivity(intent);
    }

    private TextView titleView;
    private RelativeLayout facebookButton;
    private RelativeLayout otherOptionsButton;
    private TextView policiesView;

    private BottomSheetDialog optionsSheet;

    private FacebookLoginHelper facebookLoginHelper;
    private PopupMenu otherOptionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and the fullscreen flag are applied before setContentView, because
        // Android rejects window features requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        getAdsHelper().hideAds();

        getAdsHelper().hideToolbar();

        titleView = (TextView) findViewById(R.id.title_text_view);
        facebookButton = (RelativeLayout) findViewById(R.id.continue_with_facebook_button_relative_layout);
        otherOptionsButton = (RelativeLayout) findViewById(R.id.other_options_button_relative_layout);
        policiesView = (TextView) findViewById(R.id.content_login_policies_message_text_view);

        /*
         * MAKE EVERY WORD OF THE TITLE LONGER THAN THREE LETTERS BIGGER.
         */
        String appName = getString(R.string.app_name);
        SpannableBuilder spannableBuilder = new SpannableBuilder();
        // The name is split on single spaces and rebuilt word by word, and each word after the
        // first gets back the space it lost. Words of three letters or fewer keep the normal size,
        // and longer ones get a 1.4x size span. For "Las flores bonitas" the result is "Las" at
        // normal size, then " flores" and " bonitas" enlarged, with the leading space inside each
        // span.
        String[] labelParts = appName.split(" ");
        for (int i = 0; i < labelParts.length; i++) {
            String label;
            if (i == 0) {
                label = labelParts[i];
            } else {
                label = " " + labelParts[i];
            }
            if (labelParts[i].length() <= 3) {
                spannableBuilder.append(label);
            } else {
                spannableBuilder.appendSpan(label, new RelativeSizeSpan(1.4f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        titleView.setText(spannableBuilder);

        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/CaviarDreams.ttf");
        titleView.setTypeface(type);

        // The listener reads facebookLoginHelper only when clicked, and the helper is assigned a
        // few lines below, before any click can happen.
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLoginHelper.logInWithFacebook();
            }
        });

        facebookLoginHelper = new FacebookLoginHelper(this);

        otherOptionsMenu = new PopupMenu(this, otherOptionsButton);
        otherOptionsMenu.inflate(R.menu.menu_login_other_options);

        optionsSheet = new BottomSheetDialog(getActivity());

        // Ids 1 and 2 are what the selection listener below switches on, so a new option needs a
        // matching branch there.
        List<LoginOption> loginOptions = new ArrayList<>();
        loginOptions.add(new LoginOption(1, R.drawable.ic_add_white_18dp, getString(R.string.create_an_account),
                ContextCompat.getColor(this, R.color.colorLoginOtherOptionsCreateAccount)));
        loginOptions.add(new LoginOption(2, R.drawable.ic_email_white_18dp, getString(R.string.sign_in),
                ContextCompat.getColor(this, R.color.colorLoginOtherOptionsSignIn)));

        View contentView = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        optionsSheet.setContentView(contentView);

        recyclerView.setAdapter(new LoginOptionsAdapter(loginOptions, new LoginOptionsAdapter.OptionClickListener() {
            @Override
            public void onOptionSelected(LoginOption option) {
                // The sheet is closed before the next screen starts; an id other than 1 or 2 only
                // closes it.
                if (optionsSheet != null) {
                    optionsSheet.dismiss();
                }
                if (option.getId() == 1) {
                    EmailSignUpAskForFacebookActivity.start(getActivity());
                } else if (option.getId() == 2) {
                    EmailSignInActivity.start(getActivity());
                }
            }
        }));

        otherOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsSheet.show();
            }
        });

        /*
         * FORMAT PRIVACY AND POLICIES SUB TITLE.
         */
        String str = getString(R.string.when_creating_an_account_you_accept_our_terms_of_service_and_privacy_policies);
        // The string resource marks the links with {privacy}…{/privacy} and {terms}…{/terms}.
        // These placeholders are turned into anchor tags and rendered as HTML, and
        // LinkMovementMethod makes the links respond to taps.
        str = str.replace("{privacy}", "<a href=\"http://legal.example/policies\">");
        str = str.replace("{/privacy}", "</a>");
        str = str.replace("{terms}", "<a href=\"http://legal.example/terms\">");
        str = str.replace("{/terms}", "</a>");

        policiesView.setText(HtmlUtils.fromHtml(str));
        policiesView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result of the Facebook login screen to the helper so the pending login can
        // complete.
        facebookLoginHelper.handleActivityResult(requestCode, resultCode, data);
    }

}
