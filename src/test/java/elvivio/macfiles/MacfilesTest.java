/*
 * Tests the macfiles classes on a temporary folder. A resource fork is written, partly overwritten
 * and read back, and type and creator are set and read through MacFileUtils. A Transferrer copies
 * a fork while a Meter records what it reports, for a whole copy, a short input and a cancel.
 */
package elvivio.macfiles;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import elvivio.utils.Meterable;

class MacfilesTest {
	@TempDir
	File dir;

	/** Records what a transfer reports, and keeps the Transferrer it is given. */
	static class Meter implements Meterable {
		Vector events = new Vector();
		Transferrer transferrer;

		public void setTransferrer(Transferrer t) { transferrer = t; }
		public void start(String name, int length) { events.addElement("start"); }
		public void progress(int bytesSoFar) {}
		public void stop() { events.addElement("stop"); }
		public void error(Throwable t) { events.addElement("error"); }
	}

	@Test
	void resourceForkWrittenIsReadBack() throws IOException {
		File f = new File(dir, "file");
		Files.write(f.toPath(), new byte[] { 1 });
		ResourceOutputStream out = new ResourceOutputStream(f);
		out.write(0xFF);
		// Bytes 2 to 4 of "xxbcd" add bcd, so the fork holds FF b c d until seek(2) overwrites the
		// c with C.
		out.write("xxbcd".getBytes(), 2, 3);
		out.seek(2);
		out.write('C');
		out.close();

		ResourceInputStream in = new ResourceInputStream(f);
		// The one-byte data fork is not counted: available reports only the resource fork's 4
		// bytes.
		assertEquals(4, in.available());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) bytes.write(b);
		in.close();
		assertArrayEquals(new byte[] { (byte) 0xFF, 'b', 'C', 'd' }, bytes.toByteArray());

		in = new ResourceInputStream(f);
		byte[] b = new byte[8];
		// Asks for 6 bytes at offset 2, but only 4 remain, so b[6] and b[7] stay 0 and the next
		// read gives -1.
		assertEquals(4, in.read(b, 2, 6));
		assertEquals(-1, in.read(b, 0, 1));
		in.close();
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xFF, 'b', 'C', 'd', 0, 0 }, b);

		assertThrows(IOException.class, () -> new ResourceInputStream(new File(dir, "missing")));
	}

	@Test
	void typeAndCreatorSetAreReadBack() throws IOException {
		File f = new File(dir, "file");
		Files.write(f.toPath(), new byte[0]);
		MacFileUtils.setFileTypeAndCreator(f, "TEXT".getBytes(), "ttxt".getBytes());
		assertEquals("TEXT", new String(MacFileUtils.getFileType(f)));
		assertEquals("ttxt", new String(MacFileUtils.getFileCreator(f)));
		assertThrows(IOException.class, () -> MacFileUtils.getFileType(new File(dir, "missing")));
	}

	@Test
	void transferCopiesTheForkWhole() throws Exception {
		// Each byte holds its index cut to 8 bits, so a chunk copied out of order or dropped
		// changes the result.
		byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		Meter meter = new Meter();
		Transferrer t = new Transferrer(meter);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.start("file", data.length);
		t.transferDataFork(new DataInputStream(new ByteArrayInputStream(data)), new DataOutputStream(out), data.length);
		t.stop();
		assertArrayEquals(data, out.toByteArray());
		assertEquals("[start, stop]", meter.events.toString());
	}

	@Test
	void inputErrorReachesTheMeterAndIsThrown() {
		Meter meter = new Meter();
		Transferrer t = new Transferrer(meter);
		// Twenty bytes are asked of a 10-byte input, so reading runs out. The meter gets error,
		// and no start, since start was never called on t.
		assertThrows(IOException.class, () -> t.transferDataFork(new DataInputStream(new ByteArrayInputStream(new byte[10])),
				new DataOutputStream(new ByteArrayOutputStream()), 20));
		assertEquals("[error]", meter.events.toString());
	}

	@Test
	@Timeout(10)
	void cancelEndsTheTransfer() throws IOException {
		Meter meter = new Meter();
		Transferrer t = new Transferrer(meter);
		// The pipe's writer never writes, so a read waits with no data. Only the cancel 300 ms
		// later can end the transfer, and that relies on the meter having been handed this
		// Transferrer by then.
		PipedInputStream never = new PipedInputStream(new PipedOutputStream());
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			meter.transferrer.setInterrupted(true);
		}).start();
		assertThrows(InterruptedException.class, () -> t.transferDataFork(new DataInputStream(never),
				new DataOutputStream(new ByteArrayOutputStream()), 10));
		// A cancel is not reported to the meter, neither as an error nor as a stop.
		assertTrue(meter.events.isEmpty());
	}
}
