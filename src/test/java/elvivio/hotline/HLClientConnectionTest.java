/*
 * Tests each client request end to end against a StandInServer that serves files from a temporary
 * folder set up once for the whole class. Every test opens its own connections and logs in. A
 * Recorder turns each event and meter call into a text line, and the test waits for the line it
 * expects by prefix. Replies are matched to requests by putting the returned transaction id into
 * that prefix. A transfer counts as finished once its task has been disposed.
 */
package elvivio.hotline;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import elvivio.macfiles.MacFileUtils;
import elvivio.macfiles.ResourceInputStream;
import elvivio.macfiles.ResourceOutputStream;
import elvivio.macfiles.Transferrer;
import elvivio.utils.FilenameQualifier;
import elvivio.utils.Meterable;
import standin.StandInServer;

/** Each client job through HLClientConnection, against the stand-in server. */
@Timeout(30)
class HLClientConnectionTest {
	/**
	 * Static, so the served folder outlives each test and one server started in startServer serves
	 * them all; local is fresh per test.
	 */
	@TempDir
	static File served;
	@TempDir
	File local;
	static int port;

	@BeforeAll
	static void startServer() throws IOException {
		Files.write(new File(served, "readme.txt").toPath(), "the data fork".getBytes());
		Files.write(new File(served, "readme.txt.rsrc").toPath(), "the resource fork".getBytes());
		// Type and creator take eight bytes and eight zero bytes follow, sixteen in all; the
		// download test expects the first four back as the type and the next four as the creator.
		Files.write(new File(served, "readme.txt.finf").toPath(), "TEXTttxt\0\0\0\0\0\0\0\0".getBytes());
		new File(served, "sub").mkdir();
		Files.write(new File(served, "sub/inner.txt").toPath(), "x".getBytes());
		// freePort closes its socket before the server binds, so another process can take the port
		// in between. A failed bind throws IOException and another port is tried.
		for (;;) {
			port = freePort();
			try {
				new StandInServer(port, served, "the agreement");
				return;
			} catch (IOException e) {
			}
		}
	}

	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** Records every event and meter call as a line of text. */
	static class Recorder implements HLEventHandler, Meterable {
		Vector events = new Vector();

		synchronized void add(String e) {
			events.addElement(e);
			notifyAll();
		}

		/** Waits for an event that starts with prefix, and gives it. */
		synchronized String await(String prefix) throws InterruptedException {
			// Waits about 5 seconds at most, and wait(100) releases the lock so add can append and
			// wake it. The first matching line in arrival order is returned, so a later event with
			// the same prefix needs a longer prefix to be told apart.
			long end = System.currentTimeMillis() + 5000;
			for (;;) {
				for (int i = 0; i < events.size(); i++)
					if (((String) events.elementAt(i)).startsWith(prefix)) return (String) events.elementAt(i);
				if (System.currentTimeMillis() > end) fail("no " + prefix + " in " + events);
				wait(100);
			}
		}

		public void handleChat(String chat) { add("chat:" + chat); }
		public void handleMessage(int sock, String nick, String msg) { add("message:" + sock + ":" + nick + ":" + msg); }
		public void handleUserChange(int sock, String nick, int icon, int color) { add("change:" + nick + ":" + sock); }
		public void handleUserLeave(int sock) { add("leave:" + sock); }
		public void handleNewsPost(String post) { add("post:" + post); }
		public void handleAgreement(String agreement) { add("agreement:" + agreement); }
		public void handleTaskComplete(int trans) { add("complete:" + trans); }
		public void handleTaskError(int trans, String error) { add("error:" + trans + ":" + error); }
		public void handleUserList(int trans, HLProtocol.hx_userlist_hdr[] users) {
			StringBuffer b = new StringBuffer("users:").append(trans);
			for (int i = 0; i < users.length; i++) b.append(":").append(new String(users[i].nick)).append("=").append(users[i].sock);
			add(b.toString());
		}
		public void handleUserInfo(int trans, String info) { add("info:" + trans + ":" + info); }
		public void handleFileList(int trans, HLProtocol.hx_filelist_hdr[] files) {
			StringBuffer b = new StringBuffer("files:").append(trans);
			for (int i = 0; i < files.length; i++) b.append(":").append(new String(files[i].fname)).append("=").append(new String(files[i].ftype));
			add(b.toString());
		}
		public void handleNews(int trans, String news) { add("news:" + trans + ":" + news); }
		public void setTransferrer(Transferrer t) {}
		public void start(String name, int length) { add("start:" + name); }
		public void progress(int bytesSoFar) {}
		public void stop() { add("stop"); }
		public void error(Throwable t) { add("failed:" + t); }
	}

