// Stand-in for Google Mobile Ads' MobileAds entry point. The ads SDK cannot run here (it needs
// Play services and the ad network, neither of which is served), so this only records the
// request configuration; initialisation does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    /**
     * Only stored: there is no getRequestConfiguration here, unlike the real MobileAds.
     */
    private static RequestConfiguration requestConfiguration;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        // nothing to initialise: no ad network is served here
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
