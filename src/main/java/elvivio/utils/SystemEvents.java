/*
 * Registers itself with MRJ for the open, print, quit and about application events when
 * constructed. It then passes each event to every registered SystemEventHandler in the order they
 * were added. Open and print events for a file arrive as handleOpenFile and handlePrintFile, and
 * are passed on as handleOpenDocument and handlePrintDocument.
 */
package elvivio.utils;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJOpenDocumentHandler;
import com.apple.mrj.MRJPrintDocumentHandler;
import com.apple.mrj.MRJQuitHandler;

import java.io.File;
import java.util.Vector;

/** Passes the MRJ application events (open, print, quit and about) on to
    every registered SystemEventHandler.
    
    To use this class, simply instantiate it; it registers itself with MRJ.
 */
public class SystemEvents implements 
    MRJOpenDocumentHandler,
    MRJPrintDocumentHandler,
    MRJAboutHandler,
    MRJQuitHandler {

	/**
	 * A handler added twice is called twice per event, and each unregister removes only its first
	 * occurrence.
	 */
	Vector systemEventHandlers;
	
	public SystemEvents() { 
	    // The list is built before registering, so an event that arrives at once finds an empty
	    // list.
	    systemEventHandlers=new Vector();
	    MRJApplicationUtils.registerOpenDocumentHandler(this);
	    MRJApplicationUtils.registerPrintDocumentHandler(this);
	    MRJApplicationUtils.registerQuitHandler(this);
	    MRJApplicationUtils.registerAboutHandler(this);
	}
	
	public void registerSystemEventHandler(SystemEventHandler obj) {
		systemEventHandlers.addElement(obj);
	}

	public void unregisterSystemEventHandler(SystemEventHandler obj) {
		systemEventHandlers.removeElement(obj);
	}
	
	public final void handleQuit() { 
		int i;
		// The size is read on each pass. If a handler unregisters itself during the loop, the next
		// handler shifts into its slot and is skipped for that event.
		for (i=0;i<systemEventHandlers.size();i++) {
			((SystemEventHandler)systemEventHandlers.elementAt(i)).handleQuit(); 
		}
	}

	public final void handleOpenFile(File f) { 
		int i;
		for (i=0;i<systemEventHandlers.size();i++) {
			((SystemEventHandler)systemEventHandlers.elementAt(i)).handleOpenDocument(f); 
		}
	}
	public final void handlePrintFile(File f) {
		int i;
		for (i=0;i<systemEventHandlers.size();i++) {
			((SystemEventHandler)systemEventHandlers.elementAt(i)).handlePrintDocument(f); 
		}
	}

	public final void handleAbout() {
		int i;
		for (i=0;i<systemEventHandlers.size();i++) {
			((SystemEventHandler)systemEventHandlers.elementAt(i)).handleAbout(); 
		}
	}
    
}
