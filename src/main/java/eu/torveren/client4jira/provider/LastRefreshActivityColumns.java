/*
 * Empty marker; direct implementers get a last_refresh_activity column that defaults to 0.
 */
package eu.torveren.client4jira.provider;

public interface LastRefreshActivityColumns {
}
