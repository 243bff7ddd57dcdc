/*
 * Removes a view from the layout when run; any exception is logged under a dismiss-message error
 * instead of being thrown.
 */
package eu.torveren.client4jira;

import android.view.View;

import eu.torveren.client4jira.lib.JiraLog;

class HideViewRunnable implements Runnable {
	final UrlCatcher catcher;
	final View view;
	
	HideViewRunnable(final UrlCatcher catcher, final View view) {
		this.catcher = catcher;
		this.view = view;
	}
	
	@Override
	public void run() {
		try {
			view.setVisibility( View.GONE );
		} catch (Exception e) {
			JiraLog.errorWithThrowable( "Failed to dismiss message", e );
		}
	}

}
