// Stand-in for Google's User Messaging Platform (a consent service, not rebuilt here). The
// consent form and the privacy options form answer at once: the user's choices are the IABTCF
// strings already in the default shared preferences, and the consent is then obtained.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

    private static final ConsentInformation consentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if(ConsentInformation.consentStatus != ConsentInformation.ConsentStatus.REQUIRED) {
            listener.onConsentFormDismissed(null);
        } else {
            showForm(listener);
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        showForm(listener);
    }

    private static void showForm(ConsentForm.OnConsentFormDismissedListener listener) {
        if(ConsentInformation.offline) {
            listener.onConsentFormDismissed(new FormError());
            return;
        }
        ConsentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
        listener.onConsentFormDismissed(null);
    }
}
