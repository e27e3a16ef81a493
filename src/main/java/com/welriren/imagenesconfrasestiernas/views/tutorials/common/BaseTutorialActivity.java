/*
 * Reports each tutorial screen to the app's screen tracking on every resume, under the class's
 * simple name with "Activity" removed. Any failure is swallowed, so tracking cannot stop the
 * screen from resuming.
 */
package com.welriren.imagenesconfrasestiernas.views.tutorials.common;

import com.github.paolorotolo.appintro.AppIntro;
import com.welriren.imagenesconfrasestiernas.base.Application;

public class BaseTutorialActivity extends AppIntro
{
    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            // For example, a subclass named WelcomeTutorialActivity is tracked as
            // "WelcomeTutorial"; replace removes every occurrence of the word.
            String screenName = getClass().getSimpleName().replace("Activity", "");

            Application.getInstance().trackScreen(screenName);
        }
        catch(Exception e)
        {
            // Screen tracking is best effort
        }
    }
}
