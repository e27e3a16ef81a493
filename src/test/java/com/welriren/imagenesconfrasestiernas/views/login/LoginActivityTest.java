/*
 * Robolectric tests of the log-in flows. Covered: e-mail sign-up with its field checks, sign-up
 * with an e-mail that already has an account, e-mail sign-in, a Facebook log-in completed with a
 * hand-built token, and the colours of the other-options sheet. Each test starts from a fresh
 * LoginActivity built in openLogin. Users are checked in the backend with Backend.find, and
 * screens are followed through started: it waits for the next started intent with assertOpens,
 * then builds that activity from the same intent. Since started intents are read in order, every
 * start must be read before the next one is checked.
 */
package com.welriren.imagenesconfrasestiernas.views.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.login.email.EmailSignInActivity;
import com.welriren.imagenesconfrasestiernas.views.login.email.EmailSignUpAskForFacebookActivity;
import com.welriren.imagenesconfrasestiernas.views.login.email.EmailSignUpBasicActivity;
import com.welriren.imagenesconfrasestiernas.views.login.email.EmailSignUpGenderActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedActivity;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Built anew before every test by openLogin, after the device id and language are in place.
     */
    private LoginActivity login;

    @Before
    public void openLogin() throws Exception {
        // A device has an id, which the installation records.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The profile gets the language of the device's locale ("en" here).
        if (Backend.find("Language", new JSONObject().put("code", "en")).length() == 0) {
            // Created only when missing; the backend keeps rows between tests, and a second "en"
            // row would make the language lookup ambiguous.
            Backend.create("Language", new JSONObject().put("code", "en").put("name", "English"));
        }
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void emailSignUpCreatesTheUserWithItsProfileAndOpensTheNewsFeed() throws Exception {
        EmailSignUpBasicActivity form = openSignUpForm();
        // nanoTime makes the e-mail unique on each run, since users stay in the backend.
        String email = "ana" + System.nanoTime() + "@example.com";
        type(form, R.id.email_edit_text, email);
        type(form, R.id.name_edit_text, "Ana María");
        type(form, R.id.password_edit_text, "secreto");
        // Accepts the picker's default, a birthday exactly 13 years ago, which is also the latest
        // date allowed.
        pickBirthday(form);
        form.findViewById(R.id.create_account_relative_layout).performClick();

        assertOpens(NewsFeedActivity.class);
        JSONObject user = Backend.find("_User", new JSONObject().put("email", email)).getJSONObject(0);
        assertEquals(user.getString("objectId"), AppUser.getCurrent().getObjectId());
        assertEquals("Ana María", user.getString("displayName"));
        // female comes from the gender screen tap made in openSignUpForm.
        assertEquals("female", user.getString("gender"));
        // With a birthday of exactly 13 years ago today, the stored minimum of the age range is
        // 13.
        assertEquals(13, user.getInt("ageRangeMin"));
        // The user's language is a pointer, so it is resolved by objectId to check its code.
        JSONObject language = Backend.find("Language", new JSONObject().put("objectId",
                user.getJSONObject("language").getString("objectId"))).getJSONObject(0);
        assertEquals("en", language.getString("code"));
        JSONObject settings = Backend.find("UserSettings", new JSONObject().put("objectId",
                user.getJSONObject("settings").getString("objectId"))).getJSONObject(0);
        // The settings row must point back to the same user.
        assertEquals(user.getString("objectId"), settings.getJSONObject("user").getString("objectId"));
    }

    @Test
    public void signUpWithAnUnderAgeEmptyOrMalformedFieldShowsTheErrorAndCreatesNothing() throws Exception {
        EmailSignUpBasicActivity form = openSignUpForm();
        String required = form.getString(R.string.required_field);
        String email = "luis" + System.nanoTime() + "@example.com";

        // An address without "@" is rejected with the same required-field message as an empty
        // field.
        type(form, R.id.email_edit_text, "luis.example.com");
        type(form, R.id.name_edit_text, "Luis");
        type(form, R.id.password_edit_text, "secreto");
        form.findViewById(R.id.create_account_relative_layout).performClick();
        // No birthday has been picked yet, but the first error checked is the e-mail's.
        assertEquals(required, errorShown(form, R.id.email_text_input_layout));

        // Typing shows a name's error at once.
        type(form, R.id.email_edit_text, email);
        // Retyping a valid address clears its error without another tap on create.
        assertNull(errorShown(form, R.id.email_text_input_layout));
        // Two letters are rejected and four accepted; the error shows while typing, before any
        // tap.
        type(form, R.id.name_edit_text, "Lu");
        assertEquals(required, errorShown(form, R.id.name_text_input_layout));
        type(form, R.id.name_edit_text, "Luis");

        type(form, R.id.password_edit_text, "");
        assertEquals(required, errorShown(form, R.id.password_text_input_layout));

        type(form, R.id.password_edit_text, "secreto");
        form.findViewById(R.id.create_account_relative_layout).performClick();
        // With the other fields valid, the tap now stops at the missing birthday.
        assertEquals(required, errorShown(form, R.id.birthday_text_input_layout));

        // The code's minimum age is the picker's bound: no day later than 13 years ago can be
        // picked, so an under-age birthday never reaches the sign-up.
        DatePickerDialog picker = pickBirthday(form);
        // LocalDate() is today in the default zone; the picker's max date, in milliseconds, is
        // turned into a day to compare.
        LocalDate latest = new LocalDate().minusYears(13);
        assertEquals(latest, new LocalDate(picker.getDatePicker().getMaxDate()));
        // Accepting the default writes that bound into the field as day/month/year.
        assertEquals(latest.toString("dd/MM/yyyy"), ((TextView) form.findViewById(R.id.birthday_edit_text)).getText().toString());

        // None of the taps created the user or opened another screen.
        assertEquals(0, Backend.find("_User", new JSONObject().put("email", email)).length());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signUpWithAnEmailThatHasAnAccountSaysSoAndCreatesNoSecondUser() throws Exception {
        String email = "rosa" + System.nanoTime() + "@example.com";
        // Creates the account straight through the REST users endpoint, without the app.
        Backend.request("POST", "/users", new JSONObject().put("username", email).put("email", email)
                .put("password", "secreto"));
        EmailSignUpBasicActivity form = openSignUpForm();
        type(form, R.id.email_edit_text, email);
        type(form, R.id.name_edit_text, "Rosa");
        type(form, R.id.password_edit_text, "otra");
        pickBirthday(form);
        form.findViewById(R.id.create_account_relative_layout).performClick();

        final String taken = form.getString(R.string.user_already_exists);
        // Where the message appears is not fixed, so the whole window's view tree is searched for
        // exact text.
        Backend.idleUntil(() -> shows(form.getWindow().getDecorView(), taken));
        // Still one row for this address, and nobody is logged in.
        assertEquals(1, Backend.find("_User", new JSONObject().put("email", email)).length());
        assertNull(AppUser.getCurrent());
    }

    @Test
    public void emailSignInOpensTheNewsFeedAndAWrongPasswordSaysSoAndLogsNobodyIn() throws Exception {
        String email = "eva" + System.nanoTime() + "@example.com";
        Backend.request("POST", "/users", new JSONObject().put("username", email).put("email", email)
                .put("password", "secreto"));
        // Position 1 of the other-options list opens e-mail sign-in; position 0 opens account
        // creation.
        EmailSignInActivity signIn = chooseOption(1, EmailSignInActivity.class);

        type(signIn, R.id.email_edit_text, email);
        type(signIn, R.id.password_edit_text, "otra");
        signIn.findViewById(R.id.sign_in_button_relative_layout).performClick();
        final View button = signIn.findViewById(R.id.sign_in_button_relative_layout);
        // Waits for the button to accept taps again before looking for the failure message.
        Backend.idleUntil(() -> button.isClickable());
        final String error = signIn.getString(R.string.login_no_success);
        Backend.idleUntil(() -> shows(signIn.getWindow().getDecorView(), error));
        assertNull(AppUser.getCurrent());

        type(signIn, R.id.password_edit_text, "secreto");
        signIn.findViewById(R.id.sign_in_button_relative_layout).performClick();
        assertOpens(NewsFeedActivity.class);
        assertEquals(email, AppUser.getCurrent().getEmail());
    }

    @Test
    public void facebookLogInWithATokenCreatesTheUserWithItsProfileAndOpensTheNewsFeed() throws Exception {
        // The Facebook button starts FacebookActivity for a result; the intent carries the SDK's
        // log-in request.
        login.findViewById(R.id.continue_with_facebook_button_relative_layout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // The same start also sits in the plain started-intent queue; it is removed so that
        // assertOpens later sees the news-feed start.
        shadowOf(login).getNextStartedActivity();

        // What Facebook's log-in screen hands back: a token for the permissions asked.
        String facebookId = "fb" + System.nanoTime();
        Date now = new Date();
        // The token expires 3,600,000 ms, one hour, after now and lists the permissions the log-in
        // asks for.
        AccessToken token = new AccessToken("token-" + facebookId, login.getString(R.string.facebook_app_id),
                facebookId, Arrays.asList("public_profile", "email", "user_birthday"), null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(now.getTime() + 3600_000L), now, now);
        // The result must answer the request that was sent, so the request parcel is read back
        // from the started intent.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // LoginClient.Result.createTokenResult is not public, so it is reached by reflection; it
        // is static, hence invoke(null, ...).
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        // Delivers the result as Facebook's screen would, with RESULT_OK and the result parcel.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, data);

        assertOpens(NewsFeedActivity.class);
        // The log-in screen closes itself after opening the feed.
        assertTrue(login.isFinishing());
        JSONObject user = Backend.find("_User", new JSONObject().put("objectId", AppUser.getCurrent().getObjectId())).getJSONObject(0);
        assertEquals(facebookId, user.getJSONObject("authData").getJSONObject("facebook").getString("id"));
        // A Facebook user gets a language and settings just as an e-mail sign-up does.
        assertFalse(user.isNull("language"));
        assertFalse(user.isNull("settings"));
    }

    @Test
    public void eachOtherLogInOptionShowsItsOwnColor() {
        RecyclerView options = otherOptions();
        // Resource colours and the drawable's colour are both ARGB ints, so they compare directly.
        assertEquals(login.getResources().getColor(R.color.colorLoginOtherOptionsCreateAccount), iconColor(options, 0));
        assertEquals(login.getResources().getColor(R.color.colorLoginOtherOptionsSignIn), iconColor(options, 1));
    }

    private static int iconColor(RecyclerView options, int position) {
        // The icon's background must be a GradientDrawable; its colour is read as the default of
        // its ColorStateList.
        View background = options.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_view_background);
        return ((GradientDrawable) background.getBackground()).getColor().getDefaultColor();
    }

    /** LoginActivity → other options → create an account → e-mail → female → the form. */
    private EmailSignUpBasicActivity openSignUpForm() {
        EmailSignUpAskForFacebookActivity ask = chooseOption(0, EmailSignUpAskForFacebookActivity.class);
        ask.findViewById(R.id.email_button_relative_layout).performClick();
        EmailSignUpGenderActivity gender = started(EmailSignUpGenderActivity.class);
        gender.findViewById(R.id.female_button_relative_layout).performClick();
        return started(EmailSignUpBasicActivity.class);
    }

    /**
     * Taps the option at the adapter position and returns the screen it starts.
     */
    private <T extends Activity> T chooseOption(int position, Class<T> screen) {
        otherOptions().findViewHolderForAdapterPosition(position).itemView.performClick();
        return started(screen);
    }

    /** The list of the other options' sheet, opened from the log-in screen. */
    private RecyclerView otherOptions() {
        login.findViewById(R.id.other_options_button_relative_layout).performClick();
        // Runs pending main-thread work so the sheet's dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView options = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // A manual measure and layout on a 1000 by 1000 area makes the RecyclerView create its
        // view holders; without it, findViewHolderForAdapterPosition gives null.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 1000);
        return options;
    }

    private static <T extends Activity> T started(Class<T> screen) {
        Intent intent = assertOpens(screen);
        // Built from the very intent that was started, so the screen gets any extras passed along.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent assertOpens(Class<? extends Activity> screen) {
        final Intent[] intent = new Intent[1];
        // A one-slot array lets the lambda keep the intent; the first start found is checked, so
        // an earlier unread start fails the assertion.
        Backend.idleUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the birthday and accepts the picker's date (its default, 13 years ago). */
    private static DatePickerDialog pickBirthday(Activity activity) {
        activity.findViewById(R.id.birthday_edit_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The positive button accepts the picker's shown date.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued work so the chosen date reaches the birthday field before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** The error a field shows, or null when its error line is hidden. */
    private static String errorShown(Activity activity, int layoutId) {
        TextInputLayout layout = (TextInputLayout) activity.findViewById(layoutId);
        // An error text whose second child view is not visible counts as not shown.
        if (layout.getError() == null || layout.getChildAt(1).getVisibility() != View.VISIBLE) {
            return null;
        }
        return layout.getError().toString();
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
