/*
 * Builds drop-down rows for the navigation spinner and styles each ProjectItem by kind, using the
 * same rule as NavItemSelectListener. A parent id marks a filter, a missing project id marks a
 * server, and anything else is a project. Only drop-down rows are styled; the closed spinner uses
 * ArrayAdapter's inherited getView.
 */
package eu.torveren.client4jira.lib.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.ProjectItem;

/**
 * Adapter showing navigation items with according text styles for filters, servers and projects.
 */
public class NavSpinnerAdapter extends ArrayAdapter<ProjectItem> {
    private LayoutInflater inflater;

    public NavSpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        // Fetched once and reused for every new row.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Recycled rows are reused; a new row uses the platform drop-down layout, a single
        // TextView, so the cast below holds.
        if (rowView == null) {
            rowView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        TextView textView = (TextView) rowView;

        ProjectItem item = getItem(position);
        // The style is set on every call because a recycled row may still carry the previous
        // item's style.
        if (item.getParentId() != null) {
            // filter
            textView.setTextAppearance(getContext(), R.style.navFilter);
        } else if (item.getProjectId() == null) {
            // server
            textView.setTextAppearance(getContext(), R.style.navServer);
        } else {
            // project
            textView.setTextAppearance(getContext(), R.style.navProject);
        }
        textView.setText(item.toString());
        return rowView;
    }
}
