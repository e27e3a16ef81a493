/*
 * Stand-in for com.appbrain.InterstitialListener of the AppBrain SDK, which is not served here.
 */
package com.appbrain;

public interface InterstitialListener {
    void onPresented();
    void onClick();
    void onDismissed(boolean wasClicked);
    void onAdLoaded();
    void onAdFailedToLoad(InterstitialError error);

    enum InterstitialError {
        NO_FILL,
        ERROR
    }
}
