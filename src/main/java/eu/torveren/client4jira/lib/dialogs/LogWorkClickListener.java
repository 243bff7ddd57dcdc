/*
 * Handles the positive button of the log work dialog, and does nothing unless the duration
 * validates. A work log with both jiraId and issueId above 0 first checks network access; any
 * other log is saved at once. A network result other than 0 or 1 saves nothing and leaves the
 * dialog open.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;

class LogWorkClickListener implements View.OnClickListener {

	final LogWorkShowListener showListener;

	LogWorkClickListener(LogWorkShowListener showListener) {
		this.showListener = showListener;
	}

	@Override
	public void onClick(View v) {
		if (showListener.owner.validateDuration()) {
			if (showListener.owner.jiraId > 0 && showListener.owner.issueId > 0) {
				final FragmentActivity c = showListener.owner.getActivity();
				// 0: confirm before sending, 1: send at once
				switch (AppUtils.checkNetworkAndNotify(c)) {
				case 0:
					// The save happens through LogWorkSendCallback.onLoadStarted, not here.
					AppUtils.showNetworkAccessDialog(c, new LogWorkSendCallback(this), 
							new Integer[] { R.string.send_now, android.R.string.cancel });
					break;
				case 1:
					showListener.owner.saveWorkLog(showListener.dialog);
					break;
				}
			} else {
				showListener.owner.saveWorkLog(showListener.dialog);
			}
		}
	}
}