	static HLClientConnection connect(String nick, Recorder r) throws Exception {
		HLClientConnection hlc = new HLClientConnection("127.0.0.1", port);
		hlc.addHLEventHandler(r);
		// Waiting for complete with the login's transaction id means the server has answered the
		// login before the test goes on.
		r.await("complete:" + hlc.login("login", "secret", nick, 128));
		return hlc;
	}

	/** A user's socket, from the user list. */
	static int sockOf(HLClientConnection hlc, String nick) throws Exception {
		// get blocks until the user list reply arrives; -1 is returned when no user has the nick.
		HLProtocol.hx_userlist_hdr[] users = (HLProtocol.hx_userlist_hdr[]) hlc.getTask(hlc.getUserList()).getCDT().get();
		for (int i = 0; i < users.length; i++)
			if (new String(users[i].nick).equals(nick)) return users[i].sock;
		return -1;
	}

	/** A transfer's task is disposed when the transfer has ended. */
	static void awaitDisposed(HLClientConnection hlc, int trans) throws InterruptedException {
		for (int i = 0; i < 500 && hlc.getTask(trans) != null; i++) Thread.sleep(10);
		assertNull(hlc.getTask(trans));
	}

	@Test
	void login() throws Exception {
		Recorder r = new Recorder();
		connect("loginuser", r).close();
		assertEquals("agreement:the agreement", r.await("agreement:"));
		// freePort's socket is already closed, so nothing listens there and login fails while
		// connecting.
		assertThrows(IOException.class, () -> new HLClientConnection("127.0.0.1", freePort()).login("a", "b", "c", 1));
	}

	@Test
	void chatReachesEveryUser() throws Exception {
		Recorder ra = new Recorder(), rb = new Recorder();
		HLClientConnection a = connect("chatter", ra), b = connect("listener", rb);
		a.sendChat("hello all");
		// The sender gets its own chat back in the same formatted line as the listener.
		assertEquals("chat:\r      chatter:  hello all", ra.await("chat:"));
		assertEquals("chat:\r      chatter:  hello all", rb.await("chat:"));
		a.close();
		b.close();
	}

	@Test
	void privateMessage() throws Exception {
		Recorder ra = new Recorder(), rb = new Recorder();
		HLClientConnection a = connect("sender", ra), b = connect("receiver", rb);
		ra.await("complete:" + a.sendMessage(sockOf(a, "receiver"), "psst"));
		assertEquals("message:" + sockOf(a, "sender") + ":sender:psst", rb.await("message:"));
		// Socket 9999 matches no user here, so the error carries the id of this sendMessage.
		assertEquals("error:" + a.sendMessage(9999, "lost") + ":no such user", ra.await("error:"));
		a.close();
		b.close();
	}

	@Test
	void userListAndInfo() throws Exception {
		Recorder r = new Recorder();
		HLClientConnection a = connect("lister", r);
		int sock = sockOf(a, "lister");
		assertTrue(r.await("users:").contains(":lister=" + sock));
		int trans = a.getUserInfo(sock);
		assertTrue(r.await("info:" + trans).contains("lister"));
		a.close();
	}

	@Test
	void joinAndLeave() throws Exception {
		Recorder ra = new Recorder();
		HLClientConnection a = connect("stayer", ra), b = connect("visitor", new Recorder());
		String change = ra.await("change:visitor:");
		b.close();
		// The change event ends with the visitor's socket, and the leave event must carry the same
		// one.
		ra.await("leave:" + change.substring("change:visitor:".length()));
		a.close();
	}

	@Test
	void newsPostReachesEveryUser() throws Exception {
		Recorder ra = new Recorder(), rb = new Recorder();
		HLClientConnection a = connect("poster", ra), b = connect("reader", rb);
		ra.await("complete:" + a.postNews("big news"));
		rb.await("post:big news");
		ra.await("post:big news");
		// The news answer's container holds a String that starts with the post just made.
		assertTrue(((String) b.getTask(b.getNews()).getCDT().get()).startsWith("big news"));
		a.close();
		b.close();
	}

	@Test
	void fileLists() throws Exception {
		Recorder r = new Recorder();
		HLClientConnection a = connect("browser", r);
		// The substring needs sub to follow readme.txt directly, so readme.txt.finf and
		// readme.txt.rsrc must not be listed between them.
		assertTrue(r.await("files:" + a.getFileList("")).contains(":readme.txt=TEXT:sub=fldr"));
		assertTrue(r.await("files:" + a.getFileList("sub")).contains(":inner.txt="));
		// Two names are sent as a folder field with a count of 2; the outer folder does not exist.
		assertEquals("error:" + a.getFileList("nowhere/deeper") + ":no such folder", r.await("error:"));
		a.close();
	}

