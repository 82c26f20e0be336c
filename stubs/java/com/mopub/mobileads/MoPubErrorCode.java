/*
 * Stand-in for com.mopub.mobileads.MoPubErrorCode of the MoPub ads SDK, which can't be had. The
 * stand-in ads never load, and report NO_FILL.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL("No ads found.");

    private final String mMessage;

    MoPubErrorCode(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
