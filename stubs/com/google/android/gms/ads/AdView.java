// Stand-in for Google Mobile Ads' banner AdView. The ads SDK cannot run here (no Play services,
// no ad network), so this is an empty FrameLayout whose loadAd never loads an ad: it reports
// onAdFailedToLoad (code 3, no fill) on the main looper so the app's own fallback runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** Loads nothing; the listener set when the failure is delivered gets onAdFailedToLoad. */
    public void loadAd(AdRequest request) {
        // No ad size or ad unit id is needed here; the real AdView throws IllegalStateException at
        // loadAd when either is unset.
        destroyed = false;
        mainHandler.post(() -> {
            AdListener listener = adListener;
            if (!destroyed && listener != null) {
                listener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
