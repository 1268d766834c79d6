// Stand-in for the consent SDK's entry point: no consent service here. The consent state lives on
// the device (SharedPreferences); asking for consent while it is required records it as given.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consentInformation = getConsentInformation(activity);
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            // Consent is recorded without showing a form, while the SDK shows one for the user to
            // answer.
            consentInformation.give();
        }
        listener.onConsentFormDismissed(null);
    }
}
