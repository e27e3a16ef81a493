/*
 * Remembers, per showcase id, whether that showcase has been shown, in a private preferences file
 * under the key "hasShot" plus the id. An id of -1 is invalid: wasShown then returns false and
 * markShown does nothing, so that showcase counts as never shown.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;
import android.content.SharedPreferences;

public class ShowcaseState {

    private static final String SHARED_PREF_KEY = "showcase_internal";
    long showcaseId = -1;
    private final Context context;

    public ShowcaseState(Context context, long showcaseId) {
        this.context = context;
        this.showcaseId = showcaseId;
    }

    public boolean wasShown() {
        if (!isValid())
            return false;

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        return pref.getBoolean("hasShot" + showcaseId, false);
    }

    boolean isValid() {
        return showcaseId != -1;
    }

    public void markShown() {
        if (!isValid())
            return;

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        // apply writes in the background, but a wasShown call right after already sees true.
        pref.edit().putBoolean("hasShot" + showcaseId, true).apply();
    }

}
