/*
 * An edit-text preference that also shows its stored string at the end of the row, in a TextView
 * from the pref_value widget layout. The text is filled when the row's view is created and again
 * after the dialog closes with OK.
 */
package eu.torveren.client4jira.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.torveren.client4jira.R;

public class EditTextPreference extends android.preference.EditTextPreference {

    private TextView valueView;

    public EditTextPreference(Context ctx) {
        super(ctx);
        initLayout();
    }

    public EditTextPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initLayout();
    }

    public EditTextPreference(Context ctx, AttributeSet attrs, int x) {
        super(ctx, attrs, x);
        initLayout();
    }

    private void initLayout() {

        // The layout must contain a TextView with id value, which onCreateView looks up.
        setWidgetLayoutResource(R.layout.pref_value);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);
        valueView = (TextView) v.findViewById(R.id.value);
        refreshValueText();

        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancelled dialog leaves the stored value unchanged, so no refresh is needed.
        if (positiveResult) {
            refreshValueText();
        }
    }

    private void refreshValueText() {
        // "30" is shown when nothing has been stored yet.
        String value = getPersistedString("30");
        valueView.setText(value);
    }
}
