/*
 * Clears the host activity's indeterminate window progress bar once the activity exists and gives
 * subclasses the app's default shared preferences, read through the activity context.
 */
package eu.torveren.client4jira.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

@SuppressWarnings("NullableProblems")
public abstract class BaseFragment extends Fragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @SuppressWarnings("WeakerAccess")
    protected SharedPreferences getSharedPreferences() {
        // Every caller gets the same default preference file that DrawerActivity reads, so
        // settings written in one place are seen in the other.
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }
}
