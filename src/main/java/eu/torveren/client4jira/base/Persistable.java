package eu.torveren.client4jira.base;

import android.os.Bundle;

/**
 * Interface to fetch the state of an activity.
 */
public interface Persistable {

    /**
     * Test if the object has changes that need to be saved.
     *
     * @return true if saveState() must be called
     */
    boolean isDirty();

    /**
     * Saves the state of the object that implements this interface.
     *
     * @param state the bundle to store state in.
     */
    void saveState(Bundle state);

}
