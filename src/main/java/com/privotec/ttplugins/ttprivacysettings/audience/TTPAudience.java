package com.privotec.ttplugins.ttprivacysettings.audience;

import com.privotec.ttplugins.ttpcore.enums.AudienceMode;

/**
 * The app's audience: children, grown-ups, or mixed, where the host sets each user's age.
 */
public class TTPAudience {
    /** Below this age a user counts as a child (COPPA). */
    private static final int AGE_OF_CHILDREN_LIMIT = 13;
    private final boolean mMixed;
    private AudienceMode mAudienceMode;

    /** @param audience "children", "mixed" or, for grown-ups, any other value. */
    public TTPAudience(String audience) {
        // Fixed at construction: only a "mixed" audience lets setAge change the mode later.
        mMixed = "mixed".equals(audience);
        mAudienceMode = "children".equals(audience) ? AudienceMode.CHILDREN
                : mMixed ? AudienceMode.MIXED_UNKNOWN : AudienceMode.ADULTS;
    }

    public AudienceMode getAudienceMode() {
        return mAudienceMode;
    }

    /**
     * MIXED_UNKNOWN is not under-aged, so a mixed audience counts as grown-up until an age is set.
     */
    public boolean isUnderAged() {
        return mAudienceMode == AudienceMode.CHILDREN || mAudienceMode == AudienceMode.MIXED_CHILDREN;
    }

    /** @return true when the audience is mixed, so that the age set the mode. */
    public boolean setAge(int age) {
        if (!mMixed) {
            return false;
        }
        // The limit is strict: age 12 gives MIXED_CHILDREN, age 13 gives MIXED_ADULTS.
        mAudienceMode = age < AGE_OF_CHILDREN_LIMIT ? AudienceMode.MIXED_CHILDREN : AudienceMode.MIXED_ADULTS;
        return true;
    }
}
