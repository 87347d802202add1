package elvivio.utils;

/** Exceptions that should only appear during debug time, but that have
    no other value (generic exceptions... ugh)
 */
class DebuggerException extends Exception {
	/**
	 * Carries only a message, so these are told apart by type alone.
	 */
	DebuggerException(String s) { super(s); }
}
