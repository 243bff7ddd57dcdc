/*
 * Base for server objects identified by a numeric id. Equality and hash use only the id, toString
 * gives the name, and a null id hashes to 0.
 */
package eu.torveren.client4jira.json;

public class AbstractJiraJsonObject {
    public Long id;
    public String self;
    public String name;
    public String description;

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AbstractJiraJsonObject && id.equals(((AbstractJiraJsonObject) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
