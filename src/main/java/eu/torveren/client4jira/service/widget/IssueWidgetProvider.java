package eu.torveren.client4jira.service.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import eu.torveren.client4jira.IssueView;
import eu.torveren.client4jira.R;

/**
 * Home-screen widget: each widget lists its filter's issues through AppWidgetService, and a tapped
 * row opens the issue.
 */
public class IssueWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The super call comes first, so the standard widget actions still reach onUpdate and the
        // other callbacks.
        super.onReceive(context, intent);
        // Sent after syncs and deletions that changed the stored issues.
        if ("eu.torveren.client4jira.app.widget.DATA_REFRESHED".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Only the list data is reloaded: every widget of this provider refetches its rows and
            // keeps its layout.
            manager.notifyAppWidgetViewDataChanged(
                    manager.getAppWidgetIds(new ComponentName(context, IssueWidgetProvider.class)), R.id.widget_issues);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Each row fills in the issue's ids (IssueRemoteViewsFactory), so the template must be mutable.
        PendingIntent template = PendingIntent.getActivity(context, 0, new Intent(context, IssueView.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Request code 0 and the same intent give all widgets one shared PendingIntent, which
        // FLAG_UPDATE_CURRENT keeps current.
        for (int id : appWidgetIds) {
            Intent service = new Intent(context, AppWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // The data keeps the intents of two widgets apart, so the host binds a factory per widget.
            service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
            // An unset key means the list layout; the stack layout is used only when this widget's
            // pref is false.
            boolean list = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("widget-listview-" + id, true);
            RemoteViews views = new RemoteViews(context.getPackageName(), list ? R.layout.widget_list : R.layout.widget_stack);
            views.setRemoteAdapter(R.id.widget_issues, service);
            views.setPendingIntentTemplate(R.id.widget_issues, template);
            manager.updateAppWidget(id, views);
        }
    }
}
