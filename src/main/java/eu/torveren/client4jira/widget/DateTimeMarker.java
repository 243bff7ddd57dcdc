/*
 * Declares an empty package-private class with no fields or methods.
 */
package eu.torveren.client4jira.widget;

class DateTimeMarker {
}
