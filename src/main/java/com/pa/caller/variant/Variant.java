/*
 * Fixed flags marking this build as paid; isFree always returns false.
 */
package com.pa.caller.variant;

public class Variant {

	public static boolean isPaid() {
		return true;
	}

	public static boolean isFree() {
		return false;
	}
	
	
}
