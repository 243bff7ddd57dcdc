/*
 * Empty marker; classes that declare it directly get an app_default column.
 */
package eu.torveren.client4jira.provider;

public interface AppDefaultColumns {
}
