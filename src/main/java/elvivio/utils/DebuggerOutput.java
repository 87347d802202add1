package elvivio.utils;

import java.util.Hashtable;

/** A class for general debugging. Stores debugging state globally, but
    defaults to off mode. Set the static field on to true to enable output.
 */
public class DebuggerOutput {

	/**
	 * Being final and false, every method below does nothing, and clues and isolator stay null.
	 */
	static final boolean on = false;
	static Hashtable clues;
	static String[] isolator; // contains list of clues that should be traced

	public static void setDebuggerState() {
		if (on) clues= new Hashtable();
	}

	public static void newClue(String key,String value) {
		if (on) clues.put(key, value);
	}
	
	public static void clue(String key,String value) {
		if (on) {
			// Only keys first added by newClue are updated; other keys are ignored.
			if (clues.containsKey(key))
				clues.put(key, value);
		}
	}
	
	public static boolean isIsolatedClue(String key) {
		if (on)
		  if (isolator.length!=0) {
			boolean yesorno=false;
			for (int i=0;i<isolator.length;i++) 
				if (isolator[i]==key) yesorno = true;
			return yesorno;
		  } else  return true;
		else return false;
	}
	
	/** Restricts tracing to the clues on the list; an empty list traces all clues.
	 */
	public static void isolateClues(String[] a) {
		if (on) isolator=a;
	}
	
	public static void debug(String message) {
		if (on)
			new Throwable(message).printStackTrace();
	}
	
	public static void tell(String DisplayedMessage) {
		if (on)
			System.out.println(DisplayedMessage);
	}
}
