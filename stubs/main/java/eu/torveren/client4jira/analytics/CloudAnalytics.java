/*
 * Stand-in for the "google" flavour's analytics service wrapper, written for this project's build,
 * tests and start: it is not the analytics SDK and sends nothing. base/DrawerActivity constructs it
 * with no arguments only when the flavour is "google"; this "web" build uses noop.NullTracker,
 * whose no-op methods it takes over.
 */
package eu.torveren.client4jira.analytics;

import eu.torveren.client4jira.noop.NullTracker;

public class CloudAnalytics extends NullTracker {
}
