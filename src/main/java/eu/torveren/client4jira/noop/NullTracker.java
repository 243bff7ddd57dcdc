/*
 * Implements the session, flush and event calls of AnalyticsTracker with empty bodies. Callers may
 * invoke them in any order, with or without a value, and nothing is recorded or sent.
 */
package eu.torveren.client4jira.noop;

import android.app.Activity;
import android.content.Context;

import eu.torveren.client4jira.base.AnalyticsTracker;

/**
 * Analytics of the web flavor: records nothing.
 */
public class NullTracker implements AnalyticsTracker {

    @Override
    public void startSession(Activity activity) {
    }

    @Override
    public void stopSession(Activity activity) {
    }

    @Override
    public void flushEvents(Context who) {
    }

    @Override
    public void trackEvent(Context who, String category, String action, String label) {
    }

    @Override
    public void trackEventValue(Context who, String category, String action, String label, long value) {
    }
}
