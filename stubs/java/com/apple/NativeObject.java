package com.apple;

/**
 * Stand-in for the Mac OS runtime's NativeObject: an empty marker for classes whose native
 * methods bind to the libraries named in their kNativeLibraryNames.
 */
public interface NativeObject {
}
