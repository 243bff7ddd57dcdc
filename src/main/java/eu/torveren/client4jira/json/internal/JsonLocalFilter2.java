/*
 * Holds a local filter's conditions as public fields with no logic of its own. Version, resolution
 * and component conditions carry an operator with their values, and user and date conditions carry
 * option positions with up to two values. Priority, issue type and status are plain collections,
 * any unset field stays null, and isWatching defaults to false.
 */
package eu.torveren.client4jira.json.internal;

import eu.torveren.client4jira.json.JsonIssueType;
import eu.torveren.client4jira.json.JsonPriority;
import eu.torveren.client4jira.json.JsonProjectHeader;
import eu.torveren.client4jira.json.JsonStatus;

import java.util.Collection;
import java.util.List;

/**
 * Definition of a local filter, stored as JSON in the filter's url column and turned into JQL by
 * JqlBuilder.applyFilter.
 */
public class JsonLocalFilter2 {
    public String projectKey;
    public List<JsonProjectHeader> projects;
    public JsonLocalFilterMultiValue2 fixVersion;
    public JsonLocalFilterMultiValue2 affectsVersion;
    public JsonLocalFilterMultiValue2 resolution;
    public JsonLocalFilterMultiValue2 components;
    public Collection<JsonPriority> priority;
    public Collection<JsonIssueType> issueType;
    public Collection<JsonStatus> status;
    public JsonLocalFilterItem assignee;
    public JsonLocalFilterItem reporter;
    public JsonLocalFilterItem created;
    public JsonLocalFilterItem resolved;
    public JsonLocalFilterItem updated;
    public JsonLocalFilterItem dueDate;
    public boolean isWatching;
}
