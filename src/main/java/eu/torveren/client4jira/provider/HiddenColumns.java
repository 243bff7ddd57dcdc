/*
 * Empty marker; direct implementers get hidden and hidden_ts columns in SqlUtils.createTableSql.
 */
package eu.torveren.client4jira.provider;

public interface HiddenColumns {
}
