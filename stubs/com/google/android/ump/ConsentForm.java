/*
 * Stand-in for Google's User Messaging Platform (a consent service that is not served here),
 * written from this project's calls only. Consent is OBTAINED once TCF purposes
 * (IABTCF_PurposeConsents) are stored in the default shared preferences, else REQUIRED; a shown
 * form is dismissed by the user, whose choice is whatever TCF data is stored by then.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    void show(Activity activity, OnConsentFormDismissedListener dismissedListener);
}
