/*
 * Mutable holder for one selectable option, pairing a local id and a Jira id with a raw value and
 * a display text that toString returns.
 */
package eu.torveren.client4jira.lib;

public class JiraOption {
	public long id;
	public long jiraId;
	public String value;
	public String displayValue;

	public JiraOption() {
		this.id = 0l;
	}

	@Override
	public String toString() {
		return displayValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		JiraOption that = (JiraOption) o;

		if (id != that.id) {
			return false;
		}
		if (jiraId != that.jiraId) {
			return false;
		}
		// displayValue is dereferenced here and in hashCode, so it must be set before comparing or
		// hashing, while value may be null.
		if (!displayValue.equals(that.displayValue)) {
			return false;
		}
		if (value != null ? !value.equals(that.value) : that.value != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + (int) (jiraId ^ (jiraId >>> 32));
		result = 31 * result + (value != null ? value.hashCode() : 0);
		result = 31 * result + displayValue.hashCode();
		return result;
	}
}
