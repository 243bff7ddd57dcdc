package eu.torveren.client4jira.lib;

/**
 * Joins values into one string with a separator (", " unless given); empty values are skipped.
 */
public class CommentJoiner {

	private final String separator;
	private final StringBuilder joined = new StringBuilder();

	public CommentJoiner() {
		this(", ");
	}

	public CommentJoiner(String separator) {
		this.separator = separator;
	}

	public CommentJoiner add(Object value) {
		// Null and empty values add neither text nor a separator, so add("a").add("").add("b")
		// gives "a, b".
		if (value != null && value.toString().length() > 0) {
			if (joined.length() > 0) {
				joined.append(separator);
			}
			joined.append(value);
		}
		return this;
	}

	@Override
	public String toString() {
		return joined.toString();
	}
}
