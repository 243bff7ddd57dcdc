package eu.torveren.client4jira.lib;

import eu.torveren.client4jira.R;

/**
 * One-time hints shown at the bottom of a screen until dismissed; the name is the dismiss key.
 */
public enum Hint {
	/**
	 * Renaming a constant changes its dismiss key, so a dismissed hint shows again.
	 */
	READ_HELP(R.string.hint_read_help),
	RATE_APP(R.string.hint_rate_app);

	public final int textRes;

	Hint(int textRes) {
		this.textRes = textRes;
	}
}
