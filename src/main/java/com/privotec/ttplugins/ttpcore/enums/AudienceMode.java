/*
 * Lists the audience modes: unknown mix, children, adults, and their mixed variants.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum AudienceMode {
    MIXED_UNKNOWN, CHILDREN, MIXED_CHILDREN, ADULTS, MIXED_ADULTS
}
