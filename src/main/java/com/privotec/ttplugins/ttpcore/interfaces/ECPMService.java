/*
 * A marker interface with no methods, usable as a service-map key.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface ECPMService {
}
