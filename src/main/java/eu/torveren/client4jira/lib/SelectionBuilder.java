package eu.torveren.client4jira.lib;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/** A helper for building selection and selection argument list dynamically. */
public class SelectionBuilder {
	private final ArrayList<String> selections = new ArrayList<String>();
	private final ArrayList<String> selectionArgs = new ArrayList<String>();


	/**
	 * Adds a selection to the current selection list.
	 * @param selection the selection to add
	 * @return the current builder instance
	 */
	public SelectionBuilder addSelection(String selection) {
		// Null or empty selections are dropped silently, so addSelectionWithArg can leave
		// selections and arguments out of step.
		if (!TextUtils.isEmpty(selection)) {
			selections.add(selection);
		}
		return this;
	}

	/**
	 * Adds a selection argument to the current selection arguments list.
	 * @param arg the selection argument
	 * @return the current builder instance
	 */
	public SelectionBuilder addSelectionArg(String arg) {
		// Null arguments are skipped too; an empty string is bound as a value.
		if (arg != null) {
			selectionArgs.add(arg);
		}
		return this;
	}

	/**
	 * Adds a selection to the current selection list and the corresponding selection
	 * argument to the current selection argument list.
	 * @param selection the selection to add
	 * @param arg the selection argument to add
	 * @return the current builder instance
	 */
	public SelectionBuilder addSelectionWithArg(String selection, String arg) {
		return addSelection(selection).addSelectionArg(arg);
	}

	/**
	 * Adds a selection to the current selection list and the corresponding selection
	 * argument (the passed id as a string) to the current selection argument list.
	 * @param selection the selection to add
	 * @param id the identifier to use as the selection argument
	 * @return the current builder instance
	 */
	public SelectionBuilder addSelectionWithId(String selection, Long id) {
		// A null id becomes the string "null", not a skipped argument.
		return addSelection(selection).addSelectionArg(String.valueOf(id));
	}

	/** Gets the current selection arguments. */
	public String[] getSelectionArgs() {
		// Null, not an empty array, when there are no arguments.
		return selectionArgs.size() == 0 ? null : selectionArgs.toArray(new String[selectionArgs.size()]);
	}

	/** Gets the currently built query selection parameter. */
	public String getSelection() {
		StringBuilder result = new StringBuilder();
		int count = selections.size();
		int i = 1;
		for (String selection : selections) {
			// a leading "||" joins this selection with OR instead of AND
			boolean isOr = selection.startsWith("||");
			// The "||" marker on the first selection is stripped and no joiner is added. For
			// ["a=?", "||b=?"] the result is "a=? OR b=?".
			result.append(i > 1 ? (isOr ? " OR " : " AND ") : "");
            result.append(isOr ? selection.replaceFirst("\\|\\|", "") : selection);
			i++;
		}

		JiraLog.verbose("Selection: ", result);
		return result.toString();
	}

	/** Adds an IN clause for the given list of parameters. */
	public SelectionBuilder addInSelection(String columnName, long[] values) {
		if (values.length > 0) {
			// Each value is bound to its own placeholder as a separate string argument.
			selections.add(columnName + " IN (" + TextUtils.join(",", Collections.nCopies(values.length, "?")) + ")");
			for (long value : values)
				selectionArgs.add(String.valueOf(value));
		}
		return this;
	}
}
