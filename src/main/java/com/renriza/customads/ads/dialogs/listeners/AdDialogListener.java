package com.renriza.customads.ads.dialogs.listeners;

import com.renriza.customads.CustomAdError;

/**
 * Events of AdConfig.showProceedDialog. onDismissed comes once the dialog closes, by its button or
 * otherwise; onError when no ad could be loaded, in which case no dialog is shown.
 */
public interface AdDialogListener {
    void onLoaded();
    void onShown();
    /**
     * On a tap, onClicked then onOpened come together while the dialog stays open.
     */
    void onClicked();
    void onOpened();
    void onDismissed();
    void onError(CustomAdError error);
}
