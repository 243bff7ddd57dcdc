package eu.torveren.client4jira.base;

/**
 * Representation of a project in the drop-down list.
 */
public class ProjectItem {

    private final String name;
    private final String key;
    private final long accountId;
    private final Long projectId;
    private final Long parentId;
    private final boolean showKey;

    /**
     * Constructor.
     *
     * @param name the name of the item
     * @param key the project key
     * @param accountId identifier of the JIRA account.
     * @param projectId identifier of the project, may be null
     * @param parentId identifier of the parent item, may be null
     * @param showKey true if the project key should be displayed before the name.
     */
    public ProjectItem(final String name, final String key, final long accountId,
                       final Long projectId, final Long parentId, final boolean showKey) {
        this.name = name;
        this.key = key;
        this.accountId = accountId;
        this.projectId = projectId;
        this.parentId = parentId;
        this.showKey = showKey;
    }

    /**
     * Indentation shows depth: items with neither parent nor project are headings shown as plain
     * names; top-level projects get two spaces and, with showKey, read "  KEY - Name", otherwise "
     * Name (KEY)"; child items get two spaces, or four when they carry a project ID.
     */
    @Override
    public String toString() {
        String display;
        if (parentId == null) {
            if (projectId == null) {
                display = name;
            } else {
                display = showKey ? "  ".concat(key).concat(" - ").concat(name)
                        : "  ".concat(name).concat(" (").concat(key).concat(")");
            }
        } else {
            display = projectId == null ? "  ".concat(name) : "    ".concat(name);
        }
        return display;
    }

    /**
     * Return the JIRA account of the item.
     *
     * @return the account ID.
     */
    public long getAccountId() {
        return accountId;
    }

    /**
     * Returns the project identifier of the item.
     *
     * @return the project ID or null.
     */
    public Long getProjectId() {
        return projectId;
    }

    /**
     * Returns the identifier of the parent item.
     *
     * @return the parent ID or null.
     */
    public Long getParentId() {
        return parentId;
    }

}
