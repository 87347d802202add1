package elvivio.utils;

/**
 * The container a task carries for its reply: a status (0 waiting, 1 error, 2 done), an error
 * text, and the reply's result, which get() waits for.
 */
public class CommonDataType {
	int status = 0;
	String error;
	Object value;
	boolean filled = false;

	public synchronized int getCDTStatus() {
		return status;
	}

	public synchronized void setCDTStatus(int s) {
		status = s;
	}

	public synchronized void setCDTError(String e) {
		error = e;
	}

	public synchronized void put(Object o) {
		value = o;
		filled = true;
		notifyAll();
	}

	/** Waits until put has been called, then returns the value. */
	public synchronized Object get() throws InterruptedException {
		while (!filled) wait();
		return value;
	}
}
