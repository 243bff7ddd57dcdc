/*
 * Maps each help or settings topic to the page file that is shown for it; the four settings topics
 * share one page.
 */
package eu.torveren.client4jira;

public enum HelpPage {
	LOG("log.xhtml"),
	HELP("help.xhtml"),
	HELP_LOGIN("help_login.xhtml"),
	HELP_IMPORT_SETTINGS("help_import_settings.xhtml"),
	SETTINGS_SYNC("settings.xhtml"),
	SETTINGS_DATA_REFRESH("settings.xhtml"),
	SETTINGS_JIRA("settings.xhtml"),
	SETTINGS_UI("settings.xhtml"),
	SYNC_LOG(""),
	LOG_WORK("log_work.xhtml"),
	MESSAGES("")
	;

	public final String fileName;

	private HelpPage(final String fileName) {
		this.fileName = fileName;
	}
}
