/*
 * Reports each new selection in the operator spinner to the filter form. The call is tagged with
 * the operator-spinner constant, so the shared handler can tell it apart from value-spinner
 * selections.
 */
package eu.torveren.client4jira;

import android.view.View;
import android.widget.AdapterView;

class JqlOperatorSpinnerListener implements
		AdapterView.OnItemSelectedListener {
	final JqlFilterFormEdit form;

	JqlOperatorSpinnerListener(final JqlFilterFormEdit form) {
		this.form = form;
	}
	
	@Override
	public void onItemSelected( AdapterView<?> selectedView,
			View view, int pos, long id ) {
		form.onSpinnerItemSelected( pos, JqlFilterFormEdit.OPERATOR_SPINNER );
	}

	@Override
	public void onNothingSelected( AdapterView<?> parent ) {
	}

}
