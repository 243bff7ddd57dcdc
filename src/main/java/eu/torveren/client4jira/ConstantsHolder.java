/*
 * Declares a public final class with no fields or methods.
 */
package eu.torveren.client4jira;

public final class ConstantsHolder {}
