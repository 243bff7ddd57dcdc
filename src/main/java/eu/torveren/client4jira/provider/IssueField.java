/*
 * Enumerates the column names used in issue queries, each convertible to its lowercase form. The
 * constants cover priority, status, resolution, issue type, assignee, reporter, project and
 * account details.
 */
package eu.torveren.client4jira.provider;

import java.util.Locale;

/**
 * Column names used in issue queries.
 */
public enum IssueField {
    PRIORITY,
    PRIORITY_ICON,
    PRIORITY_ORDER,
    STATUS,
    STATUS_ICON,
    STATUS_ORDER,
    RESOLUTION,
    RESOLUTION_ICON,
    RESOLUTION_ORDER,
    ISSUE_TYPE,
    ISSUE_TYPE_ICON,
    ISSUE_TYPE_SUBTASK,
    STATUS_INWARD,
    STATUS_INWARD_ICON,
    ASSIGNEE,
    ASSIGNEE_NAME,
    REPORTER,
    REPORTER_NAME,
    PROJECT_ID,
    ISSUE_ID,
    USERNAME,
    PROJECT_NAME,
    ACCOUNT_NAME,
    ACCOUNT_ID;

    /**
     * Uses Locale.ROOT, so ISSUE_TYPE always yields "issue_type" whatever the device's default
     * locale is.
     */
    public String toLowerName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
