/*
 * Base activity that shows MoPub ads. Subclasses call addMoPubView to load a banner into the
 * layout's R.id.adview view, and addMoPubInterstitial to load an interstitial that is displayed as
 * soon as it loads. Ad unit IDs are chosen from DeviceUtils checks. Both ad objects are held in
 * fields so onDestroy can release them, and FragmentStateCallback is left to subclasses.
 */
package lorsanix.com.readupandroid.ui.inheritance;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.ui.inheritance.interfaces.FragmentStateCallback;
import lorsanix.com.readupandroid.util.DeviceUtils;

public abstract class BaseActivity extends AppCompatActivity implements FragmentStateCallback, MoPubInterstitial.InterstitialAdListener {

    private static final String BANNER_MOBILE_AD_UNIT_ID = "YOUR_BANNER_MOBILE_AD_UNIT_ID";
    private static final String BANNER_TABLET_AD_UNIT_ID = "YOUR_BANNER_TABLET_AD_UNIT_ID";

    private static final String INTERSTITIAL_MOBILE_AD_UNIT_ID = "YOUR_INTERSTITIAL_MOBILE_AD_UNIT_ID";
    private static final String INTERSTITIAL_TABLET_AD_UNIT_ID = "YOUR_INTERSTITIAL_TABLET_AD_UNIT_ID";

    private MoPubInterstitial mInterstitial;
    private MoPubView mMoPubView;

    @Override
    protected void onDestroy() {
        // Ads are destroyed before super.onDestroy and the fields are cleared, so an ad that was
        // never created is skipped.
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
        if (mMoPubView != null) {
            mMoPubView.destroy();
            mMoPubView = null;
        }
        super.onDestroy();
    }

    /**
     * Uses the tablet unit whenever DeviceUtils.isTablet is true, in any orientation, unlike the
     * banner.
     */
    protected void addMoPubInterstitial() {
        if (DeviceUtils.isTablet(this)) {
            mInterstitial = new MoPubInterstitial(this, INTERSTITIAL_TABLET_AD_UNIT_ID);
        } else {
            mInterstitial = new MoPubInterstitial(this, INTERSTITIAL_MOBILE_AD_UNIT_ID);
        }
        mInterstitial.setInterstitialAdListener(this);
        mInterstitial.load();
    }

    protected void addMoPubView() {
        // Must run after the content view is set; a layout without R.id.adview leaves the banner
        // null and nothing loads.
        mMoPubView = (MoPubView) findViewById(R.id.adview);
        if (mMoPubView != null) {
            mMoPubView.setVisibility(View.VISIBLE);
            // The tablet unit is used only for a tablet in landscape; a tablet in portrait gets
            // the mobile unit.
            if (DeviceUtils.isTablet(this) && DeviceUtils.isLandscape(getResources())) {
                mMoPubView.setAdUnitId(BANNER_TABLET_AD_UNIT_ID);
            } else {
                mMoPubView.setAdUnitId(BANNER_MOBILE_AD_UNIT_ID);
            }
            mMoPubView.loadAd();
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Shows the ad as soon as it loads, so calling addMoPubInterstitial both fetches and
        // displays it.
        mInterstitial.show();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {

    }
}
