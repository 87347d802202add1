package elvivio.utils;

import elvivio.macfiles.Transferrer;

/**
 * A progress display that the library's caller hands in with a transfer.
 */
public interface Meterable {

	/** Gives the meter the transfer, which it can cancel through setInterrupted. */
	public void setTransferrer(Transferrer t);

	public void start(String name, int length);

	public void progress(int bytesSoFar);

	public void stop();

	public void error(Throwable t);

}
