/*
 * A project version with release dates and overdue, released and archived flags. The flags are
 * final and the constructor sets them false, so only reflective deserialization can give them
 * other values.
 */
package eu.torveren.client4jira.json;

/**
  * Represents a version in a project.
  *
  */
public class JsonVersion extends AbstractJiraJsonObject {

    public String userReleaseDate;
    public String releaseDate;
    public final boolean overdue;
    public final boolean released;
    public final boolean archived;

    public JsonVersion() {
        overdue = false;
        released = false;
        archived = false;
    }
}
