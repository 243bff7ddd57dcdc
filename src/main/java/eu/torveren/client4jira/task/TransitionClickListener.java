/*
 * Handles a tap in the transition list dialog built by TransitionPickerTask. It takes the
 * transition at the tapped position and passes it, with the task's account, project and issue ids,
 * to AppUtils.transitionIssue.
 */
package eu.torveren.client4jira.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import eu.torveren.client4jira.json.JsonIssueTransitions;
import eu.torveren.client4jira.lib.AppUtils;

class TransitionClickListener implements DialogInterface.OnClickListener {
   final TransitionPickerTask owner;
   final Context context;
   final JsonIssueTransitions transitions;

   TransitionClickListener(TransitionPickerTask transitionPickerTask, Context context, JsonIssueTransitions result) {
      this.owner = transitionPickerTask;
      this.context = context;
      transitions = result;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Casts the context to Activity and does nothing while it is finishing. The tapped index
      // matches the list index because the adapter was filled in transitions order.
      if (!((Activity) context).isFinishing()) {
         AppUtils.transitionIssue(((Activity) context), owner.accountId, owner.projectId, owner.issueId, transitions.transitions.get(which));
      }
   }
}
