/*
 * Queues byte arrays and writes them in order, on this thread, to one output stream. write() waits
 * until run() has started, appends under the vector's lock, then notifies. run() drains the queue
 * from the front, flushing after each array.
 */
package elvivio.hotline;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import elvivio.utils.DebuggerOutput;

class WriterThread extends Thread {
    Vector data;

    DataOutputStream dos;

    boolean running = false;

    public WriterThread(DataOutputStream os) {
        dos = os;
        data = new Vector();
    }

    public synchronized void run() {
        // This notify releases any write() blocked before start.
        this.running = true;
        this.notify();
        while (true) {
            try {
                DebuggerOutput.debug("writerthread waiting...");
                // run() holds this monitor except while waiting, so write() can only enqueue
                // during this wait, and its notify always finds this thread waiting.
                this.wait();
                DebuggerOutput.debug("writerthread waking up from wait()");
                synchronized (this.data) {
                    while (!this.data.isEmpty()) {
                        DebuggerOutput.debug("writer thread writing data (" + ((byte[]) this.data.elementAt(0)).length + ")...");
                        this.dos.write((byte[]) this.data.elementAt(0));
                        this.dos.flush();
                        // An array is removed only after it is written and flushed, so after an
                        // IOException it stays first and is retried on the next wakeup.
                        this.data.removeElementAt(0);
                    }
                }
            } catch (InterruptedException ie) {
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public synchronized void write(byte[] bytes) {
        try {
            if (!this.running)
            {
                this.wait();
            }
        } catch (InterruptedException e) {
        }
        synchronized (data) {
            this.data.addElement(bytes);
        }
        DebuggerOutput.debug("writerthread notifying");
        this.notify();
    }
}
