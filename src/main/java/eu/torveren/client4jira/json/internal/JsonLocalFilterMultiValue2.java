package eu.torveren.client4jira.json.internal;

import eu.torveren.client4jira.json.AbstractJiraJsonObject;

import java.util.List;

/**
 * A multi-value condition of a local filter: the chosen values, or with none an emptiness operator
 * such as "empty".
 */
public class JsonLocalFilterMultiValue2 {
    public String operator;
    /**
     * Every element is held as AbstractJiraJsonObject, whatever the concrete kind.
     */
    public List<AbstractJiraJsonObject> value;
}
