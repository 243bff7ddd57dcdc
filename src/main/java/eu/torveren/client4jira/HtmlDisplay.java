/*
 * Opens a WebView with either a bundled asset page or an HTML page built from the messages cached
 * in messages.json. For the messages, loadMessages parses the file with Gson, renders each message
 * and records the newest one's date in the default preferences. A read or parse failure is logged,
 * and the screen then falls back to the no-messages text.
 */
package eu.torveren.client4jira;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.json.internal.ServerMessage;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Shows the help page given as "source" (a HelpPage) from the assets, or for MESSAGES the developer
 * messages downloaded by MessageDownloadTask, which then count as read.
 */
public class HtmlDisplay extends DrawerActivity {

	@Override
	protected Integer getContentLayoutRes() {
		return R.layout.html_display;
	}

	@Override
	protected boolean usesDrawer() {
		return false;
	}

	@Override
	protected boolean homeAsUp() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = (WebView) findViewById(R.id.html_display_web);
		HelpPage page = (HelpPage) getIntent().getSerializableExtra("source");
		if (page == HelpPage.MESSAGES) {
			setTitle(R.string.ttl_developer_messages);
			// The message HTML is handed to the view as data, not loaded from a file URL.
			webView.loadData(AppUtils.buildHtmlPage(this, loadMessages(), true), "text/html", "UTF-8");
		} else {
			// Other pages come from the app's assets folder, under the page's file name.
			webView.loadUrl("file:///android_asset/" + page.fileName);
		}
	}

	/**
	 * Newest first, as downloaded; the newest date is stored as the last one read.
	 */
	private String loadMessages() {
		StringBuilder html = new StringBuilder();
		File file = new File(getCacheDir(), "messages.json");
		if (file.exists()) {
			try {
				FileReader reader = new FileReader(file);
				List<ServerMessage> messages;
				try {
					messages = new Gson().fromJson(reader, new MessageListTypeToken(this).getType());
				} finally {
					reader.close();
				}
				for (ServerMessage message : messages) {
					// Date and header are escaped, but the body is appended as it is, so it is
					// rendered as HTML.
					html.append("<h3>").append(TextUtils.htmlEncode(message.date)).append(" ")
							.append(TextUtils.htmlEncode(message.header)).append("</h3>")
							.append(message.body);
				}
				if (!messages.isEmpty()) {
					// Entry 0 is taken as the newest. Clearing show_messages goes with marking it
					// read.
					AppUtils.getDefaultPreferences(this).edit().putString("last_message_read", messages.get(0).date)
							.putBoolean("show_messages", false).apply();
				}
			} catch (IOException | JsonParseException e) {
				JiraLog.errorWithThrowable("Cannot read messages", e);
			}
		}
		// An absent file, an empty list and a failure all end here with the stock text.
		return html.length() == 0 ? getString(R.string.no_developer_messages) : html.toString();
	}
}
