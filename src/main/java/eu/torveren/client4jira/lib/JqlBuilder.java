/*
 * Builds a JQL query string from the criteria given to the add methods, setResolutionFilter and
 * applyFilter. buildBasic and build each append their clauses to one shared StringBuilder, joined
 * by " AND ". Calling either method again, or both, adds further clauses after the earlier ones,
 * so each builder yields one query. build prefers a field's names, then its selected objects' ids,
 * then a fallback operator clause. buildBasic uses only project keys, fix version and component
 * names and ids, and the resolution filter.
 */
package eu.torveren.client4jira.lib;

import eu.torveren.client4jira.json.AbstractJiraJsonObject;
import eu.torveren.client4jira.json.JsonIssueType;
import eu.torveren.client4jira.json.JsonPriority;
import eu.torveren.client4jira.json.JsonProjectHeader;
import eu.torveren.client4jira.json.JsonStatus;
import eu.torveren.client4jira.json.internal.JsonLocalFilter2;
import eu.torveren.client4jira.json.internal.JsonLocalFilterItem;
import eu.torveren.client4jira.json.internal.JsonLocalFilterMultiValue2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class JqlBuilder {

    /**
     * Accumulates the output across every append call and is never cleared, which is why each
     * builder serves only one build.
     */
    final StringBuilder query = new StringBuilder();
    private final Set<String> projectKeys = new HashSet<String>();
    private final List<JsonProjectHeader> projects = new LinkedList<JsonProjectHeader>();
    private final List<String> componentNames = new ArrayList<String>();
    private final List<Long> componentIds = new ArrayList<Long>();
    private final List<String> fixVersionNames = new ArrayList<String>();
    private final List<AbstractJiraJsonObject> fixVersions = new ArrayList<AbstractJiraJsonObject>();
    private final List<Long> fixVersionIds = new ArrayList<Long>();
    /**
     * This and the other *Clause fields hold a suffix such as " is EMPTY", written after the field
     * name only when no names or objects were chosen for that field. They stay null when not set.
     */
    private String fixVersionClause = null;
    private final List<String> affectsVersionNames = new ArrayList<String>();
    private final List<AbstractJiraJsonObject> affectsVersions = new ArrayList<AbstractJiraJsonObject>();
    private String affectsVersionClause = null;
    private final Set<String> resolutionNames = new HashSet<String>();
    private final Set<AbstractJiraJsonObject> resolutions = new HashSet<AbstractJiraJsonObject>();
    private String resolutionClause = null;
    private final Set<String> components = new HashSet<String>();
    private final Set<AbstractJiraJsonObject> componentObjects = new HashSet<AbstractJiraJsonObject>();
    private String componentClause = null;
    private final Set<String> priorityNames = new HashSet<String>();
    private final Set<JsonPriority> priorities = new HashSet<JsonPriority>();
    private final Set<String> issueTypeNames = new HashSet<String>();
    private final Set<JsonIssueType> issueTypes = new HashSet<JsonIssueType>();
    private final Set<String> status = new HashSet<String>();
    private final Set<JsonStatus> statuses = new HashSet<JsonStatus>();
    private final Set<String> assigneeNames = new HashSet<String>();
    /**
     * The assignee and reporter suffixes come from userClause, for example " = currentUser()".
     */
    private String assigneeClause = null;
    private final Set<String> reporterNames = new HashSet<String>();
    private String reporterClause = null;
    /**
     * The created, updated, resolved and due fields hold whole clauses from dateClause or
     * dueDateClause. A null or empty value adds nothing.
     */
    private String createdClause;
    private String updatedClause;
    private String resolvedClause;
    /**
     * Only buildBasic reads this field. The default ALL adds no resolution condition.
     */
    private ResolutionFilter resolutionFilter = ResolutionFilter.ALL;
    private boolean watching = false;
    private String dueClause;

    /**
     * Static and shared between builders. It formats absolute dates in the default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * A null argument is ignored, as in every add method here. Project keys go into a set, so
     * duplicates collapse. The name and id lists keep duplicates.
     */
    public JqlBuilder addProject(String projectKey) {
        if (projectKey != null) {
            projectKeys.add(projectKey);
        }
        return this;
    }

    public JqlBuilder addComponent(String componentName) {
        if (componentName != null) {
            componentNames.add(componentName);
        }
        return this;
    }

    public JqlBuilder addFixVersion(String versionName) {
        if (versionName != null) {
            fixVersionNames.add(versionName);
        }
        return this;
    }

    public JqlBuilder addComponentId(Long componentId) {
        if (componentId != null) {
            componentIds.add(componentId);
        }
        return this;
    }

    public JqlBuilder addFixVersionId(Long versionId) {
        if (versionId != null) {
            fixVersionIds.add(versionId);
        }
        return this;
    }


    public JqlBuilder setResolutionFilter(ResolutionFilter resolutionFilter) {
        this.resolutionFilter = resolutionFilter;
        return this;
    }

    /**
     * When both names and ids are given for the same field, both clauses are emitted and joined by
     * AND. For example, project "ABC" with fix version id 10 gives project="ABC" AND
     * fixVersion=10.
     */
    public String buildBasic() {
        appendStringClause("project", projectKeys, null);
        appendStringClause("fixVersion", fixVersionNames, null);
        appendStringClause("component", componentNames, null);
        appendLongClause("fixVersion", fixVersionIds, null);
        appendLongClause("component", componentIds, null);
        appendResolutionClause();
        return query.toString();
    }

    /**
     * Clauses follow this fixed order. Only fields that have values or a fallback suffix
     * contribute, so with nothing set the result is "".
     */
    public String build() {
        appendMixedClause("project", projectKeys, projects, null);
        appendMixedClause("fixVersion", fixVersionNames, fixVersions, fixVersionClause);
        appendMixedClause("affectedVersion", affectsVersionNames, affectsVersions, affectsVersionClause);
        appendMixedClause("resolution", resolutionNames, resolutions, resolutionClause);
        appendMixedClause("component", componentNames, componentObjects, componentClause);
        appendMixedClause("priority", priorityNames, priorities, null);
        appendMixedClause("issuetype", issueTypeNames, issueTypes, null);
        appendMixedClause("status", status, statuses, null);
        appendStringClause("assignee", assigneeNames, assigneeClause);
        appendStringClause("reporter", reporterNames, reporterClause);
        appendClause(createdClause);
        appendClause(updatedClause);
        appendClause(resolvedClause);
        appendClause(dueClause);
        if (watching) {
            separateClauses();
            query.append(" watcher = currentUser() ");
        }
        return query.toString();
    }

    /**
     * A null or empty clause is skipped. This is why dateClause's empty-string result adds
     * nothing.
     */
    private void appendClause(String clause) {
        if (clause != null && !clause.isEmpty()) {
            separateClauses();
            query.append(clause);
        }
    }

    /**
     * One value gives name="v". Several values are each written as "v", and the last comma is then
     * removed. For example, {"A","B"} gives project in ("A","B"), in set iteration order. The
     * notEqualsClause suffix is used only when there are no values.
     */
    private void appendStringClause(String clauseName, Collection<String> values, String notEqualsClause) {
        if (values != null && !values.isEmpty()) {
            separateClauses();
            if (values.size() == 1) {
                query.append(clauseName).append("=\"").append(values.iterator().next()).append("\"");
            } else {
                query.append(clauseName).append(" in (");
                for (String key : values) {
                    query.append("\"").append(key).append("\",");
                }
                query.delete(query.length() - 1, query.length());
                query.append(")");
            }
        } else if (notEqualsClause != null) {
            separateClauses();
            query.append(clauseName).append(notEqualsClause);
        }
    }

    /**
     * Names win over objects. Objects are written by their id field, unquoted. For example, two
     * priorities with ids 1 and 3 give priority in (1,3).
     */
    private void appendMixedClause(String clauseName, Collection<String> values, Collection<? extends AbstractJiraJsonObject> objectValues, String notEqualsClause) {
        if (values != null && !values.isEmpty()) {
            separateClauses();
            if (values.size() == 1) {
                query.append(clauseName).append("=\"").append(values.iterator().next()).append("\"");
            } else {
                query.append(clauseName).append(" in (");
                for (String value : values) {
                    query.append("\"").append(value).append("\",");
                }
                query.delete(query.length() - 1, query.length());
                query.append(")");
            }
        } else if (objectValues != null && !objectValues.isEmpty()) {
            separateClauses();
            if (objectValues.size() == 1) {
                query.append(clauseName).append("=").append(objectValues.iterator().next().id);
            } else {
                query.append(clauseName).append(" in (");
                for (AbstractJiraJsonObject value : objectValues) {
                    query.append(value.id).append(",");
                }
                query.delete(query.length() - 1, query.length());
                query.append(")");
            }
        } else if (notEqualsClause != null) {
            separateClauses();
            query.append(clauseName).append(notEqualsClause);
        }
    }

    /**
     * Same shape as appendStringClause, but ids are written unquoted, for example component in
     * (4,7).
     */
    private void appendLongClause(String clauseName, Collection<Long> values, String notEqualsClause) {
        if (values != null && !values.isEmpty()) {
            separateClauses();
            if (values.size() == 1) {
                query.append(clauseName).append("=").append(values.iterator().next());
            } else {
                query.append(clauseName).append(" in (");
                for (Long key : values) {
                    query.append(key).append(",");
                }
                query.delete(query.length() - 1, query.length());
                query.append(")");
            }
        } else if (notEqualsClause != null) {
            separateClauses();
            query.append(clauseName).append(notEqualsClause);
        }
    }

    private void appendResolutionClause() {
        if (resolutionFilter != ResolutionFilter.ALL) {
            separateClauses();
            // RESOLVED gives "resolution is  NOT empty" and OPEN gives "resolution is empty".
            query.append("resolution is ").append(resolutionFilter.equals(ResolutionFilter.RESOLVED) ? " NOT " : "").append("empty");
        }
    }

    /**
     * The separator is added only when some clause already precedes, so the first clause gets no
     * leading AND.
     */
    private void separateClauses() {
        if (query.length() > 0) {
            query.append(" AND ");
        }
    }

    /**
     * This must be called before build, since build reads only the collections and clause fields
     * that this method fills. Calling it again adds more items to the collections and replaces the
     * clause fields.
     */
    public JqlBuilder applyFilter(JsonLocalFilter2 filter) {
        this.addProject(filter.projectKey);

        addProjects(filter.projects);
        fixVersionClause = multiValueClause(filter.fixVersion, fixVersions);
        affectsVersionClause = multiValueClause(filter.affectsVersion, affectsVersions);
        resolutionClause = multiValueClause(filter.resolution, resolutions);
        componentClause = multiValueClause(filter.components, componentObjects);
        if (filter.priority != null) {
            priorities.addAll(filter.priority);
        }
        if (filter.issueType != null) {
            issueTypes.addAll(filter.issueType);
        }
        if (filter.status != null) {
            statuses.addAll(filter.status);
        }
        assigneeClause = userClause(filter.assignee, assigneeNames);
        reporterClause = userClause(filter.reporter, reporterNames);
        createdClause = dateClause("created", filter.created);
        resolvedClause = dateClause("resolved",filter.resolved);
        updatedClause = dateClause("updated", filter.updated);
        dueClause = dueDateClause(filter.dueDate);
        watching = filter.isWatching;

        return this;
    }

    private void addProjects(List<JsonProjectHeader> projectsList) {
        if (projectsList != null) {
            projects.addAll(projectsList);
        }
    }

    /**
     * position selects the form of the clause. 0 writes the %RECENT% token into the text
     * unchanged. 1 and 2 prefix value with "-", so value v gives " created >= -v" or " created <=
     * -v". 3 reads value and value1 as millisecond timestamps and formats them as yyyy-MM-dd. 4
     * writes value and value1 unchanged. Any other position gives null.
     */
    private String dateClause(String service, JsonLocalFilterItem filterValue) {
        String clause = null;
        if (filterValue != null) {
            switch (filterValue.position) {
                case 0:
                    clause = " " + service + " >= %RECENT%";
                    break;
                case 1:
                    clause = " " + service + " >= -" + filterValue.value;
                    break;
                case 2:
                    clause = " " + service + " <= -" + filterValue.value;
                    break;
                case 3: {
                    clause = "";
                    Calendar cal = Calendar.getInstance();
                    if (filterValue.value != null) {
                        // Long.valueOf throws NumberFormatException when the value is not a plain
                        // number. The exception is not caught here.
                        cal.setTimeInMillis(Long.valueOf(filterValue.value));
                        clause += service + ">='" + dateFormat.format(cal.getTime()) + "'";
                    }
                    if (filterValue.value1 != null) {
                        cal.setTimeInMillis(Long.valueOf(filterValue.value1));
                        String endDate = dateFormat.format(cal.getTime());
                        // With only value1 set, the result is just the upper bound, for example
                        // "created<='…'", with no leading AND.
                        clause += (clause.isEmpty() ? "" : " AND ") + service + "<='" + endDate + "'";
                    }
                    if (clause.isEmpty()) {
                        clause = null;
                    }
                    break;
                }
                case 4: {
                    // Unlike the position 3 case, an empty result here stays as an empty string
                    // rather than null; appendClause skips it like a null.
                    clause = "";
                    if (filterValue.value != null) {
                        clause += service + " >= " + filterValue.value;
                    }
                    if (filterValue.value1 != null) {
                        clause += (clause.isEmpty() ? "" : " AND ") + service + " <= " + filterValue.value1;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return clause;
    }

    /**
     * Follows dateClause for positions 0, 1, 3 and 4. Position 0 is fixed to due <= "0" and
     * ignores value. Position 2 reads position1: 0 gives only an upper bound of value, and any
     * other number also requires due >= "0".
     */
    private String dueDateClause(JsonLocalFilterItem filterValue) {
        String clause = null;
        if (filterValue != null) {
            switch (filterValue.position) {
                case 0:
                    clause = " due <= \"0\"";
                    break;
                case 1:
                    clause = " due <= -"+filterValue.value;
                    break;
                case 2:
                    clause = filterValue.position1 == 0
                            ? " due <= " + filterValue.value
                            : " due >= \"0\" AND due <= " + filterValue.value;
                    break;
                case 3: {
                    clause = "";
                    Calendar cal = Calendar.getInstance();
                    if (filterValue.value != null) {
                        cal.setTimeInMillis(Long.valueOf(filterValue.value));
                        clause += "due >='" + dateFormat.format(cal.getTime()) + "'";
                    }
                    if (filterValue.value1 != null) {
                        cal.setTimeInMillis(Long.valueOf(filterValue.value1));
                        String endDate = dateFormat.format(cal.getTime());
                        clause += (clause.isEmpty() ? "" : " AND ") + "due <='" + endDate + "'";
                    }
                    if (clause.isEmpty()) {
                        clause = null;
                    }
                    break;
                }
                case 4: {
                    clause = "";
                    if (filterValue.value != null) {
                        clause += " due >= " + filterValue.value;
                    }
                    if (filterValue.value1 != null) {
                        clause += (clause.isEmpty() ? "" : " AND ") + "due <= " + filterValue.value1;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return clause;
    }


    /**
     * A user name in value1 goes into nameList and takes priority over position, so no suffix is
     * returned. Otherwise position 0, 2 or 3 picks the suffix, and any other position gives null.
     * For example, position 2 with no name gives "assignee is EMPTY" at build time.
     */
    private String userClause(JsonLocalFilterItem filterValue, Collection<String> nameList) {
        String clause = null;
        if (filterValue != null) {
            if (filterValue.value1 != null) {
                nameList.add(filterValue.value1);
            } else {
                switch (filterValue.position) {
                    case 0:
                        clause = " = currentUser()";
                        break;
                    case 2:
                        clause = " is EMPTY";
                        break;
                    case 3:
                        clause = " is NOT EMPTY";
                        break;
                    default:
                        break;
                }
            }
        }
        return clause;
    }


    /**
     * A null value list means only an operator was chosen. The operator is upper-cased into a
     * suffix, so "empty" gives " is EMPTY". Otherwise the objects are added to resultList and null
     * is returned, so build lists their ids. A null filterValue also returns null.
     */
    private String multiValueClause(JsonLocalFilterMultiValue2 filterValue, Collection<AbstractJiraJsonObject> resultList) {
        if (filterValue != null) {
            if (filterValue.value == null) {
                return " is " + filterValue.operator.toUpperCase();
            } else {
                resultList.addAll(filterValue.value);
            }
        }
        return null;
    }
}
