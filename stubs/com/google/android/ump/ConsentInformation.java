/*
 * Stand-in for Google's User Messaging Platform (a consent service that is not served here),
 * written from this project's calls only. Consent is OBTAINED once TCF purposes
 * (IABTCF_PurposeConsents) are stored in the default shared preferences, else REQUIRED; a shown
 * form is dismissed by the user, whose choice is whatever TCF data is stored by then.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
    final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener successListener,
                                  OnConsentInfoUpdateFailureListener failureListener);

    boolean isConsentFormAvailable();

    int getConsentStatus();
}
