/*
 * Lists three section constants, TITLE, DESCRIPTION and TO_REMOVE, carrying no behaviour.
 */
package com.mivivia.epg.enums;

public enum EpgSections {
    TITLE,
    DESCRIPTION,
    TO_REMOVE
}
