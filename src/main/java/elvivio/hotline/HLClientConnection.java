package elvivio.hotline;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import elvivio.macfiles.ResourceInputStream;
import elvivio.utils.CommonDataType;
import elvivio.utils.DebuggerOutput;
import elvivio.utils.Meterable;

/**
 * A client connection to a Hotline server. It logs in, sends each request as one packet
 * through a WriterThread, and its reader thread hands every packet the server sends to a
 * Dispatcher, which passes it to the HLEventReceiver and so to each HLEventHandler.
 * A request that the server answers is kept as a Task under its transaction id.
 */
public class HLClientConnection implements Runnable {
	HLEventReceiver hlr;
	Vector hle;
	Hashtable tasks;
	Hashtable transfers;
	HLProtocol hlp;
	String host;
	int port;
	Socket socket;
	DataInputStream din;
	WriterThread writer;
	int lastTrans = 0;

	public HLClientConnection(String host, int port) {
		this.host = host;
		this.port = port;
		hlp = new HLProtocol();
		hlr = new HLEventReceiver(this);
		hle = new Vector();
		tasks = new Hashtable();
		transfers = new Hashtable();
	}

	public void addHLEventHandler(HLEventHandler h) {
		hle.addElement(h);
	}

	/** Connects, shakes hands and sends the login; returns the login's transaction id. */
	public int login(String login, String password, String nick, int icon) throws IOException {
		socket = new Socket(host, port);
		socket.getOutputStream().write(HLProtocol.HTLC_MAGIC.getBytes());
		din = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		byte[] magic = new byte[HLProtocol.HTLS_MAGIC_LEN];
		din.readFully(magic);
		if (!new String(magic).equals(HLProtocol.HTLS_MAGIC)) {
			socket.close();
			throw new IOException("handshake refused by " + host);
		}
		writer = new WriterThread(new DataOutputStream(socket.getOutputStream()));
		writer.setDaemon(true);
		writer.start();
		Thread reader = new Thread(this);
		reader.setDaemon(true);
		reader.start();
		return send(HLProtocol.HTLC_HDR_LOGIN, new Object[] {
				dataField(HLProtocol.HTLC_DATA_LOGIN, invert(login)),
				dataField(HLProtocol.HTLC_DATA_PASSWORD, invert(password)),
				dataField(HLProtocol.HTLC_DATA_NICK, nick.getBytes()),
				shortField(HLProtocol.HTLC_DATA_ICON, icon) }, true, null);
	}

	public void close() throws IOException {
		if (socket != null) socket.close();
	}

	public int sendChat(String chat) throws IOException {
		return send(HLProtocol.HTLC_HDR_CHAT, new Object[] {
				dataField(HLProtocol.HTLC_DATA_CHAT, chat.getBytes()) }, false, null);
	}

	public int sendMessage(int sock, String msg) throws IOException {
		return send(HLProtocol.HTLC_HDR_MSG, new Object[] {
				shortField(HLProtocol.HTLC_DATA_SOCKET, sock),
				dataField(HLProtocol.HTLC_DATA_MSG, msg.getBytes()) }, true, null);
	}

	public int postNews(String post) throws IOException {
		return send(HLProtocol.HTLC_HDR_NEWS_POST, new Object[] {
				dataField(HLProtocol.HTLC_DATA_NEWS_POST, post.getBytes()) }, true, null);
	}

	public int getNews() throws IOException {
		return send(HLProtocol.HTLC_HDR_NEWS_GET, new Object[0], true, null);
	}

	public int getUserList() throws IOException {
		return send(HLProtocol.HTLC_HDR_USER_LIST, new Object[0], true, null);
	}

	public int getUserInfo(int sock) throws IOException {
		return send(HLProtocol.HTLC_HDR_USER_GETINFO, new Object[] {
				shortField(HLProtocol.HTLC_DATA_SOCKET, sock) }, true, null);
	}

	/** Lists a folder, given as "/"-separated names; "" or "/" is the root. */
	public int getFileList(String folder) throws IOException {
		return send(HLProtocol.HTLC_HDR_FILE_LIST, new Object[] { dirField(folder) }, true, null);
	}

	/** Downloads the file at the "/"-separated path into local, reporting to meter. */
	public int getFile(String path, File local, Meterable meter) throws IOException {
		int slash = path.lastIndexOf('/');
		Transfer xf = new Transfer();
		xf.remote = path;
		xf.local = local;
		xf.meter = meter;
		return send(HLProtocol.HTLC_HDR_FILE_GET, new Object[] {
				dataField(HLProtocol.HTLC_DATA_FILE, path.substring(slash + 1).getBytes()),
				dirField(path.substring(0, Math.max(slash, 0))) }, true, xf);
	}

