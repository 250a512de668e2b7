/*
 * Holds the ProgressWait dialog that is currently shown, if any. inProgress is true whenever one
 * is set, so callers must set it back to null to end the progress state.
 */
package com.mivivia.utils;

import com.mivivia.panels.dialogs.ProgressWait;

public class ProgressWaitHandler {

	private ProgressWait progressWait;
	public void setCurrentProgresWait(final ProgressWait pw) {
		this.progressWait = pw;
	}
	
	public ProgressWait getCurrentProgressWait() {
		return this.progressWait;
	}
	
	public boolean inProgress() {
		if (this.progressWait != null) {
			return true;
		}
		return false;
	}
}
