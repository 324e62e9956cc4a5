/*
 * Called back when the user's age is set for a mixed audience.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface TTPIageSetListener {
    void ageWasSetInMixedMode();
}
