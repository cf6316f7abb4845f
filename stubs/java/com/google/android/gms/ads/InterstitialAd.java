// Stand-in for the Google Mobile Ads SDK's interstitial: showing it counts the showing and
// closes it at once (its listener hears onAdClosed on the main thread).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    // How many interstitials were shown in this process (tests read and reset it).
    public static int shownCount;

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * This shows even with no ad loaded, unlike the SDK.
     */
    public void show() {
        shownCount++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdClosed();
            }
        });
    }
}
