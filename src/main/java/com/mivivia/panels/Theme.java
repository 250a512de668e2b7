/*
 * Declares two theme constants, LIGHT and DARK.
 */
package com.mivivia.panels;

public enum Theme {
	LIGHT, DARK
}
