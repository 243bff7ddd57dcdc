/*
 * A text view that shows a comma-separated list of items chosen from a JSON array and lets the
 * user change the choice in a multi-choice dialog. setValueProperty and setDisplayProperty must be
 * called before setItems, because setItems, getValues and getNames read each object's members by
 * those names. The checked array, aligned with items, holds the selection; the dialog edits it
 * directly, a copy taken when the dialog opens restores it on Cancel or back press, and OK
 * rebuilds the text from it.
 */
package eu.torveren.client4jira.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Simple widget. TextView show list of selected items.
 * Tapping show dialog with list with some options and for selecting values.
 * You need to provide {@link #setItems(com.google.gson.JsonArray, String)} before use this widget.
 */
public class MultiSelectTextView extends TextView implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener, View.OnClickListener {

    private JsonArray items;
    private String displayProperty;

    /**
     * Values parsed from the string given to setItems; used only to set the initial checked flags.
     */
    Set<String> selectedValues;

    /**
     * Display names in item order, passed to the dialog as its choices.
     */
    String[] displayNames;

    private String valueProperty;
    private boolean[] checked;
    /**
     * Copy of checked taken each time the dialog opens, used to undo the user's changes.
     */
    private boolean[] backupChecked;

    public MultiSelectTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHint("Tap to select values...");
        setClickable(true);
        setOnClickListener(this);
    }

    /**
     * Create pairs of viewed and values
     * @param items source of values
     * @param selectedValues comma separated list of values which should be selected initially
     */
    public void setItems(JsonArray items, String selectedValues) {
        this.items = items;
        this.selectedValues = new HashSet<String>();


        // With null items the selection is reset and the item list is emptied.
        if (items == null) {
            this.items = new JsonArray();
            displayNames = new String[0];
            checked = new boolean[0];
            return;
        }

        if (selectedValues != null) {
            // Values are split on commas and trimmed, so "A, B" matches items whose value is "A"
            // or "B".
            String[] split = selectedValues.split(",");
            for (String value : split) {
                this.selectedValues.add(value.trim());
            }
        }



        displayNames = new String[items.size()];
        checked = new boolean[items.size()];

        int i = 0;
        String value = "";
        for (JsonElement e : items) {
            // Each item must be an object that has both properties as string-convertible members.
            String jValue = e.getAsJsonObject().get(valueProperty).getAsString();
            checked[i] = this.selectedValues.contains(jValue);
            String displayValue = e.getAsJsonObject().get(displayProperty).getAsString();
            // With items X and Z checked and Y not, value grows to "X, Z, " and the trailing ", "
            // is cut below, giving "X, Z".
            value = checked[i] ? value + displayValue + ", " : value;
            displayNames[i] = displayValue;
            i++;
        }
        setText(value.length() > 0 ? value.substring(0, value.length() - 2) : value);
    }

    private void updateText() {
        String value = "";
        int i = 0;
        for (JsonElement e : items) {
            value = checked[i++] ? value + e.getAsJsonObject().get(displayProperty).getAsString() + ", ": value;
        }
        setText(value.length() > 0 ? value.substring(0, value.length() - 2) : value);
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Select values");
        backupChecked = checked.clone();
        builder.setMultiChoiceItems(displayNames, checked, this);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        // Pressing back or touching outside also restores the backup copy.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checked = backupChecked.clone();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel rolls back to the backup copy.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            checked = backupChecked.clone();
        } else {
            // OK keeps the edited flags and rebuilds the text from them.
            updateText();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the item's index, matching displayNames and checked.
        checked[which] = isChecked;
    }

    /**
     * Returns the value property of each checked item, in item order.
     */
    public ArrayList<String> getValues() {
        ArrayList<String> result = new ArrayList<String>();
        int i = 0;
        for (JsonElement e : items) {
           if (checked[i++]) {
               result.add(e.getAsJsonObject().get(valueProperty).getAsString());
           }
        }
        return result;
    }

    /**
     * Same walk as getValues, but returns the display property.
     */
    public ArrayList<String> getNames() {
        ArrayList<String> result = new ArrayList<String>();
        int i = 0;
        for (JsonElement e : items) {
            if (checked[i++]) {
                result.add(e.getAsJsonObject().get(displayProperty).getAsString());
            }
        }
        return result;
    }


    public String getDisplayProperty() {
        return displayProperty;
    }

    public String getValueProperty() {
        return valueProperty;
    }

    public void setDisplayProperty(String displayProperty) {
        this.displayProperty = displayProperty;
    }

    public void setValueProperty(String valueProperty) {
        this.valueProperty = valueProperty;
    }
}
