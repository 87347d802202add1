package elvivio.macfiles;

import com.apple.MacOS.FSSpec;
import com.apple.MacOS.MacOSError;
import com.apple.NativeObject;
import com.apple.memory.PInt;
import com.apple.memory.PShort;
import com.apple.mrj.MRJOSType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file's resource fork through native file manager calls; every write uses the refNum the
 * constructor opened.
 */
public class ResourceOutputStream extends OutputStream implements NativeObject {

	private FSSpec spec;
	private short refNum;

	int filepos;

	private static String[] kNativeLibraryNames = {"InterfaceLib"};

	/** Opens the resource fork of the file, creating one with the file's creator and type if it has none. */
	public ResourceOutputStream(File f) throws IOException {
		super();
		spec = new FSSpec(f);
		// An open that fails means the file has no fork, so one is created with the file's own
		// creator and type, and then opened.
		short refnum=-1;
		try { refnum=openResFork((byte)0); } catch (IOException e) {}
		if (refnum==-1) {
			MRJOSType creator=new MRJOSType(MacFileUtils.getFileCreator(f));
			MRJOSType type=new MRJOSType(MacFileUtils.getFileType(f));
			createResFork(creator,type);
			openResFork((byte)0);
		}
	}

	private native static short FSpOpenRF(byte[] spec, byte permission, PShort refNum);
	private native static short FSClose(short fileRefNum);
	private native static short FSRead(short refnum,PInt cnt,byte[] buffer);
	private native static short FSWrite(short refnum,PInt cnt,byte[] buffer);
	private native static void  FSpCreateResFile(byte[] spec, int creator, int fileType, short scriptCode);
	private native static short GetEOF(short refnum,PInt size);
	
	/**
	 * Each call overwrites refNum, and close() closes only the most recent one.
	 */
	public short openResFork(byte permission) throws IOException {
		PShort refnumptr=new PShort();
		try {
			MacOSError.CheckResult(FSpOpenRF(spec.getBytes(), permission, refnumptr));
		} catch (MacOSError e) {
			throw new IOException(e.getMessage());
		}
		refNum=refnumptr.getValue();
		return refNum;
	}
	
	public void createResFork(MRJOSType creator, MRJOSType fileType) {
		FSpCreateResFile(spec.getBytes(), creator.toInt(), fileType.toInt(), (short)-1); // system script
	}

	public int available() {
		PInt eof = new PInt(0);
		GetEOF(refNum, eof);
		return eof.getValue();
	}


	public void write(int b) { // one native call per byte, this might be very inefficient
         byte[] buf = new byte[1];
         // Only the low eight bits of b are written, as OutputStream specifies.
         buf[0]=(byte)b;
         MacOSError.CheckResult(FSWrite(refNum, new PInt(1), buf));
   }
	
	public void write(byte[] b,int off,int len) {
		PInt count=new PInt(len);
		byte[] buffer=b;
		if (off>0 && len>0) { // the native call always writes from the start of the array
			buffer=new byte[len];
			System.arraycopy(b,off,buffer,0,len);
		}
		// count tells the native call how many bytes to take from the start of buffer.
		MacOSError.CheckResult(FSWrite(refNum, count, buffer));
	}
	
	public void seek(int pos) {
		// Position mode 1 measures pos from the start of the fork.
		MacOSError.CheckResult(SetFPos(refNum, (short)1, pos));
	}

	public void close() {
		MacOSError.CheckResult(FSClose(refNum)) ;
	}
	
	private native static short SetFPos(short fRefNum, short posMode, int posOffset);

}
