/*
 * Defines the fixed set of issue filters, each bundling a name and a description string resource
 * id with a JSON query and a sort clause. Every query maps field names to an object holding an
 * operator and a position, and ends with an isWatching flag. Presets built with only three
 * arguments get the default sort "key DESC" from the shorter constructor.
 */
package eu.torveren.client4jira.lib;

import eu.torveren.client4jira.R;

public enum FilterPreset {

	/**
	 * Across all presets the same operator always carries the same position: Myself and Recently
	 * use 0, Empty uses 1, Not Empty uses 2, so keep this pairing when adding a preset.
	 */
	MY_UNRESOLVED(R.string.filter_name_my_unresolved, R.string.filter_desc_my_unresolved,
			"{\"assignee\":{\"operator\":\"Myself\",\"position\":0},\"resolution\":{\"operator\":\"Empty\",\"position\":1},\"isWatching\":false}"),
	/**
	 * Only this preset has no resolution condition, so resolved and unresolved assigned issues
	 * both match.
	 */
	MY_ISSUES(R.string.filter_name_my_issues, R.string.filter_desc_my_issues, "{\"assignee\":{\"operator\":\"Myself\",\"position\":0},\"isWatching\":false}"),
	MY_RECENTLY_CREATED(R.string.filter_name_my_recently_created, R.string.filter_desc_my_recently_created,
			"{\"assignee\":{\"operator\":\"Myself\",\"position\":0},\"created\":{\"operator\":\"Recently\",\"position\":0},\"resolution\":{\"operator\":\"Empty\",\"position\":1},\"isWatching\":false}"),
	MY_RECENTLY_RESOLVED(R.string.filter_name_my_recently_resolved, R.string.filter_desc_my_recently_resolved,
			"{\"assignee\":{\"operator\":\"Myself\",\"position\":0},\"resolution\":{\"operator\":\"Not Empty\",\"position\":2},\"resolved\":{\"operator\":\"Recently\",\"position\":0},\"isWatching\":false}",
			"resolution_date DESC"),
	MY_RECENTLY_UPDATED(R.string.filter_name_my_recently_updated, R.string.filter_desc_my_recently_updated,
			"{\"assignee\":{\"operator\":\"Myself\",\"position\":0},\"updated\":{\"operator\":\"Recently\",\"position\":0},\"resolution\":{\"operator\":\"Empty\",\"position\":1},\"isWatching\":false}",
			"updated DESC"),
	MY_REPORTED(R.string.filter_name_my_reported, R.string.filter_desc_my_reported,
			"{\"reporter\":{\"operator\":\"Myself\",\"position\":0},\"resolution\":{\"operator\":\"Empty\",\"position\":1},\"isWatching\":false}"),
	MY_REPORTED_RESOLVED(R.string.filter_name_my_reported_resolved, R.string.filter_desc_my_reported_resolved,
			"{\"reporter\":{\"operator\":\"Myself\",\"position\":0},\"resolution\":{\"operator\":\"Not Empty\",\"position\":2},\"isWatching\":false}"),
	RECENTLY_CREATED(R.string.filter_name_recently_created, R.string.filter_desc_recently_created,
			"{\"created\":{\"operator\":\"Recently\",\"position\":0},\"resolution\":{\"operator\":\"Empty\",\"position\":1},\"isWatching\":false}",
			"created DESC"),
	RECENTLY_RESOLVED(R.string.filter_name_recently_resolved, R.string.filter_desc_recently_resolved,
			"{\"resolution\":{\"operator\":\"Not Empty\",\"position\":2},\"resolved\":{\"operator\":\"Recently\",\"position\":0},\"isWatching\":false}",
			"resolution_date DESC"),
	RECENTLY_UPDATED(R.string.filter_name_recently_updated, R.string.filter_desc_recently_updated,
			"{\"updated\":{\"operator\":\"Recently\",\"position\":0},\"resolution\":{\"operator\":\"Empty\",\"position\":1},\"isWatching\":false}",
			"updated DESC"),
	UNRESOLVED(R.string.filter_name_unresolved, R.string.filter_desc_unresolved, "{\"resolution\":{\"operator\":\"Empty\",\"position\":1},\"isWatching\":false}",
			"created DESC"),
	/**
	 * The only preset with isWatching true; its explicit "key DESC" equals the default the
	 * three-argument constructor would supply.
	 */
	WATCHED(R.string.filter_name_watched, R.string.filter_desc_watched, "{\"resolution\":{\"operator\":\"Empty\",\"position\":1},\"isWatching\":true}", "key DESC");

	public final int nameResId;
	public final int descResId;
	/**
	 * JSON criteria text, kept as a string and not parsed here.
	 */
	public final String queryJson;
	/**
	 * Sort clause of a column name and a direction, for example "updated DESC".
	 */
	public final String orderBy;

	private FilterPreset(final int nameResId, final int descResId, final String queryJson, final String orderBy) {
		this.nameResId = nameResId;
		this.descResId = descResId;
		this.queryJson = queryJson;
		this.orderBy = orderBy;
	}

	/**
	 * Delegates with "key DESC", so MY_ISSUES, for example, ends up with orderBy "key DESC".
	 */
	private FilterPreset(final int nameResId, final int descResId, final String queryJson) {
		this(nameResId, descResId, queryJson, "key DESC");
	}
}
