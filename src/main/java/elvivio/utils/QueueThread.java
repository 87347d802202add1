/*
 * Hands out one turn at a time to Queueable requesters. add grants at once and returns false when
 * idle, otherwise queues the requester and returns true. When the current holder calls remove,
 * busy clears and the internal thread is notified; that thread then grants and records the oldest
 * queued requester.
 */
package elvivio.utils;

import java.util.Vector;

public class QueueThread implements Runnable {
	Vector queue;
	Thread thread;
	boolean busy=false;
	Queueable monitor;
	
	public QueueThread() {
		queue = new Vector();
		thread = new Thread(this);
		thread.start();
	}
	
	public synchronized boolean add(Queueable waitingMonitor) {
		boolean q=true;
		if (!busy) {
			busy=true;
			waitingMonitor.granted();
			monitor=waitingMonitor;
			q=false;
		} else {
			synchronized(queue) { queue.addElement(waitingMonitor); }
		}
		return q;
	}
	
	public synchronized void remove(Queueable waitingMonitor) {
		if (waitingMonitor==monitor) { 
			busy=false;
			notify();
			DebuggerOutput.debug(new StringBuffer("remove, busy = ").append(busy).append(", notified").toString()); 
		} else synchronized (queue) { queue.removeElement(waitingMonitor); } 
	}
	
	public synchronized Queueable getMonitor() {
		return monitor;
	}
	
	public synchronized void run() {
		for (;;) {
			try { 
				DebuggerOutput.debug(new StringBuffer("busy = ").append(busy).append(", now waiting...").toString());
				// Sleeps while a turn is held or nothing waits; after any wake the check below
				// re-tests both conditions, so an early wake grants nothing.
				if (busy || queue.isEmpty()) wait();  
				DebuggerOutput.debug(new StringBuffer("busy = ").append(busy).append(", woke up").toString());
				} 
			catch (InterruptedException e) {}
			synchronized (queue) {
				if (queue.size()>0 && !busy) {
					busy=true;
					DebuggerOutput.debug(new StringBuffer("busy = ").append(busy).append(", granting request from run (queue size = ").append(queue.size()).append(")").toString());
					((Queueable)queue.elementAt(0)).granted();
					monitor=(Queueable)queue.elementAt(0);
					queue.removeElementAt(0);
				}
			}
		}
	}
}
