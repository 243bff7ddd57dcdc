/*
 * Operator entry inside an activity stream option. It declares no fields.
 */
package eu.torveren.client4jira.json;

public class ActivityStreamOptionOperator {
}
