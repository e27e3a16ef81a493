/*
 * Stand-in for com.facebook.ads.AdError of Facebook Audience Network, which is not served here.
 * The stand-in ads report NO_FILL to their listeners.
 */
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError("No fill");

    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
