package eu.torveren.client4jira.lib.view;

import java.util.regex.Pattern;

/**
 * Patterns shared by the JQL input and its suggestion filter.
 */
public class JqlPatterns {

	/**
	 * Group 2 is the last clause keyword of the text (and, or, order by), group 3 the text after
	 * it; group 1 is greedy, so the last keyword wins.
	 */
	public static final Pattern clausePattern = Pattern.compile(
			"^(.*\\s)?(and|or|order by)\\s+(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

}
