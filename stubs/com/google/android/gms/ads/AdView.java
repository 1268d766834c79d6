// Stand-in for the ads SDK's banner view: there is no ad network here. It is a plain grey view that
// can sit in a layout; loadAd reports a loaded ad to the listener set on it, posted to the main
// thread, so a listener set right after loadAd still hears it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This always reports onAdLoaded, while the SDK fetches an ad over the network and
                // can fail.
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }
}
