package com.mivivia.events.layout.channel;

/**
 * Lists channel properties LayoutChannelModifyEvent can change; each keys an old/new value pair.
 */
public enum LayoutChannelComponent {
    NAME,
    TVGID,
    EPGSOURCE,
    TVGLOGO,
    GROUP,
    ORDER,
    ENABLED,
    NUMBER,
    IGNORENAMECHANGES,
    AUTOUPDATELOGOS,
    AUTOUPDATELOGOSOURCE
}
