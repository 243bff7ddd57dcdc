/*
 * Shows one button of the filter form only while the first entry of the watched list is selected,
 * and hides it for any other entry.
 */
package eu.torveren.client4jira;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

class ButtonVisibilityListener implements
		android.widget.AdapterView.OnItemSelectedListener {
	final JqlFilterFormEdit form;
	final Button button;
	
	ButtonVisibilityListener(final JqlFilterFormEdit form, final int view) {
		this.form = form;
		this.button = (Button) form.findViewById( view );
	}
	
	@Override
	public void onItemSelected( AdapterView<?> parent, View v,
			int position, long id ) {
		// INVISIBLE rather than GONE keeps the button's space in the layout, so nearby views do
		// not shift when the position moves between 0 and 1.
		button.setVisibility( position == 0 ? View.VISIBLE : View.INVISIBLE );
	}

	@Override
	public void onNothingSelected( AdapterView<?> parent ) {
		
	}

}
