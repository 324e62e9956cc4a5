/*
 * Reports a plug-in service's version as a string.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPService {
    String getServiceVersion();
}
