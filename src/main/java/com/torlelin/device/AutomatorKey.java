/*
 * Immutable serializable key holding a key code and meta state, optionally paired with the text it
 * was built from.
 */
package com.torlelin.device;

import java.io.Serializable;

public final class AutomatorKey implements Serializable {

	final public int keyCode;
	final public int metaState;
	final public String originalText;
	final public boolean simpleText;

	AutomatorKey(int keyCode, int metaState) {
		this(keyCode, metaState, null, false);
	}

	/**
	 * Supplying text always sets the simple-text flag, while the two-argument form leaves the text
	 * null and the flag false.
	 */
	AutomatorKey(int keyCode, int metaState, String originalText) {
		this(keyCode, metaState, originalText, true);
	}

	private AutomatorKey(int keyCode, int metaState, String originalText, boolean simpleText) {
		this.keyCode = keyCode;
		this.metaState = metaState;
		this.originalText = originalText;
		this.simpleText = simpleText;
	}
}
