package elvivio.macfiles;

import com.apple.MacOS.FSSpec;
import com.apple.MacOS.MacOSError;
import com.apple.NativeObject;

import java.io.File;
import java.io.IOException;

/**
 * Reads and sets a file's type and creator through native file manager calls on its Finder info.
 */
public class MacFileUtils implements NativeObject {

	private static String[] kNativeLibraryNames = {"InterfaceLib"};

	private native static short FSpGetFInfo(byte[] spec, byte[] finderInfo);
	private native static short FSpSetFInfo(byte[] spec, byte[] finderInfo);

	/** Turns a Toolbox error into an IOException, as openResFork does. */
	private static void check(short result) throws IOException {
		try {
			MacOSError.CheckResult(result);
		} catch (MacOSError e) {
			throw new IOException(e.getMessage());
		}
	}

	private static byte[] getFInfo(FSSpec spec) throws IOException {
		byte[] info=new byte[16];
		check(FSpGetFInfo(spec.getBytes(), info));
		return info;
	}

	public static byte[] getFileType(File f) throws IOException {
		byte[] type=new byte[4];
		System.arraycopy(getFInfo(new FSSpec(f)),0,type,0,4);
		return type;
	}

	public static byte[] getFileCreator(File f) throws IOException {
		byte[] creator=new byte[4];
		System.arraycopy(getFInfo(new FSSpec(f)),4,creator,0,4);
		return creator;
	}

	/** Sets the type and creator, keeping the other 8 bytes of the Finder info. */
	public static void setFileTypeAndCreator(File f, byte[] type, byte[] creator) throws IOException {
		FSSpec spec=new FSSpec(f);
		byte[] info=getFInfo(spec);
		System.arraycopy(type,0,info,0,4);
		System.arraycopy(creator,0,info,4,4);
		check(FSpSetFInfo(spec.getBytes(), info));
	}
}
