/*
 * Plain data holder for the fields of a JIRA issue, with one public member per field and no logic.
 * Dates are split by type: created, updated and resolutiondate are Calendar, while duedate is
 * Date. parent and subtasks reuse JsonIssue, so an issue object can nest other issues.
 */
package eu.torveren.client4jira.json.issue;

import eu.torveren.client4jira.json.JsonAttachment;
import eu.torveren.client4jira.json.JsonComponent;
import eu.torveren.client4jira.json.JsonIssue;
import eu.torveren.client4jira.json.JsonIssueLink;
import eu.torveren.client4jira.json.JsonIssueType;
import eu.torveren.client4jira.json.JsonIssueWatchers;
import eu.torveren.client4jira.json.JsonIssueWorklog;
import eu.torveren.client4jira.json.JsonPriority;
import eu.torveren.client4jira.json.JsonProjectHeader;
import eu.torveren.client4jira.json.JsonResolution;
import eu.torveren.client4jira.json.JsonStatus;
import eu.torveren.client4jira.json.JsonTimeTracking;
import eu.torveren.client4jira.json.JsonUser;
import eu.torveren.client4jira.json.JsonVersion;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * Objekt modelující fieldy JIRA issue.
 *
 */
public class JsonIssueFields {

    public Collection<JsonAttachment> attachment;

    public Collection<JsonComponent> components;

    /**
     * Calendar, unlike duedate, which is a plain Date.
     */
    public Calendar created;

    public String description;

    public Date duedate;

    public String environment;

    public Collection<JsonVersion> fixVersions;

    public Collection<JsonIssueLink> issuelinks;

    public JsonIssueType issuetype;

    public Collection<String> labels;

    /**
     * Same JsonIssue type as the enclosing issue's holder, so parents nest recursively.
     */
    public JsonIssue parent;

    public JsonPriority priority;

    public JsonProjectHeader project;

    public JsonUser reporter;

    public JsonUser assignee;

    /**
     * Paged wrapper; the comments themselves sit in its comments list.
     */
    public IssueFieldComment comment;
    
    public Calendar resolutiondate;

    public JsonResolution resolution;

    public JsonStatus status;

    public String summary;

    public Collection<JsonIssue> subtasks;

    public JsonTimeTracking timetracking;

    public Calendar updated;

    /**
     * Separate from fixVersions, though both hold JsonVersion collections.
     */
    public Collection<JsonVersion> versions;
    
    public JsonIssueWorklog worklog;
    
    public JsonIssueWatchers watches;
}
