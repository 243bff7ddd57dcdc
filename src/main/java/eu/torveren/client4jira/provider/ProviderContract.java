/*
 * Declares an interface with no members, so implementing it adds nothing to a class.
 */
package eu.torveren.client4jira.provider;

public interface ProviderContract {
}
