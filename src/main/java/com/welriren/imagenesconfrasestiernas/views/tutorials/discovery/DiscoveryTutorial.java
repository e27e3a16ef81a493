/*
 * Runs a three-slide introduction on the AppIntro library, opened only while a stored preference
 * says it has not been seen yet. Leaving through skip or done sets that preference, records an
 * analytics event naming the button and closes the screen. Screen tracking comes from the base
 * class on each resume.
 */
package com.welriren.imagenesconfrasestiernas.views.tutorials.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.PreferencesHelper;
import com.welriren.imagenesconfrasestiernas.views.tutorials.common.BaseTutorialActivity;
import com.welriren.imagenesconfrasestiernas.views.tutorials.common.TutorialFragment;

public class DiscoveryTutorial extends BaseTutorialActivity
{
    public static void start(BaseActivity callerActivity)
    {
        // Once either handler has marked the tutorial as shown, later calls do nothing, so callers
        // can invoke this on every visit.
        boolean shouldShowTutorial = !PreferencesHelper.isTutorialDiscoveryShown();

        if(shouldShowTutorial)
        {
            Intent intent = new Intent(callerActivity, DiscoveryTutorial.class);

            callerActivity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Skip is hidden, so the preference is normally set through onDonePressed on the last
        // slide.
        showSkipButton(false);

        // Slides appear in the order they are added below; the application context resolves their
        // strings.
        TutorialFragment first = TutorialFragment.newInstance(getApplicationContext(), R.string.meet_new_people, R.string.tap_on_any_user_photo_to_see_their_profile, R.drawable.tutorial_discovery);
        TutorialFragment second = TutorialFragment.newInstance(getApplicationContext(), R.string.chat_with_other_users, R.string.you_can_start_a_conversation_pressing_this_button, R.drawable.tutorial_profile_a);
        TutorialFragment third = TutorialFragment.newInstance(getApplicationContext(), R.string.follow_this_user, R.string.press_here_to_keep_up_to_date_this_users_activity, R.drawable.tutorial_profile_b);

        addSlide(first);
        addSlide(second);
        addSlide(third);
    }

    @Override
    public void onSkipPressed(Fragment fragment)
    {
        super.onSkipPressed(fragment);

        // Marked before finishing, so the next start call will not reopen the tutorial.
        PreferencesHelper.markTutorialDiscoveryShown();

        Application.getInstance().trackEvent("TutorialDiscovery", "Skip");

        finish();
    }

    @Override
    public void onDonePressed(Fragment fragment)
    {
        super.onDonePressed(fragment);

        PreferencesHelper.markTutorialDiscoveryShown();

        // The second argument tells skip and done apart in the analytics data.
        Application.getInstance().trackEvent("TutorialDiscovery", "Done");

        finish();
    }
}
