/*
 * Reads a file's resource fork through native Mac OS file-manager calls. The constructor opens the
 * fork with permission 0 and keeps the reference number in refNum, which every later read, size
 * query and close uses. filepos counts the bytes returned so far, so available() can subtract it
 * from the fork's end-of-file. Result -39 is treated as end of file, and any other result goes to
 * MacOSError.CheckResult.
 */
package elvivio.macfiles;

import com.apple.MacOS.FSSpec;
import com.apple.MacOS.MacOSError;
import com.apple.NativeObject;
import com.apple.memory.PInt;
import com.apple.memory.PShort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ResourceInputStream extends InputStream implements NativeObject {

	private FSSpec spec;
	private short refNum;

	int filepos;

	private static String[] kNativeLibraryNames = {"InterfaceLib"};

	/** Opens the resource fork of the file; fails if the file has none. */
	public ResourceInputStream(File f) throws IOException {
		super();
		spec = new FSSpec(f);
		short refnum=openResFork((byte)0);
		if (refnum==-1) throw new IOException(f.toString()+" does not have a resource fork");
	}

	private native static short FSpOpenRF(byte[] spec, byte permission, PShort refNum);
	private native static short FSClose(short fileRefNum);
	private native static short FSRead(short refnum,PInt cnt,byte[] buffer);
	private native static short FSWrite(short refnum,PInt cnt,byte[] buffer);
	private native static void  FSpCreateResFile(byte[] spec, int creator, int fileType, short scriptCode);
	private native static short GetEOF(short refnum,PInt size);
	
	private short openResFork(byte permission) throws IOException {
		PShort refnumptr=new PShort();
		try {
			MacOSError.CheckResult(FSpOpenRF(spec.getBytes(), permission, refnumptr));
		} catch (MacOSError e) {
			throw new IOException(e.getMessage());
		}
		refNum=refnumptr.getValue();
		return refNum;
	}

	public int available() {
		PInt eof = new PInt(0);
		GetEOF(refNum, eof);
		// With an end-of-file of 500 and 120 bytes already read, this returns 380.
		return eof.getValue()-filepos;
	}

	public int read() { // one native call per byte, this might be very inefficient
		byte[] buf = new byte[1];
		int bytesRead;
		short err=FSRead(refNum, new PInt(1), buf);
		if (err==-39) bytesRead=-1; // eofErr
		else {
			MacOSError.CheckResult(err);
			// The mask maps a byte such as 0xFF to 255, so data can never be mistaken for the -1
			// end marker.
			bytesRead=buf[0] & 0xff;
			filepos++;
		}
		return bytesRead;
	}
	
   public int read(byte[] b,int off,int len) {
 	PInt count=new PInt(len);
 	int bytesRead;
 	// The native read fills from the start of an array, so it reads into a temporary buffer that
 	// is then copied to off.
 	byte[] buffer=new byte[len];
 	short err=FSRead(refNum, count, buffer);
 	bytesRead=count.getValue();  // bytes actually read
 	// After the call, count holds the bytes actually read, even when the result is end of file.
 	// The position and copy are therefore done before the result is checked.
 	filepos+=bytesRead;
 	System.arraycopy(buffer,0,b,off,bytesRead);
 	// A partial read that reaches the end returns its count, and the following call returns -1.
 	if (err==-39) return (bytesRead>0) ? bytesRead : -1; // eofErr
 	else {
 		MacOSError.CheckResult(err);
 		return bytesRead;
 	}
	}

	public void close() {
		MacOSError.CheckResult(FSClose(refNum)) ;
	}
}