	/** Uploads local, both forks, type and creator, into the server's folder, reporting to meter. */
	public int putFile(File local, String folder, Meterable meter) throws IOException {
		Transfer xf = new Transfer();
		xf.remote = new StringBuffer(folder).append("/").append(local.getName()).toString();
		xf.local = local;
		xf.meter = meter;
		xf.local_data_size = (int) local.length();
		ResourceInputStream ris = new ResourceInputStream(local);
		xf.local_rsrc_size = ris.available();
		ris.close();
		return send(HLProtocol.HTLC_HDR_FILE_PUT, new Object[] {
				dataField(HLProtocol.HTLC_DATA_FILE, local.getName().getBytes()),
				dirField(folder) }, true, xf);
	}

	/** Reader thread: hands each packet to a Dispatcher on a thread of its own, until the connection ends. */
	public void run() {
		try {
			for (;;) {
				HLProtocol.hx_hdr h = hlp.new hx_hdr(din);
				byte[] fields = new byte[h.len];
				din.readFully(fields);
				Task t = (h.type == HLProtocol.HTLS_HDR_TASK) ? getTask(h.trans) : null;
				CommonDataType cdt = (t != null) ? t.getCDT() : new CommonDataType();
				new Thread(new Dispatcher(this, h, new DataInputStream(new ByteArrayInputStream(fields)), cdt)).start();
			}
		} catch (IOException e) {
			DebuggerOutput.debug(new StringBuffer("connection to ").append(host).append(" ended: ").append(e).toString());
		}
	}

	/**
	 * Registers the request's task and transfer under a new transaction id, then writes the
	 * header and the fields (null ones left out) as one packet.
	 */
	synchronized int send(int type, Object[] fields, boolean answered, Transfer xf) throws IOException {
		int trans = ++lastTrans;
		if (answered) tasks.put(Integer.valueOf(trans), new Task(type));
		if (xf != null) transfers.put(Integer.valueOf(trans), xf);
		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(body);
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] instanceof HLProtocol.hx_short_hdr) ((HLProtocol.hx_short_hdr) fields[i]).write(dos);
			else if (fields[i] != null) ((HLProtocol.hx_data_hdr) fields[i]).write(dos);
			else continue;
			h.hc++;
		}
		h.type = type;
		h.trans = trans;
		h.len = h.len2 = body.size();
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		h.write(new DataOutputStream(packet));
		body.writeTo(packet);
		DebuggerOutput.debug(new StringBuffer("sending task[").append(trans).append("] type ").append(type).toString());
		writer.write(packet.toByteArray());
		return trans;
	}

	HLProtocol.hx_data_hdr dataField(short type, byte[] data) {
		HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
		dh.type = type;
		dh.data = data;
		return dh;
	}

	HLProtocol.hx_short_hdr shortField(short type, int num) {
		HLProtocol.hx_short_hdr sh = hlp.new hx_short_hdr();
		sh.type = type;
		sh.len = 2;
		sh.num = num;
		return sh;
	}

	/** A folder as HTLC_DATA_DIR: a count, then an hx_file_hdr a name; null for the root. */
	HLProtocol.hx_data_hdr dirField(String folder) throws IOException {
		StringTokenizer names = new StringTokenizer(folder, "/");
		if (!names.hasMoreTokens()) return null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bout);
		dos.writeShort(names.countTokens());
		while (names.hasMoreTokens()) {
			HLProtocol.hx_file_hdr fh = hlp.new hx_file_hdr();
			fh.name = names.nextToken().getBytes();
			fh.len = (byte) fh.name.length;
			fh.write(dos);
		}
		return dataField(HLProtocol.HTLC_DATA_DIR, bout.toByteArray());
	}

	/** The protocol sends login and password with each byte inverted. */
	static byte[] invert(String s) {
		byte[] b = s.getBytes();
		for (int i = 0; i < b.length; i++) b[i] = (byte) ~b[i];
		return b;
	}

	/** The task waiting under a transaction id, or null once it is disposed. */
	public Task getTask(int trans) {
		return (Task) tasks.get(Integer.valueOf(trans));
	}

	Transfer getTransfer(int trans) {
		return (Transfer) transfers.get(Integer.valueOf(trans));
	}

	void disposeTask(int trans) {
		tasks.remove(Integer.valueOf(trans));
		transfers.remove(Integer.valueOf(trans));
	}

	/** This client negotiates no encryption, so text comes back as received. */
	String decrypt(String s) {
		return s;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
