/*
 * Exposes the Adjust id and whether Adjust is included; TTPAdjustImpl serves it alongside
 * AppsFlyer.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface Adjust {
    String getAdjustId();

    boolean isAdjustIncluded();
}
