/*
 * Reports each new selection in the value spinner to the filter form, tagged with the
 * value-spinner constant; the same form handler also receives operator-spinner selections.
 */
package eu.torveren.client4jira;

import android.view.View;
import android.widget.AdapterView;

class JqlValueSpinnerListener implements AdapterView.OnItemSelectedListener {
	final JqlFilterFormEdit form;

	JqlValueSpinnerListener(final JqlFilterFormEdit form) {
		this.form = form;
	}
	
	@Override
	public void onItemSelected( AdapterView<?> selectedView,
			View view, int pos, long id ) {
		form.onSpinnerItemSelected( pos, JqlFilterFormEdit.VALUE_SPINNER );
	}

	@Override
	public void onNothingSelected( AdapterView<?> parent ) {
	}

}
