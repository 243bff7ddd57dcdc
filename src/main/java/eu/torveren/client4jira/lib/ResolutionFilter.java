/*
 * Resolution states that buildBasic can require; ALL adds no condition.
 */
package eu.torveren.client4jira.lib;

public enum ResolutionFilter {
    ALL,
    RESOLVED,
    OPEN;
}
