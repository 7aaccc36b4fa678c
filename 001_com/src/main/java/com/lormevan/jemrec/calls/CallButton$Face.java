/*
 * Lists three faces for the button: ask, starting and recording.
 */
package com.lormevan.jemrec.calls;

public enum CallButton$Face {
		ASK,
		STARTING,
		RECORDING
	}
