/*
 * QueueThread calls granted() when this object's turn begins.
 */
package elvivio.utils;

public interface Queueable {

	public void granted();

}
