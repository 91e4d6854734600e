/*
 * Application subclass that stores itself in a static field during onCreate, so getInstance
 * returns null until then; isPaidVersion comes from Variant.
 */
package com.pa.caller.app;

import android.app.Application;

import com.pa.caller.util.Logger;
import com.pa.caller.variant.Variant;

public class CallerTalkerApp extends Application {

	private static CallerTalkerApp instance;

	public static CallerTalkerApp getInstance() {
		return instance;
	}

	public boolean isPaidVersion() {
		return !Variant.isFree();
	}

	@Override
	public void onCreate() {

		super.onCreate();
		Logger.log("Variant : Paid");
		instance = this;

	}
}
