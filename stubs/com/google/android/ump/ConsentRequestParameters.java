/*
 * Stand-in for Google's User Messaging Platform (a consent service that is not served here),
 * written from this project's calls only. Consent is OBTAINED once TCF purposes
 * (IABTCF_PurposeConsents) are stored in the default shared preferences, else REQUIRED; a shown
 * form is dismissed by the user, whose choice is whatever TCF data is stored by then.
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    /**
     * Never read, so unlike the real service, it changes nothing.
     */
    private final boolean mTagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
        mTagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    public static class Builder {
        private boolean mTagForUnderAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            mTagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(mTagForUnderAgeOfConsent);
        }
    }
}
