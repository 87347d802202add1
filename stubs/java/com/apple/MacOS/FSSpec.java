package com.apple.MacOS;

import java.io.File;

/**
 * Stand-in for the Mac OS runtime's FSSpec. Here a file is named by its absolute path, which
 * getBytes() gives to the InterfaceLib stand-in (stubs/native/InterfaceLib.c), loaded here.
 */
public class FSSpec {
	static {
		System.loadLibrary("InterfaceLib");
	}

	private File file;

	public FSSpec(File f) {
		file = f;
	}

	public byte[] getBytes() {
		return file.getAbsolutePath().getBytes();
	}
}
