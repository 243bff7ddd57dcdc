/*
 * JQL autocomplete data: reserved words plus the visible fields and functions.
 */
package eu.torveren.client4jira.json;

import java.util.List;

public class JqlAutocompleteData {

    public List<String> jqlReservedWords;
    public List<JqlField> visibleFieldNames;
    public List<JqlFunction> visibleFunctionNames;
}
