/*
 * Chains several cursor-adapter view binders, letting the first one that binds a view stop the
 * rest.
 */
package eu.torveren.client4jira.lib.adapters;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter.ViewBinder;

import java.util.ArrayList;
import java.util.List;

public class CompositeViewBinder implements ViewBinder {

	/**
	 * Order matters: binders are tried in the order they were added.
	 */
	private final List<ViewBinder> binders = new ArrayList<ViewBinder>();
	
	public CompositeViewBinder addBinder(ViewBinder binder) {
		binders.add(binder);
		return this;
	}
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// With no binders, or when none accepts the view, false is returned and
		// SimpleCursorAdapter falls back to its own default binding.
		boolean result = false;
		for(ViewBinder b: binders) {
			result = b.setViewValue(view, cursor, columnIndex);
			if(result) {
				break;
			}
		}
		return result;
	}

}
