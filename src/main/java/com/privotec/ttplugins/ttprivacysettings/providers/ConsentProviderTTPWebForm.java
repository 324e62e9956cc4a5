/*
 * Holds the state and behaviour that both consent providers share. At construction it resolves the
 * bundled privacy form asset to a local URL, or to null when the asset is missing.
 * showPrivacyFormWebView picks a remote or local URL, opens a single TTPFormWebView, and clears
 * its displayed flag when the view's close delegate fires; onBackPressed closes that view.
 * Analytics, audience, the popup notifier and the jurisdiction providers are injected by setters
 * after construction. The jurisdiction providers must be set before the web form is shown, because
 * showPrivacyFormWebView calls them.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionCCPA;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

import javax.annotation.Nullable;

abstract class ConsentProviderTTPWebForm  extends AppLifeCycleOptionalListener implements ITTPConsentProvider
{
    private static final String TAG = ConsentProviderTTPWebForm.class.getSimpleName();
    /**
     * Asset-relative path; the constructor checks it once and turns it into a full asset URL.
     */
    private static final String PRIVACY_SETTINGS_DEFAULT_URL = "privacyForm/index.html";


    /**
     * These fields are package-private so that subclasses can read them; analytics and the popup
     * notifier may remain null.
     */
    @Nullable
    Analytics mAnalytics;
    TTPAppInfo mAppInfo;
    private final String mStore;
    TTPCachedListenableConsentState mConsentState;
    @Nullable
    PopupNotifier mPopupNotifier;
    TTPAudience mAudience;
    TTPConsentJurisdictionGDPR mConsentJurisdictionGDPR;
    TTPConsentJurisdictionCCPA mConsentJurisdictionCCPA;

    /**
     * Null when the asset is missing, so offline requests cannot open the form.
     */
    private String mLocalPrivacySettingsUrl;
    private TTPFormWebView mTTFormWebViewPrivacySettings;
    /**
     * Guards against opening a second web view while one is showing; the close delegate resets it.
     */
    private boolean mPrivacyWebViewDisplayed = false;

    public ConsentProviderTTPWebForm(TTPAppInfo appInfo,TTPCachedListenableConsentState consentState, String store)
    {
        mAppInfo = appInfo;
        mConsentState = consentState;
        mStore = store;

        mLocalPrivacySettingsUrl = PRIVACY_SETTINGS_DEFAULT_URL;

        // When the asset is missing, the local URL is null, so the form can open only when the
        // network is up and a remote URL is supplied.
        if (!TTPUtils.fileExistsInAssets(mLocalPrivacySettingsUrl, TTPFileUtils.getAssetManager(appInfo.getActivity())))
        {
            mLocalPrivacySettingsUrl = null;
            Log.e(TAG, "Missing from assets privacySettings.html file.");
        }else
        {
            mLocalPrivacySettingsUrl = "file:///android_asset/" + mLocalPrivacySettingsUrl;
        }
    }

    public boolean isGdprJurisdiction() {
        return mConsentState.getJurisdictionType() == JurisdictionType.GDPR;
    }

    boolean isNetworkAvailable()
    {
        return TTPUtils.isNetworkAvailable(mAppInfo.getActivity());
    }

    TTPFormWebView createFormWebView()
    {
        return new TTPFormWebView(mStore);
    }

    @Override
    public boolean isPrivacyWebViewDisplayed()
    {
        return mPrivacyWebViewDisplayed;
    }

    public void showPrivacyFormWebView(@Nullable String url, @Nullable TTPPrivacySettingsDelegate callback)
    {
        Log.d(TAG,"showPrivacyFormWebView::");

        String localUrl = mLocalPrivacySettingsUrl;

        // Fall back to the bundled form when offline or no remote url is given
        boolean isNetworkAvailable = isNetworkAvailable();
        // The remote URL is used only when the network is available and the URL is non-empty. For
        // example, when offline with a URL given, the local asset is used instead.
        if (isNetworkAvailable && url != null && !url.isEmpty())
            localUrl = url;

        // If no URL can be used or a form is already showing, the method returns without opening
        // anything and without calling the callback.
        if (localUrl != null && !mPrivacyWebViewDisplayed)
        {
            mPrivacyWebViewDisplayed = true;
            mTTFormWebViewPrivacySettings = createFormWebView();

            // Fires when the web view closes; clearing the flag here is what allows the form to be
            // opened again.
            mTTFormWebViewPrivacySettings.setDelegate(webView -> {
                mPrivacyWebViewDisplayed = false;
                if (callback != null)
                    callback.onPrivacySettingsPopUpClosed();
            });

            // Each jurisdiction provider registers its actions on the new view before it starts;
            // both fields must already be set by setJurisdictionProviders.
            mConsentJurisdictionCCPA.webFormAddActions(mTTFormWebViewPrivacySettings);
            mConsentJurisdictionGDPR.webFormAddActions(mTTFormWebViewPrivacySettings);

            String consentTypeStr = mConsentState.getConsentType().toString();
            // The query parameters are appended to whichever URL was chosen. For example, with
            // consent type PA, the result is
            // ".../index.html?consentType=PA&store=<store>&ttPluginsVersion=<version>".
            localUrl = localUrl + "?consentType=" + consentTypeStr + "&store=" + mStore + "&ttPluginsVersion=" + TTPServiceManager.getTTPVersion();
            mTTFormWebViewPrivacySettings.start(localUrl, mAppInfo.getActivity());
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // The flag is captured before closing, so the return value reflects whether a form was
        // showing when back was pressed; true means the press was consumed.
        boolean wasDisplayed = mPrivacyWebViewDisplayed;
        if (mPrivacyWebViewDisplayed) {
            mTTFormWebViewPrivacySettings.closeWebView(null);
        }
        return wasDisplayed;
    }


    @Override
    public void setAdditionalServices(Analytics analytics, TTPAudience audience)
    {
        mAnalytics = analytics;
        mAudience = audience;
    }

    @Override
    public void setPopupNotifier(@Nullable PopupNotifier popupNotifier)
    {
        mPopupNotifier = popupNotifier;
    }

    @Override
    public void setJurisdictionProviders(TTPConsentJurisdictionGDPR gdpr, TTPConsentJurisdictionCCPA ccpa){
        mConsentJurisdictionGDPR = gdpr;
        mConsentJurisdictionCCPA = ccpa;
    }

    /**
     * The web-form base has no asynchronous setup, so it always reports ready; ConsentProviderUMP
     * overrides this.
     */
    @Override
    public boolean isProviderReady() {
        return true;
    }
}
