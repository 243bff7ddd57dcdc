package eu.torveren.client4jira.json.issue;

/**
 * Obecná generická pole issue.
 *
 */
public abstract class AbstractIssueField<T> {

    public String name;

    public String type;

    /**
     * The payload type is fixed by each subclass's type argument, and it stays null until
     * assigned.
     */
    public T value;
}
