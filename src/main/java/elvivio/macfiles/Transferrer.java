package elvivio.macfiles;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import elvivio.utils.DebuggerOutput;
import elvivio.utils.Meterable;

/** Copies a fork from a DataInput to a DataOutput on a streamer thread, while an
    updater thread reports the number of bytes transferred to a Meterable.
    
    Subclass and override header() and cleanup() to write or fix up
    format-specific data.
 */                             
public class Transferrer implements Runnable {
	
	/**
	 * Written by the streamer thread and read by the updater, which reports it to the meter.
	 */
	int total;
	Thread streamer;
	Thread updater;
	Throwable error;
	boolean interrupted = false;

	Meterable meter;
	
	int data_len,rsrc_len;

	static final int BUF_SIZE = 1024;

	public Transferrer(Meterable meter) {
		this.meter = meter;
		meter.setTransferrer(this);
	}

	public void start(String filename, int length) { 
		meter.start(filename, length);
	}
	
	/** Transfers a data fork. */

	public void transferDataFork(DataInput in, DataOutput out, int len) throws IOException,InterruptedException {
		data_len=len;
		transfer(in, out, len);
	}
	
	/** Transfers a resource fork. */
	
	public void transferResourceFork(DataInput in, DataOutput out, int len) throws IOException,InterruptedException {
		rsrc_len=len;
		transfer(in, out, len);
	}
	
	/** Copies len bytes on a streamer thread while the updater thread reports progress,
	    and waits for the copy to finish. */
	
	public void transfer(DataInput in, DataOutput out, int len) throws IOException,InterruptedException {
		// The updater runs for the whole copy and is stopped below once the streamer ends.
		updater = new Thread(this);
		updater.setPriority(Thread.MIN_PRIORITY);
		updater.start();
		streamer = new Thread(new DataStreamer(in, out, len,this));
		streamer.setPriority(Thread.MIN_PRIORITY);
		streamer.start();
		try {
			// Returns when every byte is copied, or when the streamer ends early through
			// setInterrupted or an IOException; an interrupt of the caller cancels as setInterrupted does.
			streamer.join();
		} catch (InterruptedException silly) { setInterrupted(true); }
		updater.stop();
		// A cancel is reported before any error, so a cancelled copy never reaches meter.error.
		if (interrupted) throw new InterruptedException();
		if (error != null) {
			DebuggerOutput.debug(new StringBuffer("transfer: abnormal completion: ").append(error).toString());
			// Pass it on to the meter after the transfer
			meter.error(error);
			// Only an IOException is rethrown, as a new one with the same message; anything else
			// reaches only the meter.
			if (error instanceof IOException) throw new IOException(error.getMessage());
		}
	}

	public void setInterrupted(boolean b) {
		interrupted=b;
		// Stopping the streamer ends the join in transfer, which then throws InterruptedException.
		if (streamer!=null) streamer.stop();
	}
	
	/** Called when the transfer finishes. */
	
	public void stop() {
		meter.stop();
	}
	
	/** Called when the streamer thread encounters an error. */
	
	public void error(Exception x) { this.error = x; }
	
	/** Updater thread: reports progress every second until interrupted. **/
	
	public synchronized void run() { 
		// Progress goes to the meter at most once a second; setting interrupted ends the loop.
		try { while (!interrupted) { wait(1000); meter.progress(total); } }
		catch (InterruptedException ignored) {}
	}  
	
	/** Writes necessary header info to OutputStream. Does nothing by default, 
	    override in subclass. */
	
	public void header(DataOutput out,String filename,String type,String creator,String comment,long d,long r,int c) throws IOException { }
	
	/** Fixes up the output after a transfer. Does nothing by default, override in subclass. */
	
	public void cleanup(DataOutput out) throws IOException { }

}
