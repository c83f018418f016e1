// Stand-in for Google Mobile Ads' AdListener. The ads SDK cannot run here (no Play services, no
// ad network); callers override these empty callbacks and AdView reports to them.
package com.google.android.gms.ads;

/**
 * Only two callbacks here; the real AdListener also has onAdOpened, onAdClosed, onAdClicked and
 * onAdImpression.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
