/*
 * Lists the mobile measurement partner types; Adjust is the only one.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum TTPMMPType {
    TTP_MMP_ADJUST
}
