/*
 * Turns server transactions read from a client connection into calls on the registered
 * HLEventHandler objects in hlc.hle. Each recv method reads data objects from the stream, counting
 * down h.hc, keeps the fields it needs by object type and then notifies every handler. recvTask
 * receives task replies: it looks up the Task by transaction id and, from the type of the original
 * request, passes the reply to the list, news, user-info or file-transfer readers. Those readers
 * store their result in the task's CommonDataType with status 2; errors get status 1. File get and
 * put open a second socket on the server port plus one, swap transfer headers, move the forks
 * through a Transferrer and always dispose of the task.
 */
package elvivio.hotline;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;

import elvivio.macfiles.MacFileUtils;
import elvivio.macfiles.ResourceInputStream;
import elvivio.macfiles.ResourceOutputStream;
import elvivio.macfiles.Transferrer;
import elvivio.utils.CommonDataType;
import elvivio.utils.DebuggerOutput;
import elvivio.utils.FilenameQualifier;

public class HLEventReceiver {
	/**
	 * Needed as the enclosing instance for the protocol's inner classes, since every `hlp.new
	 * hx_data_hdr(in)` style construction requires one.
	 */
	HLProtocol hlp;
	/**
	 * Supplies the handler list, the task table, decrypt, host and port that all the recv methods
	 * share.
	 */
	HLClientConnection hlc;

	public HLEventReceiver(HLClientConnection h) {
		hlc = h;
		hlp = new HLProtocol();
	}

