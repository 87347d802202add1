/*
 * Checks the elvivio.utils helpers: system events reaching only the handlers still registered,
 * QueueThread granting queued jobs one at a time in order, and text padding, replacing and
 * filename shortening.
 */
package elvivio.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void systemEventsReachEachRegisteredHandler() {
		Vector events = new Vector();
		class Handler implements SystemEventHandler {
			String name;
			Handler(String n) { name = n; }
			public void handleQuit() { events.addElement(name + " quit"); }
			public void handleOpenDocument(File f) { events.addElement(name + " open " + f.getName()); }
			public void handlePrintDocument(File f) { events.addElement(name + " print " + f.getName()); }
			public void handleAbout() { events.addElement(name + " about"); }
		}
		SystemEvents se = new SystemEvents();
		Handler gone = new Handler("b");
		se.registerSystemEventHandler(new Handler("a"));
		se.registerSystemEventHandler(gone);
		// Handler "b" is removed before any event, so the expected list has only "a" entries.
		se.unregisterSystemEventHandler(gone);
		se.handleOpenFile(new File("x"));
		se.handlePrintFile(new File("y"));
		se.handleQuit();
		se.handleAbout();
		assertEquals("[a open x, a print y, a quit, a about]", events.toString());
	}

	@Test
	void queueGrantsOneAtATimeInOrder() throws InterruptedException {
		Vector granted = new Vector();
		Queueable[] q = new Queueable[3];
		for (int i = 0; i < 3; i++) {
			String name = "q" + i;
			q[i] = () -> granted.addElement(name);
		}
		QueueThread qt = new QueueThread();
		while (qt.thread.getState() != Thread.State.WAITING) Thread.sleep(10);
		// Add is expected to return false for the job granted at once and true for jobs that must
		// wait; only q0 is granted before any remove.
		assertFalse(qt.add(q[0]));
		assertTrue(qt.add(q[1]));
		assertTrue(qt.add(q[2]));
		assertEquals("[q0]", granted.toString());
		// Each remove lets the next job in on the queue thread, so the test polls with awaitSize
		// before asserting.
		qt.remove(q[0]);
		awaitSize(granted, 2);
		assertEquals("[q0, q1]", granted.toString());
		qt.remove(q[1]);
		awaitSize(granted, 3);
		assertEquals("[q0, q1, q2]", granted.toString());
	}

	static void awaitSize(Vector v, int size) throws InterruptedException {
		// Polls at most 500 times, 10 ms apart (about 5 s), and returns quietly on timeout, so the
		// next assertEquals reports the failure.
		for (int i = 0; i < 500 && v.size() < size; i++) Thread.sleep(10);
	}

	@Test
	void textHelpers() {
		// With 4, "ab" is expected to come out five characters long, and a longer string is left
		// whole.
		assertEquals("ab   ", TextUtils.pad("ab", 4));
		assertEquals("abcdef", TextUtils.pad("abcdef", 4));
		assertEquals("a_b", TextUtils.findAndReplace("/a//b/", "/", "_"));
		assertEquals("a_b", FilenameQualifier.qualify("a/b"));
		// The 40-character name is expected to shrink to 31: its first 14 characters, "...", then
		// its last 14, extension included.
		assertEquals("abcdefghijklmn...0123456789.txt", FilenameQualifier.qualify("abcdefghijklmnopqrstuvwxyz0123456789.txt"));
	}
}
