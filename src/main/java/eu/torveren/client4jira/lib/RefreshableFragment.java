package eu.torveren.client4jira.lib;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * List fragment whose list sits in a SwipeRefreshLayout; swiping stays off until enabled.
 */
public abstract class RefreshableFragment extends ListFragment {

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        // Only the list is wrapped, so the swipe layout sees whether the list can scroll up.
        final View list = root.findViewById(android.R.id.list);
        // The list goes back into its old parent at its old index, so its siblings keep their
        // order.
        final ViewGroup listContainer = (ViewGroup) list.getParent();
        final int index = listContainer.indexOfChild(list);
        // addView throws while the list still has a parent, so it is removed first.
        listContainer.removeView(list);
        swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        swipeRefreshLayout.addView(list, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        swipeRefreshLayout.setEnabled(false);
        listContainer.addView(swipeRefreshLayout, index, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /**
     * Only valid after onCreateView; before that swipeRefreshLayout is null.
     */
    public void setSwipeRefreshEnabled(boolean enabled) {
        swipeRefreshLayout.setEnabled(enabled);
    }

    /**
     * Same as setSwipeRefreshEnabled: call only once the view exists.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        swipeRefreshLayout.setOnRefreshListener(listener);
    }

    /**
     * May come before the view exists (a restored fragment while its activity is created).
     */
    public void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }
}