	/**
	 * Reads exactly len bytes, at most 4096 at a time, so a large declared length does not
	 * allocate its full buffer before data arrives; for example, len 10000 takes reads of up to
	 * 4096, 4096 and 1808. Len 0 returns an empty array and an early end of stream throws
	 * EOFException.
	 */
	private static byte[] readBlock(DataInputStream in, int len) throws IOException {
		// Negative lengths are rejected before any buffer is sized from them.
		if (len < 0) {
			throw new IOException("invalid length: " + len);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 4096));
		byte[] chunk = new byte[Math.min(len, 4096)];
		int remaining = len;
		while (remaining > 0) {
			// read may return fewer bytes than requested, so remaining, not the request size,
			// controls the loop.
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Keeps only the last chat object seen and, unlike most of the readers below, does not close
	 * the stream.
	 */
	public void recvChat(HLProtocol.hx_hdr h, DataInputStream in) {
		byte[] msg = null;

		try {
			// The loop stops when the object count runs out or fewer than 4 bytes can be read
			// without blocking. The post-decrement changes the caller's header in place.
			while (h.hc-- != 0 && in.available() >= 4) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);

				switch (dh.type) {
					case HLProtocol.HTLS_DATA_CHAT :
						msg = dh.data;
						break;
				}
				
			}

			if (msg != null) {
				// keep the 16-char prefix, decrypt the text after it
				if (msg.length > 15) {
					// For example, a 20-character message keeps characters 0 to 15 as received and
					// decrypts characters 16 to 19; messages of 15 bytes or fewer are passed on
					// untouched.
					msg = new StringBuffer(new String(msg).substring(0, 16)).append(hlc.decrypt(new String(msg).substring(16))).toString().getBytes();
				}

				DebuggerOutput.debug(new StringBuffer("task[").append(h.trans).append("] chat recv:\n").append(new String(msg)).toString());

				for (int ev = 0; ev < hlc.hle.size(); ev++) {
					((HLEventHandler) hlc.hle.elementAt(ev)).handleChat(new String(msg)); 
				}
			}
		}
		catch (IOException e) {
			DebuggerOutput.debug("IO exception reading msg");
		}
	}


	/**
	 * Reads a private message and needs both nick and text; sock stays 0 if the server sent none.
	 * The finally block closes the passed stream, and with it the stream it wraps.
	 */
	public void recvMessage(HLProtocol.hx_hdr h, DataInputStream in) {
		byte[] msg = null;
		byte[] nick = null;
		int sock = 0;

		try {
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);

				switch (dh.type) {
					case HLProtocol.HTLS_DATA_SOCKET :
						sock = HLProtocol.byte_array_to_int(dh.data);
						break;

					case HLProtocol.HTLS_DATA_MSG :
						msg = dh.data;
						break;

					case HLProtocol.HTLS_DATA_NICK :
						nick = dh.data;
						break;
				}
				
			}
			// If either part is missing, the message is dropped without notifying anyone.
			if (nick != null && msg != null) {
				// Unlike chat, the whole text is decrypted, with no plain prefix kept.
				msg = hlc.decrypt(new String(msg)).getBytes();
				DebuggerOutput.debug(new StringBuffer("msg recv from ").append(new String(nick)).append(":\n").append(new String(msg)).toString());
	
				for (int ev = 0; ev < hlc.hle.size(); ev++) {
					((HLEventHandler) hlc.hle.elementAt(ev)).handleMessage(sock,
						new String(nick), new String(msg)); 
				}
			}
		}
		catch (IOException e) {
			DebuggerOutput.debug("IO exception reading msg");
		}
		finally {
			try {
				in.close();
			}
			catch (IOException ex) {
			}
		}
	}
    
	/**
	 * dh is the first object, already read by recvTask; each pass handles the current object and
	 * then reads the next. Only the size and the transfer reference are kept from the reply before
	 * the transfer connection is opened.
	 */
	public void recvFileGet(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in)
	{
		DebuggerOutput.newClue("FGET", "recvFileGet");

		int size = 0;
		int ref = 0;

		while (h.hc-- > 0) {
			try {
				switch (dh.type) {
					case HLProtocol.HTLS_DATA_HTXF_SIZE :
						size = HLProtocol.byte_array_to_int(dh.data);
						break;
					case HLProtocol.HTLS_DATA_HTXF_REF :
						ref = HLProtocol.byte_array_to_int(dh.data);
						break;
				}
				dh = hlp.new hx_data_hdr(in);
			}
			catch (IOException e) {
			}
		}
		DebuggerOutput.clue("FGET", new StringBuffer("size = ").append(size).toString());

		// set up new connection  
		HLProtocol.hx_xf_hdr xfh = hlp.new hx_xf_hdr();
		Socket xfsocket = null;
		Transferrer transferrer = null;
		RandomAccessFile raf = null;
		ResourceOutputStream ros = null;
		Transfer xf = hlc.getTransfer(h.trans);

		try {
			// Transfers use a separate connection on the server's port plus one.
			xfsocket = new Socket(hlc.getHost(), hlc.getPort() + 1);
			DebuggerOutput.clue("FGET", "xfsocket created");
			DataOutputStream xfoutput = new DataOutputStream(new BufferedOutputStream(xfsocket.getOutputStream()));
			DataInputStream xfinput = new DataInputStream(new BufferedInputStream(xfsocket.getInputStream()));

			// write first transfer setup header
			xfh.magic = HLProtocol.HTXF_MAGIC_INT;
			// The reference from the reply lets the server match this connection to the request;
			// for a download, type and len are sent as zero.
			xfh.ref = ref;
			xfh.type = 0;
			xfh.len = 0;

			xfh.write(xfoutput);
			DebuggerOutput.clue("FGET", "wrote xfh");

			// read second transfer header
			byte[] remote_filetype = new byte[4];
			byte[] remote_filecreator = new byte[4];

			// Fixed layout: 22 bytes skipped, fork count, 20 skipped, type and creator, 56
			// skipped, so 108 bytes are consumed before the 4-byte filename length.
			xfinput.skipBytes(22);
			int forks = xfinput.readShort();  // 3 when a resource fork follows the data fork
			xfinput.skipBytes(20);
			xfinput.readFully(remote_filetype, 0, 4); 
			xfinput.readFully(remote_filecreator, 0, 4); 
			xfinput.skipBytes(56);

			byte[] l = new byte[4];
			xfinput.readFully(l, 0, 4);  // length of filename string
			int flen = HLProtocol.byte_array_to_int(l);
			// readBlock rejects negative lengths and fails on a short stream instead of returning
			// a partial name.
			byte[] filenamebuf = readBlock(xfinput, flen);
			String filename = new String(filenamebuf);
			DebuggerOutput.clue("FGET", new StringBuffer("filename read: ").append(filename).toString()); 

			byte[] two = new byte[2];

			xfinput.readFully(two, 0, 2);  // length of comment
			int comment_length = HLProtocol.byte_array_to_int(two);
			byte[] comment = readBlock(xfinput, comment_length);
			DebuggerOutput.clue("FGET", new StringBuffer("comment: ").append(new String(comment)).toString()); 

			// This parent-plus-qualified-name path is built again for the resource fork and for
			// type and creator, so all three must stay the same.
			raf = new RandomAccessFile(new File(xf.local.getParent(), FilenameQualifier.qualify(xf.local.getName())), "rw");
			DebuggerOutput.clue("FGET", "created file for download");

			transferrer = new Transferrer(xf.meter);
			DebuggerOutput.debug("Transferrer created");

			// pass filetype, creator and comment
			transferrer.header(raf, filename, new String(remote_filetype), new String(remote_filecreator), new String(comment), 0L, 0L, 0);
			DebuggerOutput.clue("FGET", "Transferrer wrote header");

			// start receives the total size from the task reply; size is then reused for each fork
			// length.
			transferrer.start(filename, size);
			DebuggerOutput.clue("FGET", "Transferrer.start() called");

			xfinput.skipBytes(12);  // data fork header ("DATA")
			xfinput.readFully(l, 0, 4);  // data length

			// From here size is the data fork length read from the stream, not the total from the
			// reply.
			size = HLProtocol.byte_array_to_int(l);
			DebuggerOutput.clue("FGET", new StringBuffer("transferring data fork (size = ").append(size).append(")").toString());

			transferrer.transferDataFork(xfinput, raf, size);

			DebuggerOutput.clue("FGET", new StringBuffer("forks = ").append(forks).toString());
			// A fork count above 2 means a resource fork section follows the data fork.
			if (forks > 2) {
				xfinput.skipBytes(12); // resource fork header

				xfinput.readFully(l, 0, 4);
				size = HLProtocol.byte_array_to_int(l);

				DebuggerOutput.clue("FGET", new StringBuffer("transferring resource fork (size = ").append(size).append(")").toString());
				// A zero-length resource fork opens no resource stream, so ros stays null and is
				// not closed later.
				if (size > 0) {
					ros = new ResourceOutputStream(new File(xf.local.getParent(), FilenameQualifier.qualify(xf.local.getName())));
					DataOutputStream dos = new DataOutputStream (ros);
					transferrer.transferResourceFork(xfinput, dos, size);
	
					DebuggerOutput.clue("FGET", "d/l-ed resource fork, calling transferrer.cleanup()");
				}
			} else {
				DebuggerOutput.clue("FGET", "NO resource fork!");
				// The transferrer is still called with length 0 when there is no resource fork
				// section.
				transferrer.transferResourceFork(xfinput, raf, 0);
			}
			// cleanup runs on the open file before stop; the file itself is closed only in the
			// finally block.
			transferrer.cleanup(raf);
			DebuggerOutput.clue("FGET", "Transferrer.cleanup() called.");
			
			transferrer.stop();
			DebuggerOutput.clue("FGET", "Transferrer.stop() called");

			// apply the remote type and creator to the downloaded file
			MacFileUtils.setFileTypeAndCreator(new File(xf.local.getParent(), 
					FilenameQualifier.qualify(xf.local.getName())), 
				remote_filetype, remote_filecreator);
		}
		catch (InterruptedException e) {
			DebuggerOutput.clue("FGET", new StringBuffer("InterruptedException: ").append(e.toString()).toString());

		}
		catch (IOException e) {
			// I/O failures go to the transfer's meter, while an interruption is only logged.
			xf.meter.error(e);
			e.printStackTrace();
		}
		finally {
			// The task is disposed of before the resources close, whichever way the transfer
			// ended.
			hlc.disposeTask(h.trans);

			try {
				if (raf != null) {
					raf.close();
					DebuggerOutput.clue("FGET", "output file closed");
				}
				if (ros != null) {
					ros.close();
					DebuggerOutput.clue("FGET", "output resource fork closed");
				}

				if (xfsocket != null) {
					xfsocket.close();
					DebuggerOutput.clue("FGET", "xfsocket closed");
				}
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * Only the transfer reference is taken from the reply; the sizes sent come from the local
	 * Transfer.
	 */
	public void recvFilePut(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in)
	{
		DebuggerOutput.newClue("FPUT", "recvFilePut");
	
		int size = 0;
		int ref = 0;

		while (h.hc-- > 0) {
			try {
				switch (dh.type) {
				//different from fget
					case HLProtocol.HTLS_DATA_HTXF_REF :
						ref = HLProtocol.byte_array_to_int(dh.data);
						break;
				}
				dh = hlp.new hx_data_hdr(in);
			}
			catch (IOException e) {
			}
		}
		DebuggerOutput.clue("FPUT", new StringBuffer("ref = ").append(ref).toString());

		HLProtocol.hx_xf_hdr xfh = hlp.new hx_xf_hdr();
		Socket xfsocket = null;
		Transfer xf = null;
		FileInputStream fis = null;
		ResourceInputStream ris = null;

		try {
			xfsocket = new Socket(hlc.getHost(), hlc.getPort() + 1);
			DebuggerOutput.clue("FPUT", "xfsocket created");
			DataOutputStream xfoutput = new DataOutputStream(new BufferedOutputStream(xfsocket.getOutputStream()));
			DataInputStream xfinput = new DataInputStream(new BufferedInputStream(xfsocket.getInputStream()));

			// The transfer is looked up after the socket opens, so a failed connect leaves xf null
			// and the catch block checks for that.
			xf = hlc.getTransfer(h.trans);

			// write first transfer setup header
			xfh.magic = HLProtocol.HTXF_MAGIC_INT;
			xfh.ref = ref;
			// Worked example: a data fork of 1000 bytes and a resource fork of 200 give 0x85 +
			// 1200 = 1333. The same value is passed to transferrer.start as the total.
			xfh.type = 0x85 + xf.local_data_size + xf.local_rsrc_size;
			xfh.len = 0;

			xfh.write(xfoutput);
			DebuggerOutput.clue("FPUT", "wrote xfh");

			// write second transfer header

			byte[] buf = new byte[] {
				0x46, 0x49, 0x4c, 0x50,	//FILP	//0
				0,1,0,0,
				0,0,0,0,
				0,0,0,0,
				0,0,0,0,

				0,0,0,3,	//20
				0x49, 0x4e,	//INFO	//24
					0x46, 0x4f,
				0,0,0,0,
				0,0,0,0,
				0,0,0,0x4d,

				0x41, 0x4d, //AMAC	//40
					0x41, 0x43,
				0x42, 0x49, //BINA	//44 (type)
					0x4e, 0x41,
				0x68, 0x44, //hDmp	//48 (creator)
					0x6d, 0x70,
				0,0,0,0,
				0,0,1,0,

				0,0,0,0,	//60
				0,0,0,0,
				0,0,0,0,
				0,0,0,0,
				0,0,0,0,

				0,0,0,0,	//80
				0,0,0,0,
				0,0,0,0,
				7,0,0,0,	//92
				0,0,0,0,

				7,0,0,0,	//100
				0,0,0,0,
				0,0,0,3,
				0x68, 0x78,	//hxd	//112
					0x64,0,
				0,0x44, 0x41,	//DATA	//116
					0x54,
				0x41,0,0,0,	//120

				0,0,0,0,
				0,0,0,0, //128 (data size from 129)
				0
			};

			byte[] creator_bytes = MacFileUtils.getFileCreator(xf.local);
			byte[] type_bytes = MacFileUtils.getFileType(xf.local);

			// Type goes to offset 44 and creator to 48, overwriting the default bytes there.
			System.arraycopy(type_bytes,0,buf,44,4);
			System.arraycopy(creator_bytes,0,buf,48,4);
		
			byte[] ds = HLProtocol.int_to_byte_array(xf.local_data_size);
			// Offset 129 places the length in the last four bytes of buf.
			System.arraycopy(ds,0,buf,129,4);
		
			DebuggerOutput.clue("FPUT", new StringBuffer("writing buf (").append(buf.length).append(")").toString()); 
			xfoutput.write(buf);
			// Flushed so the whole header leaves the buffered stream before any data fork bytes.
			xfoutput.flush();

			// write data fork

			Transferrer transferrer = new Transferrer(xf.meter);
			fis = new FileInputStream(xf.local);
			DataInputStream dis = new DataInputStream(fis);
			DebuggerOutput.clue("FPUT", "opened file for upload");

			// Progress runs against the same total sent in the first header.
			transferrer.start(xf.local.getName(), xfh.type);
			transferrer.transferDataFork(dis, xfoutput, xf.local_data_size);
			DebuggerOutput.clue("FPUT", "data fork transferred");

			// write resource fork

			byte[] buf2 = new byte[] {
				0x4d, 0x41, //MA
				0x43, 0x52, //CR
				0,0,0,0,
				0,0,0,0,
				0,0,0,0
			};

			byte[] rs = HLProtocol.int_to_byte_array(xf.local_rsrc_size);
			System.arraycopy(rs,0,buf2,12,4);

			DebuggerOutput.clue("FPUT", new StringBuffer("writing buf2 (").append(buf2.length).append(")").toString()); 
			xfoutput.write(buf2);
			// Flushed before the resource fork is streamed after it.
			xfoutput.flush();

			ris = new ResourceInputStream(xf.local);
			dis = new DataInputStream(ris);

			// Runs even when the resource fork length is 0, after the fork header has been sent.
			transferrer.transferResourceFork(dis, xfoutput, xf.local_rsrc_size);
			DebuggerOutput.clue("FPUT", "resource fork transferred");

			transferrer.stop();
			// Closing this stream also closes the socket's output.
			xfoutput.close();
		}
		catch (InterruptedException e) {
		}
		catch (IOException e) {
			if (xf != null) {
				xf.meter.error(e);
			}
			e.printStackTrace();
		}
		finally {
			// The task is disposed of in every case; the socket closes before the local input
			// streams.
			hlc.disposeTask(h.trans);
			try {
				if (xfsocket != null) {
					xfsocket.close();
					DebuggerOutput.clue("FPUT", "xfsocket closed");
				}
				if (fis != null) {
					fis.close();
					DebuggerOutput.clue("FPUT", "data input closed");
				}
				if (ris != null) {
					ris.close();
					DebuggerOutput.clue("FPUT", "resource input closed");
				}
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * The array is sized from the original object count, so slots for objects of other types stay
	 * null, and files.length counts objects, not files.
	 */
	public void recvFileList(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		HLProtocol.hx_filelist_hdr[] files = new HLProtocol.hx_filelist_hdr[h.hc];
		int i = 0;

		while (h.hc-- > 0) {
			try {
				switch (dh.type) {
					case HLProtocol.HTLS_DATA_FILE_LIST:
					   files[i++] = hlp.new hx_filelist_hdr(dh);
					   break;
				}
				dh = hlp.new hx_data_hdr(in);
			}
			catch (IOException e) {
			}
		}

		DebuggerOutput.debug(new StringBuffer("received file list (# = ").append(files.length).append(").").toString());

		// Handlers are notified first; only after that is the result stored in the task's
		// container.
		for (int ev = 0; ev < hlc.hle.size(); ev++) {
			((HLEventHandler) hlc.hle.elementAt(ev)).handleFileList(h.trans, files); 
		}

		DebuggerOutput.debug(new StringBuffer("finished task[").append(h.trans).append("]").toString());

		// get the task, which has the container
		Task t = hlc.getTask(h.trans);
		CommonDataType cdt = t.getCDT();

		// Status 2 marks success; the same array the handlers received is stored.
		cdt.setCDTStatus(2);
		cdt.put(files);
	}

	/**
	 * Follows the same order and null-slot rules as recvFileList, using user-list objects.
	 */
	public void recvUserList(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		DebuggerOutput.debug("userlist recv");
		HLProtocol.hx_userlist_hdr[] users = new HLProtocol.hx_userlist_hdr[h.hc];
		int i = 0;

		while (h.hc-- > 0) {
			try {
				switch (dh.type) {
					case HLProtocol.HTLS_DATA_USER_LIST:
					   users[i++] = hlp.new hx_userlist_hdr(dh);
					   break;
				}
				dh = hlp.new hx_data_hdr(in);
			}
			catch (IOException e) {
			}
		}

		DebuggerOutput.debug(new StringBuffer("received user list (# = ").append(users.length).append(").").toString());

		for (int ev = 0; ev < hlc.hle.size(); ev++) {
			((HLEventHandler) hlc.hle.elementAt(ev)).handleUserList(h.trans, users); 
		}

		DebuggerOutput.debug(new StringBuffer("finished task[").append(h.trans).append("]").toString());

		// get the task, which has the container
		Task t = hlc.getTask(h.trans);
		CommonDataType cdt = t.getCDT();

		// Status 2 and the array are stored only after every handler has been called.
		cdt.setCDTStatus(2);
		cdt.put(users);
	}

	/**
	 * Uses only the object already read by recvTask and reads nothing more from the stream; the
	 * text is not decrypted.
	 */
	public void recvNews(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		DebuggerOutput.debug("news recv");
		String news = new String(dh.data);

		DebuggerOutput.debug("received news.");

		for (int ev = 0; ev < hlc.hle.size(); ev++) {
			((HLEventHandler) hlc.hle.elementAt(ev)).handleNews(h.trans, news); 
		}

		DebuggerOutput.debug(new StringBuffer("finished task[").append(h.trans).append("]").toString());

		// stuff cdt
		Task t = hlc.getTask(h.trans);
		CommonDataType cdt = t.getCDT();

		// Status 2 marks success; waiters on the container get the same string the handlers saw.
		cdt.setCDTStatus(2);
		cdt.put(news);
	}

	
	/**
	 * Handles a task reply and dispatches it by the task's type.
	 *
	 */
	public void recvTask(HLProtocol.hx_hdr h, DataInputStream in) {
		DebuggerOutput.debug("recvTask:");
		// For an unknown transaction id, the reply body is not read from the stream.
		Task t = hlc.getTask(h.trans);

		if (t == null) {
			DebuggerOutput.debug(new StringBuffer("recvTask: cannot find Task (").append(h.trans).append(")").toString());
			return;
		}

		CommonDataType cdt = t.getCDT();

		try {
			// A zero-length reply counts as success with no payload: status 2, a null value, then
			// handleTaskComplete.
			if (h.len == 0) {  // empty reply: task complete
				DebuggerOutput.debug("task complete received");

				DebuggerOutput.debug(new StringBuffer("task[").append(h.trans).append("]: complete").toString());

				cdt.setCDTStatus(2);
				cdt.put(null);

				for (int ev = 0; ev < hlc.hle.size(); ev++) {
					((HLEventHandler) hlc.hle.elementAt(ev)).handleTaskComplete(h.trans);
				}

				return;
			}

			DebuggerOutput.debug("recvTask: getting dh");
			// The first object is read here and handed to the sub-readers, which start from it
			// rather than reading it again.
			HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
			DebuggerOutput.debug(new StringBuffer("tasklist: hx_data_hdr.type = ").append(Integer.toHexString(dh.type)).toString());

			switch (dh.type) {
				case HLProtocol.HTLS_DATA_TASKERROR:
					DebuggerOutput.debug(new StringBuffer("task error[").append(h.trans).append("]: ").append(new String(dh.data)).toString());
	
					// Status 1 plus the error text, with a null value, so waiters on the container
					// see the failure.
					cdt.setCDTStatus(1);
					cdt.setCDTError(new String(dh.data));
					cdt.put(null);
	
					for (int ev = 0; ev < hlc.hle.size(); ev++) {
						((HLEventHandler) hlc.hle.elementAt(ev)).handleTaskError(h.trans, new String(dh.data));
					}

					break;

				default:
					// Nothing is dispatched while the task table is empty.
					if (hlc.tasks.isEmpty() || h.len == 0)
					{
						break;
					}
 
					DebuggerOutput.debug(hlc.tasks.toString());

					int task_type = t.getType();

					DebuggerOutput.debug(new StringBuffer("task type: ").append(task_type).toString());

					// The choice depends on the type of the original request stored in the Task,
					// not on the reply object. For other types the container is not updated.
					switch (task_type)
					{
						case HLProtocol.HTLC_HDR_USER_GETINFO:
							recvUserInfo(h, dh, in);
							break;
						case HLProtocol.HTLC_HDR_NEWS_GET:
							recvNews(h, dh, in);
							break;
						case HLProtocol.HTLC_HDR_USER_LIST:
							recvUserList(h, dh, in);
							break;
						case HLProtocol.HTLC_HDR_FILE_LIST:
							recvFileList(h, dh, in);
							break;
						case HLProtocol.HTLC_HDR_FILE_GET:
							recvFileGet(h, dh, in);
							break;
						case HLProtocol.HTLC_HDR_FILE_PUT:
							recvFilePut(h, dh, in);
							break;
					}
				}
		}
		catch (IOException e) {
			// An I/O failure while reading the first object marks the task failed, using the
			// exception text as the error.
			cdt.setCDTStatus(1);
			cdt.setCDTError(e.toString());
			cdt.put(null);
		}
	}

	/**
	 * Like recvNews, uses only the object already read and stores the text with status 2 after
	 * notifying the handlers.
	 */
	public void recvUserInfo(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		DebuggerOutput.debug("user info recv");
		String userinfo = new String(dh.data);

		DebuggerOutput.debug("received user info.");

		for (int ev = 0; ev < hlc.hle.size(); ev++) {
			((HLEventHandler) hlc.hle.elementAt(ev)).handleUserInfo(h.trans, userinfo); 
		}

		DebuggerOutput.debug(new StringBuffer("finished task[").append(h.trans).append("]").toString());

		Task t = hlc.getTask(h.trans);
		CommonDataType cdt = t.getCDT();

		cdt.setCDTStatus(2);
		cdt.put(userinfo);
	}

	/**
	 * Icon, colour and sock default to 0 when absent; handlers are called only if a nick arrived.
	 * The passed stream is closed afterwards.
	 */
	public void recvUserChange(HLProtocol.hx_hdr h, DataInputStream in) {
		DebuggerOutput.debug("user change");
		int icon = 0, sock = 0, color = 0;
		byte[] nick = null;

		try {
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);

				switch (dh.type) {
					case HLProtocol.HTLS_DATA_ICON :
						icon = HLProtocol.byte_array_to_int(dh.data);
						break;

                                        case HLProtocol.HTLS_DATA_COLOUR :
                                                color = HLProtocol.byte_array_to_int(dh.data);
                                                break;

					case HLProtocol.HTLS_DATA_SOCKET :
						sock = HLProtocol.byte_array_to_int(dh.data);
						break;

					case HLProtocol.HTLS_DATA_NICK :
						nick = dh.data;
						break;
				}
			}
			
			if (nick != null) {
				DebuggerOutput.debug(new StringBuffer("user change: ").append(new String(nick)).append(" [").append(sock).append("], (icon: ").append(icon).append(")").toString());
	
				// The lock on hlc.hle is held during dispatch, so code synchronizing on the same
				// list cannot change it mid-loop.
				synchronized(hlc.hle) {
					for (int ev = 0; ev < hlc.hle.size(); ev++) {
						((HLEventHandler) hlc.hle.elementAt(ev)).handleUserChange(sock,
							new String(nick), icon, color);
					}
				}
			}
		}
		catch (IOException e) {
			DebuggerOutput.debug("recvUserChange: IO exception reading user change");
		}
		finally {
			try {
				in.close();
			}
			catch (IOException ex) {
			}
		}
	}

	/**
	 * Handlers are notified even when no socket object arrived, in which case they get 0.
	 */
	public void recvUserLeave(HLProtocol.hx_hdr h, DataInputStream in) {
		int sock = 0;

		try {
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);

				switch (dh.type) {
					case HLProtocol.HTLS_DATA_SOCKET :
						sock = HLProtocol.byte_array_to_int(dh.data);
						break;
				}
			}

			DebuggerOutput.debug(new StringBuffer("user leave: ").append(sock).toString());

			for (int ev = 0; ev < hlc.hle.size(); ev++) {
				((HLEventHandler) hlc.hle.elementAt(ev)).handleUserLeave(sock);
			}
		}
		catch (IOException e) {
			DebuggerOutput.debug("recvUserLeave: IO exception reading");
		}
		finally {
			try {
				in.close();
			}
			catch (IOException ex) {
			}
		}
	}

	/**
	 * One object is expected; any other count is only logged. Every object is still read,
	 * decrypted and sent to the handlers as a separate post.
	 */
	public void recvNewsPost(HLProtocol.hx_hdr h, DataInputStream in) {
		DebuggerOutput.debug("news post recv");

		if (h.hc != 1) {
			DebuggerOutput.debug(new StringBuffer("unexpected h.hc in news post recv: h.hc = ").append(h.hc).toString());
		}

		try {
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				String post = new String(dh.data);

				post = hlc.decrypt(post);

				DebuggerOutput.debug(new StringBuffer("post: ").append(post).toString());

				for (int ev = 0; ev < hlc.hle.size(); ev++) {
					((HLEventHandler) hlc.hle.elementAt(ev)).handleNewsPost(post);
				}
			}
		}
		catch (IOException e) {
			DebuggerOutput.debug("recvNewsPost: IO exception reading");
		}
		finally {
			try {
				in.close();
			}
			catch (IOException ex) {
			}
		}
	}

	/**
	 * Same flow as recvNewsPost except that the agreement text is passed on without decryption.
	 */
	public void recvAgreement(HLProtocol.hx_hdr h, DataInputStream in) {
		DebuggerOutput.debug("agreement recv");

		if (h.hc != 1) {
			DebuggerOutput.debug(new StringBuffer("unexpected h.hc in agreement recv: h.hc = ").append(h.hc).toString());
		}

		try {
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				String agreement = new String(dh.data);

				DebuggerOutput.debug(new StringBuffer("agreement: ").append(agreement).toString());

				for (int ev = 0; ev < hlc.hle.size(); ev++) {
					((HLEventHandler) hlc.hle.elementAt(ev)).handleAgreement(agreement);
				}
			}
		}
		catch (IOException e) {
			DebuggerOutput.debug("recvAgreement: IO exception reading");
		}
		finally {
			try {
				in.close();
			}
			catch (IOException ex) {
			}
		}
	}
}
