/*
 * Marker that gives direct implementers jira_id, name, url and description columns in
 * SqlUtils.createTableSql.
 */
package eu.torveren.client4jira.provider;

public interface DescribedUrlColumns extends ExtendedSyncedTable {
}
