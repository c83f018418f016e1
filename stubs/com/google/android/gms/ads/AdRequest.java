// Stand-in for Google Mobile Ads' AdRequest. The ads SDK cannot run here (no Play services, no
// ad network), so a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    /**
     * The real Builder also takes keywords, a content URL and extras; this one only builds.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
