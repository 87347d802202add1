package com.apple.memory;

/**
 * Stand-in for the Mac OS runtime's PInt: an int out-parameter that native code fills.
 */
public class PInt {
	int value;

	public PInt() {
	}

	public PInt(int v) {
		value = v;
	}

	public int getValue() {
		return value;
	}
}
