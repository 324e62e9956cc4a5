/*
 * One callback, telling that a consent provider is ready.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

public interface ConsentProviderCallback {
    void consentProviderIsReady();
}
