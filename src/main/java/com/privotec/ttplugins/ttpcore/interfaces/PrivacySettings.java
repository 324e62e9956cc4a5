package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.AudienceMode;

public interface PrivacySettings {
    /**
     * Comes from the audience built from the privacy configuration.
     */
    AudienceMode getAudienceMode();

    /** The listener hears when the age of a mixed audience is set. */
    void addListener(TTPIageSetListener listener);
}
