package eu.torveren.client4jira.lib.view;

import android.widget.Filter;

import eu.torveren.client4jira.json.JqlAutocompleteData;
import eu.torveren.client4jira.json.JqlAutocompleteField;
import eu.torveren.client4jira.json.JqlField;
import eu.torveren.client4jira.json.JqlFunction;
import eu.torveren.client4jira.lib.JiraRestClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Suggests the next JQL word for the text before the cursor: a field, an operator of that field,
 * a value (from the server) or function, or a clause keyword after a complete condition.
 */
public class JqlFilter extends Filter {

	private static final String[] CLAUSE_KEYWORDS = { "and", "or", "order by" };
	private static final String[] SORT_DIRECTIONS = { "asc", "desc" };

	final JqlAdapter adapter;
	final JiraRestClient jira;
	final JqlAutocompleteData data;

	public JqlFilter(JqlAdapter adapter, JiraRestClient jira, JqlAutocompleteData data) {
		this.adapter = adapter;
		this.jira = jira;
		this.data = data;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		String text = constraint.toString();
		boolean orderBy = false;
		Matcher clause = JqlPatterns.clausePattern.matcher(text);
		if (clause.find()) {
			// Only the last and/or/order by counts; the text before it is dropped.
			orderBy = "order by".equalsIgnoreCase(clause.group(2));
			text = clause.group(3);
		}
		if (orderBy) {
			// Sort keys are separated by commas; only the last one is completed.
			text = text.substring(text.lastIndexOf(',') + 1);
		}
		List<String> tokens = new ArrayList<String>();
		// Leading spaces, brackets and one NOT are stripped, so the first token is always the
		// field.
		Matcher m = adapter.tokenPattern.matcher(text.replaceFirst("^[\\s(]*(?i:not\\s+)?", ""));
		while (m.find()) {
			tokens.add(m.group());
		}
		// The word under the cursor is the prefix the suggestions must start with.
		String prefix = "";
		// A trailing space means the last word is finished. The prefix is then empty and every
		// candidate matches.
		if (!tokens.isEmpty() && !text.endsWith(" ")) {
			prefix = tokens.remove(tokens.size() - 1);
		}
		String lowerPrefix = prefix.toLowerCase();

		List<String> items = new ArrayList<String>();
		JqlField field = tokens.isEmpty() ? null : findField(tokens.get(0));
		// The words after the field: a (partial) operator, or an operator and its value.
		String typed = join(tokens).toLowerCase();
		// No finished word yet, so fields are suggested. After order by only orderable fields are
		// offered.
		if (tokens.isEmpty()) {
			for (JqlField f : data.visibleFieldNames) {
				if ((!orderBy || f.orderable) && f.value.toLowerCase().startsWith(lowerPrefix)) {
					items.add(f.value);
				}
			}
		} else if (orderBy) {
			addMatching(items, SORT_DIRECTIONS, lowerPrefix);
		} else if (field != null && field.operators.contains(typed)) {
			List<JqlAutocompleteField> values = jira.getJqlAutocompleteFields(field.value, prefix);
			if (values != null) {
				for (JqlAutocompleteField value : values) {
					items.add(value.value);
				}
			}
			for (JqlFunction function : data.visibleFunctionNames) {
				if (function.value.toLowerCase().startsWith(lowerPrefix)
						&& !Collections.disjoint(function.types, field.types)) {
					items.add(function.value);
				}
			}
		} else {
			if (field != null) {
				for (String operator : field.operators) {
					// Of a multi-word operator only the words not yet typed are offered.
					String rest = typed.isEmpty() ? operator : operator.startsWith(typed + " ")
							? operator.substring(typed.length() + 1) : "";
					if (rest.length() > 0 && rest.startsWith(lowerPrefix)) {
						items.add(rest);
					}
				}
			}
			// Not an operator: the condition is complete, so the next clause follows.
			if (items.isEmpty() && tokens.size() > 1) {
				// Needs a field plus at least one more word, e.g. "status = open ".
				addMatching(items, CLAUSE_KEYWORDS, lowerPrefix);
			}
		}

		FilterResults results = new FilterResults();
		results.values = items;
		results.count = items.size();
		return results;
	}

	private JqlField findField(String name) {
		for (JqlField f : data.visibleFieldNames) {
			// Accepts either the JQL name or the display name, ignoring case.
			if (f.value.equalsIgnoreCase(name) || name.equalsIgnoreCase(f.displayName)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Joins the tokens after the field with single spaces, as multi-word operators are written.
	 */
	private static String join(List<String> tokens) {
		StringBuilder operator = new StringBuilder();
		for (int i = 1; i < tokens.size(); i++) {
			operator.append(i > 1 ? " " : "").append(tokens.get(i));
		}
		return operator.toString();
	}

	private static void addMatching(List<String> items, String[] words, String prefix) {
		for (String word : words) {
			if (word.startsWith(prefix)) {
				items.add(word);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		adapter.clear();
		adapter.addAll((List<String>) results.values);
		if (results.count > 0) {
			adapter.notifyDataSetChanged();
		} else {
			adapter.notifyDataSetInvalidated();
		}
	}

}
