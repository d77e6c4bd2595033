// Stand-in for the analytics Tracker of play-services-analytics, which no registry serves here (described below).
package com.google.android.gms.analytics;

/**
 * Stand-in for the Google Analytics Tracker of play-services-analytics, which this build cannot
 * fetch. It only gives SFApplication.getDefaultTracker() and SFMainActivity their type; no method
 * is called on it, and SFApplication.logEvent/logScreen write to Logcat instead.
 */
public class Tracker {
}
