/*
 * Declares an empty package-private class with no members.
 */
package eu.torveren.client4jira.fragments;

class Placeholder {
}
