/*
 * Builds the privacy service from the privacySettings configuration. It creates the audience, the
 * stored consent state with its jurisdiction, the GDPR explicit-consent form, and one consent
 * provider, either UMP or the plug-in's own. The constructor wires the provider to analytics, the
 * popup notifier, both jurisdictions and the life-cycle manager, then runs consent management and
 * feeds it the stored consent. UMP is handed this object as its callback, and
 * consentProviderIsReady feeds the stored consent again. setAge reruns consent management and then
 * tells the age listeners.
 */
package com.privotec.ttplugins.ttprivacysettings;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.TTPIageSetListener;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionCCPA;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;
import com.privotec.ttplugins.ttprivacysettings.providers.ConsentProviderCallback;
import com.privotec.ttplugins.ttprivacysettings.providers.ConsentProviderTTP;
import com.privotec.ttplugins.ttprivacysettings.providers.ConsentProviderUMP;
import com.privotec.ttplugins.ttprivacysettings.providers.ITTPConsentProvider;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The privacy settings service: the audience, the user's consent and the consent provider that
 * its configuration names ("UMP", else the plug-in's own forms).
 */
public class TTPPrivacySettingsImpl implements PrivacySettings, ConsentProviderCallback {
    private static final String TAG = TTPPrivacySettingsImpl.class.getSimpleName();
    private static final String CONFIG_NAME = "privacySettings";
    private final TTPAudience mAudience;
    private final TTPCachedListenableConsentState mConsentState;
    private final TTPGDPRExplicitConsentWebViewForm mExplicitConsentForm;
    private final ITTPConsentProvider mConsentProvider;
    /**
     * Kept in registration order; setAge notifies listeners in that order, and a listener added
     * twice hears twice.
     */
    private final List<TTPIageSetListener> mAgeSetListeners = new ArrayList<>();

    public TTPPrivacySettingsImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig) {
        TTPAppInfo appInfo = (TTPAppInfo) serviceMap.getService(TTPAppInfo.class);
        JSONObject config = ((TTPConfiguration) serviceMap.getService(TTPConfiguration.class)).getConfiguration(CONFIG_NAME);
        // A missing store defaults to "google"; the value goes to both the form and the provider.
        String store = config.optString("store", "google");
        mAudience = new TTPAudience(config.optString("audience"));
        // An absent jurisdiction means NONE; a value that isn't exactly a constant name, for
        // example "gdpr", makes valueOf throw and the constructor fail.
        mConsentState = new TTPCachedListenableConsentState((TTPLocalStorage) serviceMap.getService(TTPLocalStorage.class),
                JurisdictionType.valueOf(config.optString("jurisdiction", JurisdictionType.NONE.name())));
        // The host may hand in no popup notifier.
        PopupNotifier popupNotifier = (PopupNotifier) serviceMap.getService(PopupNotifier.class);
        TTPConsentJurisdictionGDPR consentJurisdictionGDPR = new TTPConsentJurisdictionGDPR(mConsentState);
        mExplicitConsentForm = new TTPGDPRExplicitConsentWebViewForm(mConsentState, consentJurisdictionGDPR, store, popupNotifier);
        // Only the exact string "UMP" selects the UMP provider. Anything else, including no value,
        // selects the plug-in's own provider, with usePSDKGDPRPopups false when it is absent.
        if ("UMP".equals(config.optString("consentProvider"))) {
            mConsentProvider = new ConsentProviderUMP(appInfo, mConsentState, store, this);
        } else {
            mConsentProvider = new ConsentProviderTTP(appInfo, mConsentState, store, config.optBoolean("usePSDKGDPRPopups"));
        }
        Log.d(TAG, "init: audience=" + mAudience.getAudienceMode() + " provider=" + mConsentProvider.getClass().getSimpleName());
        // If the map holds no analytics service, null is passed on.
        mConsentProvider.setAdditionalServices((Analytics) serviceMap.getService(Analytics.class), mAudience);
        mConsentProvider.setPopupNotifier(popupNotifier);
        mConsentProvider.setJurisdictionProviders(consentJurisdictionGDPR, new TTPConsentJurisdictionCCPA(mConsentState));
        // The provider closes an open privacy form on the back key.
        ((TTPAppLifeCycleMgr) serviceMap.getService(TTPAppLifeCycleMgr.class)).register((AppLifeCycleOptionalListener) mConsentProvider);
        // Runs only after every setter above, so consent management already has analytics, the
        // notifier and both jurisdictions.
        mConsentProvider.manageConsent();
        // Feeds the stored consent right away, so the provider starts from the last known answer.
        handleServerResponse();
    }

    /** No consent server is reachable: the stored consent and jurisdiction stand for its answer. */
    private void handleServerResponse() {
        mConsentProvider.handleServerResponse(mConsentState, mConsentState.getConsentType(), mConsentState.getJurisdictionType());
    }

    @Override
    public void consentProviderIsReady() {
        Log.d(TAG, "consentProviderIsReady");
        // Feeds the stored consent again now that the provider can act on it.
        handleServerResponse();
    }

    @Override
    public AudienceMode getAudienceMode() {
        return mAudience.getAudienceMode();
    }

    @Override
    public void addListener(TTPIageSetListener listener) {
        mAgeSetListeners.add(listener);
    }

    /** The host sets the user's age; it counts only for a mixed audience. */
    public void setAge(int age) {
        // Returns early when the audience rejects the age, leaving consent and the listeners
        // untouched.
        if (!mAudience.setAge(age)) {
            return;
        }
        // Consent is managed again before the listeners hear, so they see the consent that the new
        // age brings.
        mConsentProvider.manageConsent();
        for (TTPIageSetListener listener : mAgeSetListeners) {
            listener.ageWasSetInMixedMode();
        }
    }

    public void showPrivacySettings(@Nullable String url, @Nullable TTPPrivacySettingsDelegate delegate) {
        // A null url or delegate is passed to the provider unchanged.
        mConsentProvider.showPrivacySettings(url, delegate);
    }

    /** Shows, or has the host show, the consent form that a GDPR user without consent needs. */
    public void showConsentForm(@Nullable TTPPrivacySettingsDelegate delegate) {
        // The explicit-consent form is requested only when it reports that it is needed; otherwise
        // the provider gets NONE along with the form.
        ConsentFormType consentFormType = mExplicitConsentForm.isNeeded() ? ConsentFormType.GDPR_EXPLICIT_CONSENT : ConsentFormType.NONE;
        mConsentProvider.showConsentForm(delegate, consentFormType, mExplicitConsentForm);
    }
}
