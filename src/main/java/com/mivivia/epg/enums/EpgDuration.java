/*
 * Lists five duration constants, MIN30 through MIN360, with no attached values.
 */
package com.mivivia.epg.enums;

public enum EpgDuration {
    MIN30,
    MIN60,
    MIN120,
    MIN240,
    MIN360
}
