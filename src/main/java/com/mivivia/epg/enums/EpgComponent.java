/*
 * Enumerates EPG programme parts such as title, credits, rating and icon, alongside separator
 * tokens like pipe, comma, colon, brackets and line break.
 */
package com.mivivia.epg.enums;

import java.io.Serializable;

public enum EpgComponent implements Serializable {
    TITLE,
    SUBTITLE,
    SUBTITLE_SPORTS,
    SUBTITLE_NONSPORTS,
    DESCRIPTION,
    CREDITS,
    DATE,
    EPISODE_NUMBER,
    PREVIOUSLY_SHOWN,
    RATING,
    CATEGORY,
    AUDIO,
    LENGTH,
    VIDEO,
    ICON,
    LANGUAGE,
    SUBTITLES_TYPE,
    NEW_TAG,
    NEXT_LINE,
    PIPE,
    HYPHEN,
    COMMA,
    COLON,
    SEMICOLON,
    OPENBRACKET,
    CLOSEBRACKET
}
