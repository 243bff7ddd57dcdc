/*
 * Stand-in for the "google" flavour's analytics service wrapper, written for this project's build,
 * tests and start: it is not the analytics SDK and sends nothing. base/DrawerActivity constructs it
 * with no arguments only when the flavour is "google"; this "web" build uses noop.NullTracker.
 */
package eu.torveren.client4jira.analytics;

import android.app.Activity;
import android.content.Context;

import eu.torveren.client4jira.base.AnalyticsTracker;

public class CloudAnalytics implements AnalyticsTracker {

    @Override
    public void startSession(Activity activity) {
        // no analytics service in this build
    }

    @Override
    public void stopSession(Activity activity) {
        // no analytics service in this build
    }

    @Override
    public void flushEvents(Context who) {
        // nothing is collected, so nothing to send
    }

    @Override
    public void trackEvent(Context who, String category, String action, String label) {
        // events are dropped
    }

    @Override
    public void trackEventValue(Context who, String category, String action, String label, long value) {
        // events are dropped
    }
}
