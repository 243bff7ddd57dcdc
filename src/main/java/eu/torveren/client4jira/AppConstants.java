/*
 * Holds no members and, being final, cannot be subclassed.
 */
package eu.torveren.client4jira;

public final class AppConstants {
}
