package com.apple.memory;

/**
 * Stand-in for the Mac OS runtime's PShort: a short out-parameter that native code fills.
 */
public class PShort {
	short value;

	public short getValue() {
		return value;
	}
}
