/*
 * Lists the five consent types a stored consent state can hold.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum ConsentType {
    NPA, PA, UNKNOWN, UA, NE
}
