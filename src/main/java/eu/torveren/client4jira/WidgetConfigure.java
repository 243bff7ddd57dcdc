/*
 * Sets up a widget the host is placing. It starts with a cancelled result, so leaving does
 * nothing, and fills a spinner with the filters that are not hidden. On save it writes the filter,
 * view mode and colour under keys suffixed with the widget id, draws the widget at once and
 * returns OK.
 */
package eu.torveren.client4jira;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.service.widget.IssueWidgetProvider;

/**
 * Configuration of a new home-screen widget: its filter, list or stack, and the summary colour,
 * stored in the widget-*-ID preferences that IssueRemoteViewsFactory reads.
 */
public class WidgetConfigure extends Activity {

    private int appWidgetId;
    private Cursor filters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_configure);
        // If the extra is missing, INVALID_APPWIDGET_ID is used, and the preference keys below
        // carry that value.
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Leaving without saving tells the host not to place the widget.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        // The cursor stays open as long as the spinner adapter uses it, and it is closed in
        // onDestroy.
        filters = getContentResolver().query(FilterTable.CONTENT_URI, SqlUtils.PROJECTION_ID_NAME, "hidden=0", null, "name");
        ((Spinner) findViewById(R.id.widget_filter)).setAdapter(new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, filters, SqlUtils.PROJECTION_NAME, new int[] { android.R.id.text1 }, 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        filters.close();
    }

    public void save(View view) {
        // The colour spinner's position indexes R.array.widget_config_colors_values, so both
        // arrays must have the same order and length.
        int color = getResources().getIntArray(R.array.widget_config_colors_values)[
                ((Spinner) findViewById(R.id.widget_color)).getSelectedItemPosition()];
        // commit writes synchronously, so the values are stored before onUpdate reads them. The
        // filter value is the _id of the chosen cursor row, as given by the SimpleCursorAdapter.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("widget-filter-" + appWidgetId, ((Spinner) findViewById(R.id.widget_filter)).getSelectedItemId())
                .putBoolean("widget-listview-" + appWidgetId, ((RadioButton) findViewById(R.id.widget_show_list)).isChecked())
                .putInt("widget-color-" + appWidgetId, color)
                .commit();
        // The widget is drawn here because the host does not send an update after a configuration
        // activity.
        new IssueWidgetProvider().onUpdate(this, AppWidgetManager.getInstance(this), new int[] { appWidgetId });
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }
}
