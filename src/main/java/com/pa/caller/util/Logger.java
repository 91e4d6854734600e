package com.pa.caller.util;

/**
 * Every call is a no-op, although callers still build the message strings.
 */
public class Logger {
	
	// Logging is disabled; messages are discarded.
	public static void log(String s){
	}

}
