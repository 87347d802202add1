/*
 * Copies a fixed number of bytes from a DataInput to a DataOutput in chunks of at most 1024. Each
 * chunk is added to the parent's running total, and any IOException is handed to the parent.
 */
package elvivio.macfiles;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Streams bytes from a DataInput to a DataOutput (!)
 */
class DataStreamer implements Runnable {
	
	DataInput in;
	DataOutput out;
	int length;
	final int BUF_SIZE = 1024;
	
	Transferrer parent;
	
	DataStreamer(DataInput in, DataOutput out, int length, Transferrer parent) {
		this.in = in;
		this.out = out;
		this.length = length;
		this.parent = parent; 	
	}
	
	public void run() {
		try {
			byte[] buffer = new byte[BUF_SIZE];
			int size = 0;
			while (length > 0) {
				// Takes a full buffer or the remainder, so a length of 2500 is copied as 1024,
				// 1024 and 452.
				size = (length > buffer.length) ? buffer.length : length;
				in.readFully(buffer, 0, size);
				out.write(buffer, 0, size);
				length -= size;
				// The parent's updater thread reads this total to report progress.
				parent.total += size;
			}
		} catch (IOException e) { parent.error(e); }
	}
}