	@Test
	void download() throws Exception {
		Recorder r = new Recorder();
		HLClientConnection a = connect("downloader", r);
		File got = new File(local, "readme.txt");
		// With no slash, lastIndexOf gives -1, so the whole path is the file name. The folder is
		// then "", which dirField leaves out of the packet.
		awaitDisposed(a, a.getFile("readme.txt", got, r));
		assertEquals("the data fork", new String(Files.readAllBytes(got.toPath())));
		ByteArrayOutputStream rsrc = new ByteArrayOutputStream();
		ResourceInputStream in = new ResourceInputStream(got);
		for (int b; (b = in.read()) != -1;) rsrc.write(b);
		in.close();
		assertEquals("the resource fork", rsrc.toString());
		assertEquals("TEXT", new String(MacFileUtils.getFileType(got)));
		assertEquals("ttxt", new String(MacFileUtils.getFileCreator(got)));
		r.await("start:readme.txt");
		r.await("stop");

		assertEquals("error:" + a.getFile("sub/missing.txt", new File(local, "m"), r) + ":no such file", r.await("error:"));

		// This name is 47 characters long, and the file is then looked for under
		// FilenameQualifier.qualify of it rather than under the name passed in.
		String longName = "a local name that is longer than thirty-one.txt";
		awaitDisposed(a, a.getFile("sub/inner.txt", new File(local, longName), r));
		assertEquals("x", new String(Files.readAllBytes(new File(local, FilenameQualifier.qualify(longName)).toPath())));
		a.close();
	}

	/** The resource fork is kept when it reaches the client only after the data fork is written. */
	@Test
	void lateResourceForkIsKept() throws Exception {
		byte[] flat = StandInServer.flatten(new File(served, "readme.txt"));
		// macr is 16 plus the 17 bytes of the resource fork: 33 bytes at the end of the flattened
		// file, written only after a 300 ms pause.
		int macr = 16 + "the resource fork".length();
		ServerSocket xfer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = xfer.accept()) {
				// The client's first 16 bytes are read and not checked before the file is sent.
				s.getInputStream().readNBytes(16);
				s.getOutputStream().write(flat, 0, flat.length - macr);
				Thread.sleep(300);
				s.getOutputStream().write(flat, flat.length - macr, macr);
			} catch (Exception e) {
			}
		}).start();
		HLClientConnection hlc = new HLClientConnection("127.0.0.1", xfer.getLocalPort() - 1);
		Transfer xf = new Transfer();
		xf.local = new File(local, "late.txt");
		xf.meter = new Recorder();
		// No login or task is made: the Transfer is placed in transfers under 0 by hand, and
		// recvFileGet is called on this thread with a fresh header and null streams.
		hlc.transfers.put(Integer.valueOf(0), xf);
		hlc.hlr.recvFileGet(hlc.hlp.new hx_hdr(), null, null);
		// recvFileGet has returned by here. The assertion then requires the late bytes to have
		// reached late.txt.rsrc.
		xfer.close();
		assertEquals("the resource fork", new String(Files.readAllBytes(new File(local, "late.txt.rsrc").toPath())));
	}

	@Test
	void upload() throws Exception {
		Recorder r = new Recorder();
		HLClientConnection a = connect("uploader", r);
		File up = new File(local, "up.bin");
		Files.write(up.toPath(), "uploaded data".getBytes());
		// Writes a 13-byte resource fork and then sets type and creator, so the upload has both
		// forks and Finder info to send.
		ResourceOutputStream out = new ResourceOutputStream(up);
		out.write("uploaded rsrc".getBytes(), 0, 13);
		out.close();
		MacFileUtils.setFileTypeAndCreator(up, "BINA".getBytes(), "hDmp".getBytes());
		a.putFile(up, "sub", r);
		File kept = new File(served, "sub/up.bin");
		// Polls for up to about 5 seconds until the served copy holds the full data fork, because
		// putFile returns before the upload ends.
		for (int i = 0; i < 500 && !(kept.exists() && new String(Files.readAllBytes(kept.toPath())).equals("uploaded data")); i++) Thread.sleep(10);
		assertEquals("uploaded data", new String(Files.readAllBytes(kept.toPath())));
		assertEquals("uploaded rsrc", new String(Files.readAllBytes(new File(served, "sub/up.bin.rsrc").toPath())));
		// Only the first 8 bytes of the .finf file are compared: type, then creator.
		assertEquals("BINAhDmp", new String(Files.readAllBytes(new File(served, "sub/up.bin.finf").toPath()), 0, 8));
		r.await("start:up.bin");
		r.await("stop");
		a.close();
	}
}
