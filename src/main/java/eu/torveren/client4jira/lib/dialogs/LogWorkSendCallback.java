/*
 * Links the network confirmation to saving: onLoadStarted saves through the dialog held by the
 * click listener's show listener, and the finished and failed callbacks do nothing.
 */
package eu.torveren.client4jira.lib.dialogs;

import eu.torveren.client4jira.lib.LoadListener;

class LogWorkSendCallback implements LoadListener {
	

	final LogWorkClickListener clickListener;

	LogWorkSendCallback(LogWorkClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onLoadStarted() {
		clickListener.showListener.owner.saveWorkLog(clickListener.showListener.dialog);
	}

	@Override
	public void onLoadFinished() {
		// Nothing to do here
	}

	@Override
	public void onLoadFailed() {
		// Nothing to do here
	}
}
