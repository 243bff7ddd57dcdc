/*
 * Click handler for a DateTimeTextView that opens a DateTimeDialogFragment. It passes the view's
 * showTime flag and current time in milliseconds as fragment arguments. It registers the clicked
 * view as the result listener when that view implements OnDateTimeSetListener. The context must be
 * an ActionBarActivity, or the cast at show time throws ClassCastException.
 */
package eu.torveren.client4jira.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

class DateTimeClickListener implements View.OnClickListener {
    final DateTimeTextView textView;
    private final Context context;

    public DateTimeClickListener(DateTimeTextView txtView, Context ctx) {
        textView = txtView;
        context = ctx;
    }

    @Override
    public void onClick(View view) {
        DateTimeDialogFragment newFragment = new DateTimeDialogFragment();
        newFragment.setCancelable(true);
        Bundle params = new Bundle();
        params.putBoolean("time", textView.showTime);
        // A null calendar is sent as 0, which the dialog treats as unset and replaces with the
        // current time.
        params.putLong("value", textView.calendar == null? 0 : textView.calendar.getTimeInMillis());
        newFragment.setArguments(params);
        if (view instanceof OnDateTimeSetListener) {
            newFragment.setListener((OnDateTimeSetListener) view);
        }
        // The "datePicker" tag names the fragment in the support fragment manager.
        newFragment.show(((ActionBarActivity) context).getSupportFragmentManager(), "datePicker");
    }
}
