/*
 * Supplies the rows of an Android collection widget, each row being one issue read from a content
 * provider for the filter configured for that widget. The constructor reads the widget's settings
 * from default shared preferences, keyed by widget id, and looks up the filter's sort order once.
 * onDataSetChanged runs the issue query and keeps the cursor, which getCount, getViewAt and
 * getItemId all read, so it must have run before rows are requested. Each row uses one of two
 * layouts and carries a fill-in intent that opens IssueView for that issue.
 */
package eu.torveren.client4jira.service.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import eu.torveren.client4jira.IssueView;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueField;
import eu.torveren.client4jira.provider.ProviderView;

/**
 * Factory bonding data from database to widget
*/
class IssueRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context mContext;
    /**
     * Result of the issue query; null until onDataSetChanged runs, then closed and replaced on
     * each refresh and closed in onDestroy.
     */
    private Cursor cursor;
    private final int appWidgetId;
    /**
     * Row id of the filter whose issues are listed; 0 when nothing is stored for this widget.
     */
    private final long filterId;
    /**
     * True picks the list-item layout; false picks the stack-item layout, which also shows the
     * description.
     */
    private final boolean useListView;
    /**
     * Summary text colour; a stored 0 counts as unset and is replaced by the first value of
     * widget_config_colors_values.
     */
    private int mColor;
    private float summaryTextSize = 18f;
    private float fontTextSize = 14f;
    private float descriptionTextSize = 14f;
    private final int black;
    /**
     * When true the key and detail fields keep the layout's colour; when false applyDimColor
     * paints them black.
     */
    private boolean dimmed = true;
    /**
     * Sort clause for the issue query; replaced by the filter's own order_by when that column is
     * non-null.
     */
    private String orderBy = "position_in_filter";

    public IssueRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        // A missing extra gives INVALID_APPWIDGET_ID, and the preference keys below are then built
        // from that value.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Every setting key ends with the widget id, so widget 7 reads "widget-filter-7"; the
        // field initialisers serve as the defaults.
        filterId = preferences.getLong("widget-filter-" + appWidgetId, 0L);
        useListView = preferences.getBoolean("widget-listview-" + appWidgetId, true);
        mColor = preferences.getInt("widget-color-" + appWidgetId, 0);
        mColor = (mColor == 0) ? context.getResources().getIntArray(R.array.widget_config_colors_values)[0] : mColor;
        summaryTextSize = preferences.getFloat("widget-summary-size-" + appWidgetId, summaryTextSize);
        fontTextSize = preferences.getFloat("widget-font-size-" + appWidgetId, fontTextSize);
        descriptionTextSize = preferences.getFloat("widget-description-size-" + appWidgetId, descriptionTextSize);
        dimmed = preferences.getBoolean("widget-dim-" + appWidgetId, true);

        black = context.getResources().getColor(android.R.color.black);
        // Reads only the order_by column of this filter's row; with no row or a null value the
        // default orderBy stays.
        Cursor c = mContext.getContentResolver().query(ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId),
            new String[]{"order_by"}, null, null, null);
        if (c.moveToFirst()) {
            String order = c.getString(0);
            if (order != null) {
                orderBy = order;
            }
        }
        // Closed at once because only the single order value is needed.
        c.close();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        if (cursor != null)
            cursor.close();
    }

    @Override
    public int getCount() {
        // Throws if onDataSetChanged has not yet created the cursor.
        return cursor.getCount();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Defaults used when the position cannot be reached: empty key and name, id 0, and null
        // for the other text fields.
        String key = "";
        String name = "";
        long id = 0l;
        String priority = null;
        String type = null;
        String assignee = null;
        String status = null;
        String resolution = null;
        String description = null;
        if (cursor.moveToPosition(position)) {
            // Columns are found by name because the query projection is null, so column order is
            // whatever the provider returns.
            int keyIndex = cursor.getColumnIndex("key");
            int nameIndex = cursor.getColumnIndex("name");
            key = cursor.getString(keyIndex);
            name = cursor.getString(nameIndex);
            id = cursor.getLong(cursor.getColumnIndex("_id"));
            priority = cursor.getString(cursor.getColumnIndex(IssueField.PRIORITY.toLowerName()));
            type = cursor.getString(cursor.getColumnIndex(IssueField.ISSUE_TYPE.toLowerName()));
            assignee = cursor.getString(cursor.getColumnIndex(IssueField.ASSIGNEE.toLowerName()));
            resolution = cursor.getString(cursor.getColumnIndex(IssueField.RESOLUTION.toLowerName()));
            status = cursor.getString(cursor.getColumnIndex(IssueField.STATUS.toLowerName()));
            description = cursor.getString(cursor.getColumnIndex("description"));
        }

        int layoutId = useListView ? R.layout.widget_list_item_issue : R.layout.widget_stack_item_issue;
        RemoteViews views = new RemoteViews(mContext.getPackageName(), layoutId);
        views.setTextViewText(R.id.issue_key, key);
        applyTextSize(views, R.id.issue_key, fontTextSize);
        applyDimColor(views, R.id.issue_key);
        views.setTextViewText(R.id.issue_summary, name);
        // Only the summary gets the configured colour; the other fields go through applyDimColor
        // instead.
        views.setTextColor(R.id.issue_summary, mColor);
        applyTextSize(views, R.id.issue_summary, summaryTextSize);
        views.setTextViewText(R.id.issue_priority, priority);
        applyTextSize(views, R.id.issue_priority, fontTextSize);
        applyDimColor(views, R.id.issue_priority);
        views.setTextViewText(R.id.issue_type, type);
        applyTextSize(views, R.id.issue_type, fontTextSize);
        applyDimColor(views, R.id.issue_type);
        views.setTextViewText(R.id.issue_assignee, assignee);
        applyTextSize(views, R.id.issue_assignee, fontTextSize);
        applyDimColor(views, R.id.issue_assignee);
        views.setTextViewText(R.id.issue_resolution, resolution);
        applyTextSize(views, R.id.issue_resolution, fontTextSize);
        applyDimColor(views, R.id.issue_resolution);
        views.setTextViewText(R.id.issue_status, status);
        applyTextSize(views, R.id.issue_status, fontTextSize);
        applyDimColor(views, R.id.issue_status);
        // The description is set only in the stack layout; list rows leave that view untouched.
        if (!useListView) {
            views.setTextViewText(R.id.issue_description, description);
            applyTextSize(views, R.id.issue_description, descriptionTextSize);

        }

        // The platform merges this fill-in intent with the collection's pending-intent template,
        // so each row supplies only its own extras.
        Intent intent = new Intent(mContext, IssueView.class);
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putLong("project_id", cursor.getLong(cursor.getColumnIndex("project_id")));
        bundle.putLong("account_id", cursor.getLong(cursor.getColumnIndex("account_id")));
        intent.putExtras(bundle);
        // FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing IssueView in the task
        // instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickFillInIntent(R.id.widget_item, intent);

        return views;
    }

    @TargetApi(16)
    private void applyTextSize(RemoteViews views, int id, float size) {
        // API 16 and later set the size in sp explicitly; older releases call
        // TextView.setTextSize(float) by reflection, which also treats the value as sp.
        if (AppUtils.isApi16OrLater()) {
            views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, size);
        } else {
            views.setFloat(id, "setTextSize", size);
        }
    }

    private void applyDimColor(RemoteViews views, int id) {
        if (!dimmed) {
            views.setTextColor(id, black);
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // One type suffices because useListView is fixed per factory, so every row of a widget
        // uses the same layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The issue's _id is the item id; position is used when the cursor is null or the position
        // cannot be reached.
        return cursor != null && cursor.moveToPosition(position) ?
                cursor.getLong(cursor.getColumnIndex("_id")) : position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the _id column, so they stay the same for an issue across refreshes.
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // The old cursor is closed before being replaced so it is not left open.
        if (cursor != null)
            cursor.close();
        // The filter id is appended to the filtered-issues URI; a null projection returns all
        // columns, sorted by orderBy.
        cursor = mContext.getContentResolver()
                .query(ContentUris.withAppendedId(ProviderView.FILTERED_ISSUES.uri, filterId),
                        null, null, null, orderBy);
    }
}
