/*
 * Declares no members; it only marks itself as a NativeObject.
 */
package elvivio.utils;

import com.apple.NativeObject;

public class Notifier implements NativeObject {
    
}
