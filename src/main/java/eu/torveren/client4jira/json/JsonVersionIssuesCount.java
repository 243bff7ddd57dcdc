/*
 * Counts of issues fixed in and affected by a version. The fields are package-private.
 */
package eu.torveren.client4jira.json;

public class JsonVersionIssuesCount {
    String self;
    int issuesFixedCount;
    int issuesAffectedCount;
}
