/*
 * Lists the kinds of channel selection used when querying channels.
 */
package com.mivivia.sources;

public enum SelectionType {
    TOTAL, NEW, DELETED, CATEGORY
}
