// Stand-in for the consent SDK's ConsentInformation: the consent state kept on the device in
// SharedPreferences; reset() clears it, so consent is required again.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        // This succeeds at once and ignores its arguments, while the SDK asks its server, calls
        // back later and can report failure.
        successListener.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return prefs.getBoolean("given", false) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public boolean canRequestAds() {
        return getConsentStatus() == ConsentStatus.OBTAINED;
    }

    public void reset() {
        prefs.edit().clear().apply();
    }

    void give() {
        prefs.edit().putBoolean("given", true).apply();
    }

    public static class ConsentStatus {
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
