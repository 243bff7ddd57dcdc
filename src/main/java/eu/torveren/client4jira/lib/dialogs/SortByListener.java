/*
 * Receives the chosen sort column (null when none is chosen), the descending flag and the reset
 * flag.
 */
package eu.torveren.client4jira.lib.dialogs;

public interface SortByListener {
    void onSortBySelected(String order, boolean desc, boolean reset);
}
