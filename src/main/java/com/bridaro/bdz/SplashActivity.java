/*
 * Asks the User Messaging Platform for the current consent status, shows the consent form only
 * when that status requires it, and then moves on to SearchFullActivity. The success path ends in
 * openSearch once the form is dismissed or skipped, and so does the failure path. The user
 * therefore always reaches the search screen, even when the consent information cannot be fetched.
 */
package com.bridaro.bdz;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Start screen. It gathers ad consent, then opens SearchFullActivity and finishes. The consent
 * reset on the search screen restarts here, so consent is asked again.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The consent form shows only while consent is still required; either way the app goes
        // on to the search screen.
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, new ConsentRequestParameters.Builder().build(),
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(SplashActivity.this,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError) {
                                        // formError is ignored, so a form that failed to load or
                                        // show still leads on to the search screen.
                                        openSearch();
                                    }
                                });
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        openSearch();
                    }
                });
    }

    private void openSearch() {
        Intent intent = new Intent(getApplicationContext(), SearchFullActivity.class);
        startActivity(intent);
        // finish() takes the splash off the back stack, so Back from the search screen does not
        // return here.
        finish();
    }
}
