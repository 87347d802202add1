/*
 * Receives the quit, open, print and about events that SystemEvents forwards.
 */
package elvivio.utils;

import java.io.File;

public interface SystemEventHandler {

	void handleQuit();

	void handleOpenDocument(File f);

	void handlePrintDocument(File f);

	void handleAbout();

}
