package com.privotec.ttplugins.ttprivacysettings.consent;

/**
 * The host's side of the privacy forms.
 */
public interface TTPPrivacySettingsDelegate {
    /** The consent form that the host still has to show, or NONE. */
    void onRemoteConsentModeReady(ConsentFormType consentFormType);

    /**
     * Called when the privacy settings popup has closed.
     */
    void onPrivacySettingsPopUpClosed();
}
