/*
 * Drives one session from main in a fixed order, waiting on each answered request before sending
 * the next. The same ClientExample object takes every server event, every transfer meter call and
 * the quit. Events arrive on the connection's own threads, so their printed lines can interleave
 * with main's progress. The connection is kept in the hlc field so that handleQuit, reached
 * through SystemEvents, can close it.
 */
package example;

import java.io.File;
import java.io.IOException;

import elvivio.hotline.HLClientConnection;
import elvivio.hotline.HLEventHandler;
import elvivio.hotline.HLProtocol;
import elvivio.hotline.Task;
import elvivio.macfiles.Transferrer;
import elvivio.utils.Meterable;
import elvivio.utils.SystemEventHandler;
import elvivio.utils.SystemEvents;

/**
 * A caller of the library: logs in, chats, asks for the user list, the news and the root file
 * list, downloads one served file into a local folder, uploads one local file, then quits
 * through SystemEvents. It prints what it receives.
 *
 * Arguments: host port nick remoteFile localFolder uploadFile
 */
public class ClientExample implements HLEventHandler, Meterable, SystemEventHandler {
	HLClientConnection hlc;

	public static void main(String[] args) throws Exception {
		ClientExample ex = new ClientExample();
		// args[0] is the host and args[1] the port; a port that is not a number throws
		// NumberFormatException before anything connects.
		ex.hlc = new HLClientConnection(args[0], Integer.parseInt(args[1]));
		ex.hlc.addHLEventHandler(ex);
		waitFor(ex.hlc, ex.hlc.login("guest", "", args[2], 128));
		// Chat is sent without expecting an answer, so no Task is kept for its id. waitFor on it
		// would fail on a null task, so the next request goes out at once.
		ex.hlc.sendChat("hello from " + args[2]);
		waitFor(ex.hlc, ex.hlc.getUserList());
		waitFor(ex.hlc, ex.hlc.getNews());
		// "" names the root, for which dirField returns null and no folder field is sent.
		waitFor(ex.hlc, ex.hlc.getFileList(""));
		// The download lands in args[4] under the last name of the remote path. Both transfers are
		// started before either is awaited, so they can run together.
		int get = ex.hlc.getFile(args[3], new File(args[4], new File(args[3]).getName()), ex);
		int put = ex.hlc.putFile(new File(args[5]), "", ex);
		waitForTransfer(ex.hlc, get);
		waitForTransfer(ex.hlc, put);

		// quit as the MRJ host would: through the SystemEvents
		SystemEvents events = new SystemEvents();
		events.registerSystemEventHandler(ex);
		events.handleQuit();
	}

	static void waitFor(HLClientConnection hlc, int trans) throws InterruptedException {
		// get blocks until the reply is put into the task's container. A transaction sent
		// unanswered has no task, so this throws NullPointerException on it.
		hlc.getTask(trans).getCDT().get();
	}

	/** A transfer's task is disposed when the transfer ends; a refused one ends with an error. */
	static void waitForTransfer(HLClientConnection hlc, int trans) throws InterruptedException {
		// Polls every 100 ms until the task is gone or its status reads 1, the error state; a
		// transfer that never ends keeps this loop going.
		Task t;
		while ((t = hlc.getTask(trans)) != null && t.getCDT().getCDTStatus() != 1) Thread.sleep(100);
	}

	public void handleQuit() {
		try {
			// An IOException from close is ignored so that quit is still printed.
			hlc.close();
		} catch (IOException e) {
		}
		System.out.println("quit");
	}

	public void handleOpenDocument(File f) {}

	public void handlePrintDocument(File f) {}

	public void handleAbout() {}

	public void handleChat(String chat) { System.out.println("chat:" + chat); }

	public void handleMessage(int sock, String nick, String msg) { System.out.println("message from " + nick + ": " + msg); }

	public void handleUserChange(int sock, String nick, int icon, int color) { System.out.println("user " + sock + ": " + nick); }

	public void handleUserLeave(int sock) { System.out.println("user " + sock + " left"); }

	public void handleNewsPost(String post) { System.out.println("news post: " + post); }

	public void handleAgreement(String agreement) { System.out.println("agreement: " + agreement); }

	public void handleTaskComplete(int trans) { System.out.println("task " + trans + " complete"); }

	public void handleTaskError(int trans, String error) { System.out.println("task " + trans + " error: " + error); }

	public void handleUserList(int trans, HLProtocol.hx_userlist_hdr[] users) {
		// Nicks arrive as bytes and are decoded with the platform's default charset.
		for (int i = 0; i < users.length; i++) System.out.println("user list: " + users[i].sock + " " + new String(users[i].nick));
	}

	public void handleUserInfo(int trans, String info) { System.out.println("user info: " + info); }

	public void handleFileList(int trans, HLProtocol.hx_filelist_hdr[] files) {
		for (int i = 0; i < files.length; i++)
			System.out.println("file: " + new String(files[i].fname) + " [" + new String(files[i].ftype) + "] " + files[i].fsize);
	}

	public void handleNews(int trans, String news) { System.out.println("news: " + news); }

	/**
	 * The Transferrer is not kept, so this client cannot cancel a transfer.
	 */
	public void setTransferrer(Transferrer t) {}

	public void start(String name, int length) { System.out.println("transfer of " + name + " (" + length + " bytes) started"); }

	public void progress(int bytesSoFar) { System.out.println("transferred " + bytesSoFar); }

	public void stop() { System.out.println("transfer done"); }

	public void error(Throwable t) { System.out.println("transfer failed: " + t); }
}
