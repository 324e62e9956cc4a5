/*
 * Stand-in for Google's User Messaging Platform (a consent service that is not served here),
 * written from this project's calls only. Consent is OBTAINED once TCF purposes
 * (IABTCF_PurposeConsents) are stored in the default shared preferences, else REQUIRED; a shown
 * form is dismissed by the user, whose choice is whatever TCF data is stored by then.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

public final class UserMessagingPlatform {
    private static final String TCF_PURPOSE_CONSENTS = "IABTCF_PurposeConsents";

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new StandInConsentInformation(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
    }

    /** Answers on the main thread, as the real service does. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        // Loading never fails here, and the form closes at once with no error, unlike the real
        // service.
        onMainThread(() -> successListener.onConsentFormLoadSuccess(
                (activity, dismissedListener) -> onMainThread(() -> dismissedListener.onConsentFormDismissed(null))));
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static class StandInConsentInformation implements ConsentInformation {
        private final SharedPreferences mPreferences;
        private boolean mUpdated;

        StandInConsentInformation(SharedPreferences preferences) {
            mPreferences = preferences;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener successListener,
                                             OnConsentInfoUpdateFailureListener failureListener) {
            // This update never fails and ignores the parameters.
            onMainThread(() -> {
                mUpdated = true;
                successListener.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public boolean isConsentFormAvailable() {
            return mUpdated;
        }

        @Override
        public int getConsentStatus() {
            if (!mUpdated) {
                return ConsentStatus.UNKNOWN;
            }
            return mPreferences.contains(TCF_PURPOSE_CONSENTS) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        }
    }
}
