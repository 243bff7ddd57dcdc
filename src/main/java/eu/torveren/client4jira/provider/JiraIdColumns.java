/*
 * Marker that extends BaseColumns; direct implementers get a jira_id INTEGER column in
 * SqlUtils.createTableSql.
 */
package eu.torveren.client4jira.provider;

import android.provider.BaseColumns;

public interface JiraIdColumns extends BaseColumns {
}
