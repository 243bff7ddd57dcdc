/*
 * Names the provider's database views: each constant builds its content URI from a vw_ view name
 * and carries the ORDER BY clause for queries on that view.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

import java.util.Locale;

public enum ProviderView {
	ISSUE,
	FILTERED_ISSUES,
	ISSUE_COMMENTS_QUEUE("created"),
	ISSUE_ATTACHMENTS("created"),
	COMPONENT_ISSUES,
	ISSUE_COMPONENTS("name"),
	FIX_VERSION_ISSUES,
	ISSUE_FIX_VERSIONS("name"),
	AFFECTS_VERSION_ISSUES,
	ISSUE_AFFECTS_VERSIONS("name"),
	ASSIGNABLE_USERS_BY_PROJECT,
	ISSUE_LINKED_ISSUES("jira_id"),
	ISSUE_WATCHERS("display_name"),
	ISSUE_WORKLOG("started"),
	ISSUE_LABELS("name"),
	ACCOUNT_PROJECT_ISSUE,
	ISSUE_CUSTOM_FIELDS("custom_id"),
	HOT_COMMENTS_ISSUES,
	PROJECT_ISSUE_TYPE("name"),
	PROJECT_STATUS("name"),
	ACCOUNT_PROJECT("name"),
	SERVER_FILTERS,
	PROJECT_FILTERS,
	HOUSEKEEPING_ISSUES,
	TIME_SHEET("key"),
	FILTERS;

	/**
	 * Set for each constant when it is constructed, so TIME_SHEET gets a URI ending in
	 * /vw_time_sheet.
	 */
	public final Uri uri=Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/"+getViewName());
	public final String orderBy;

	/**
	 * Constants declared without an argument sort newest first by created.
	 */
	ProviderView() {
		this.orderBy = "created DESC";
	}

	ProviderView(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getViewName() {
		// Locale.ROOT keeps the lowercased name independent of the device language.
		return "vw_"+name().toLowerCase(Locale.ROOT);
	}


}
