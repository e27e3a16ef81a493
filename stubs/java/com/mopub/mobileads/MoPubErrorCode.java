/*
 * Stand-in for com.mopub.mobileads.MoPubErrorCode of the MoPub SDK, which is not served here.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
