package eu.torveren.client4jira.base;

/**
 * Receives the list position of an item picked elsewhere.
 */
public interface IndexListener {

    /**
     * Notifies a listener about the position (index) of a list item.
     *
     * @param index the index of the item that fetures in the callback.
     */
    void notifyIndex(int index);

}
