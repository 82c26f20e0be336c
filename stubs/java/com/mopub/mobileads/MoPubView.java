/*
 * Stand-in for com.mopub.mobileads.MoPubView of the MoPub ads SDK, which can't be had: the banner
 * view (R.id.adview in MainActivity's layout). It loads no ad, so it stays an empty view; the app
 * sets no banner listener, so there is no one to tell of the missing ad. No network is used.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    private static final String TAG = "MoPubView";

    private String mAdUnitId;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd() {
        Log.i(TAG, "No banner for ad unit " + mAdUnitId + ": " + MoPubErrorCode.NO_FILL);
    }

    public void destroy() {
        removeAllViews();
    }
}
