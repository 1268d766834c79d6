// Stand-in for the ads SDK's full-screen ad: there is no ad network here. load reports a loaded ad,
// posted to the main thread; show shows nothing.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    /**
     * This shows nothing, unlike the SDK, which displays the loaded ad full screen.
     */
    public void show(Activity activity) {
    }
}
