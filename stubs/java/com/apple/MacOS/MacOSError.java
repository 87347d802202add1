package com.apple.MacOS;

/**
 * Stand-in for the Mac OS runtime's MacOSError: an unchecked error for a Toolbox result code.
 */
public class MacOSError extends RuntimeException {
	public MacOSError(int code) {
		super("Mac OS error " + code);
	}

	public static void CheckResult(short result) {
		if (result != 0) throw new MacOSError(result);
	}
}
