/*
 * Names each layout group field a modify event can change.
 */
package com.mivivia.events.layout.group;

public enum LayoutGroupComponent {
    NAME,
    ORDER,
    ENABLED,
    CATEGORIES,
    AUTOEPG;
}
