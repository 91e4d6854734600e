package com.pa.caller.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pa.caller.donate.R;

import java.util.HashMap;

/**
 * Single process-wide holder for one Google Analytics tracker configured from R.xml.analytics.
 */
public class AnalyticsTracker {

	private static AnalyticsTracker instance;
	private Tracker tracker;

	public enum TrackerType {
		APP_TRACKER
	}

	private GoogleAnalytics analytics;
	HashMap<TrackerType, Tracker> trackers;

	/**
	 * Constructor for Analytics. Initializes the tracker of the type required.
	 * 
	 * @param context
	 *            The context required by G Analytics.
	 * @param type
	 *            The TrackerType - only 1 type added currently.
	 */
	private AnalyticsTracker(Context context, TrackerType type) {
		trackers = new HashMap<TrackerType, Tracker>();
		analytics = GoogleAnalytics.getInstance(context);
		if (trackers.containsKey(type) == false) {
			Tracker t = analytics.newTracker(R.xml.analytics);
			trackers.put(type, t);
		}

		tracker = trackers.get(type);
	}

	/**
	 * Gets the instance of the AnalyticsTracker.
	 * 
	 * @param context
	 *            The context
	 * @param type
	 *            The TrackerType
	 * @return AnalyticsTracker
	 */
	public static AnalyticsTracker getInstance(Context context, TrackerType type) {
		// A new instance is built whenever there is no instance yet or its analytics field is
		// null.
		if (instance == null || instance.analytics == null) {
			instance = new AnalyticsTracker(context, type);
		}
		return instance;
	}

	/**
	 * Send screen name as hit to google analytics
	 * 
	 * @param screen
	 *            The screen name
	 */

	public void sendScreenView(String screen) {
		tracker.setScreenName(screen);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Send an event to google analytics
	 */

	public void sendEvent(String category, String action, String label,
			Long value) {
		tracker.send(new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label).setValue(value).build());
	}
}
