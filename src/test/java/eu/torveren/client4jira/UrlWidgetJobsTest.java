/*
 * Covers two entry points: view intents for a server's browse links, which UrlCatcher handles, and
 * the home-screen issue widget. Each link test starts the catcher with a URL, then checks the next
 * started activity or the shown error. nextStarted polls, because an issue that is not yet stored
 * is fetched before it opens. The widget test binds ids through the shadowed manager, goes through
 * the configuration screen, and reads rows that HostRemoteViewsAdapter builds by running
 * AppWidgetService's factory in-process. HostAppWidgetManager turns a data-changed call into a
 * reload of that adapter, and that is how the DATA_REFRESHED broadcast is checked.
 */
package eu.torveren.client4jira;

import static eu.torveren.client4jira.SyncJobsTest.app;
import static eu.torveren.client4jira.SyncJobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.DataSetObservable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.StackView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.LinkFilterIssueContract;
import eu.torveren.client4jira.service.widget.AppWidgetService;
import eu.torveren.client4jira.service.widget.IssueWidgetProvider;

/** Links caught from other apps (UrlCatcher) and the home-screen widget. */
public class UrlWidgetJobsTest extends ListJobsHarness {

    /**
     * The opened intent must carry both the issue's database id and the account id, and the issue
     * row must then hold the server's summary as its name.
     */
    @Test
    public void browseLinkOfAStoredServerOpensTheIssueFetchingItFirst() {
        account = addServer("alice", "alice123");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "/browse/BETA-1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the link with the default-match flag checks that the app declares UrlCatcher
        // for a browsable view of this URL.
        assertEquals(UrlCatcher.class.getName(),
                app().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        start(UrlCatcher.class, link);
        Intent opened = nextStarted();
        assertEquals(IssueView.class.getName(), opened.getComponent().getClassName());
        assertEquals(issueId("BETA-1"), opened.getLongExtra("id", 0));
        assertEquals(account, opened.getLongExtra("account_id", 0));
        // Comparing the stored name with the server's summary shows the issue was written to the
        // provider table and not only opened.
        assertEquals(server.issue("BETA-1").getAsJsonObject("fields").get("summary").getAsString(),
                SyncJobsTest.column(ContentUris.withAppendedId(IssueTable.CONTENT_URI,
                        issueId("BETA-1")), "name", null, null).get(0));
    }

    /**
     * Runs five cases one after another: a fetch, a stored hit, a bad path, an unknown key and an
     * unknown host.
     */
    @Test
    public void urlCatcherRulesStoredIssueOtherPathMissingIssueAndUnknownHost() {
        account = addServer("alice", "alice123");
        start(UrlCatcher.class, view(server.url() + "/browse/ALPHA-1"));
        long fetched = nextStarted().getLongExtra("id", 0);
        assertEquals(issueId("ALPHA-1"), fetched);

        // Stored: opened at once, not fetched again.
        int requests = server.requestLog().size();
        // The second link for the same key opens the same id.
        start(UrlCatcher.class, view(server.url() + "/browse/ALPHA-1"));
        assertEquals(fetched, nextStarted().getLongExtra("id", 0));
        // An unchanged request log size shows the stored issue was opened with no server call.
        assertEquals(requests, server.requestLog().size());

        // An extra path segment before /browse gives the parse-failed error.
        UrlCatcher catcher = start(UrlCatcher.class, view(server.url() + "/jira/browse/ALPHA-1"));
        assertEquals(catcher.getString(R.string.err_url_catch_url_parse_failed), error(catcher));

        // ALPHA-99 is unknown to the server. Its error appears only after the failed fetch, so the
        // test waits for the inline error view to become visible.
        catcher = start(UrlCatcher.class, view(server.url() + "/browse/ALPHA-99"));
        // A final copy for the lambda, since catcher is reassigned.
        UrlCatcher missing = catcher;
        waitFor(() -> missing.findViewById(R.id.msg_error_inline).getVisibility() == View.VISIBLE);
        assertEquals(catcher.getString(R.string.err_issue_info), error(catcher));

        // A host with no stored server gives server-not-found.
        catcher = start(UrlCatcher.class, view("https://jira.other.example:8443/browse/X-1"));
        assertEquals(catcher.getString(R.string.err_url_catch_server_not_found), error(catcher));
        catcher.findViewById(R.id.url_catch_add_server).performClick();
        Intent setup = nextStarted();
        assertEquals(AccountSetup.class.getName(), setup.getComponent().getClassName());
        // The add-server button hands AccountSetup the scheme, host and port, without the path, as
        // "SERVER".
        assertEquals("https://jira.other.example:8443", setup.getStringExtra("SERVER"));
    }

    /**
     * Both host shadows are needed: without them the widget's collection yields no rows to read
     * and does not react to data changes.
     */
    @Test
    @Config(shadows = {HostRemoteViewsAdapter.class, HostAppWidgetManager.class})
    public void widgetConfiguredForAFilterShowsItsIssuesInOrderOpensATappedOneAndReloads() throws Exception {
        account = addServer("alice", "alice123");
        long filter = filterId("My open issues");
        // The filter is starred and a sync runs before any widget exists.
        AppUtils.setStarred(app(), ContentUris.withAppendedId(FilterTable.CONTENT_URI, filter), true);
        SyncJobsTest.sync(true);

        // The host binds the widget and starts the configuration that its provider info names.
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // Widget 1 uses the list form and colour position 2. The saved prefs are keyed
        // "widget-filter-", "widget-listview-" and "widget-color-" followed by the widget id.
        int id = configure(manager, 1, filter, R.id.widget_show_list, 2);
        // Colour position 2 maps to index 2 of the values array, and that value must come back as
        // the summary text colour.
        int indigo = app().getResources().getIntArray(R.array.widget_config_colors_values)[2];
        assertEquals(filter, prefs().getLong("widget-filter-" + id, 0));
        assertTrue(prefs().getBoolean("widget-listview-" + id, false));
        assertEquals(indigo, prefs().getInt("widget-color-" + id, 0));

        // For the list form, the view built for the widget is a ListView whose adapter is the
        // shadowed RemoteViewsAdapter.
        ListView list = (ListView) shadowOf(manager).getViewFor(id);
        assertEquals(filterKeys(filter), rowKeys(list));
        assertEquals(indigo, ((TextView) list.getChildAt(0).findViewById(R.id.issue_summary)).getCurrentTextColor());
        // Position 1 is ALPHA-2, and its click must start IssueView with both ids.
        shadowOf(list).performItemClick(1);
        Intent opened = nextStarted();
        assertEquals(IssueView.class.getName(), opened.getComponent().getClassName());
        assertEquals(issueId("ALPHA-2"), opened.getLongExtra("id", 0));
        assertEquals(account, opened.getLongExtra("account_id", 0));

        // Changed data: the next DATA_REFRESHED reloads the rows.
        cr().delete(LinkFilterIssueContract.CONTENT_URI, "issue_id=?", new String[] {String.valueOf(issueId("BETA-1"))});
        broadcast(new Intent("eu.torveren.client4jira.app.widget.DATA_REFRESHED"));
        assertEquals(Collections.singletonList("ALPHA-2"), rowKeys(list));

        // A stack shows cards with the description.
        int stackId = configure(manager, 2, filter, R.id.widget_show_stack, 0);
        assertFalse(prefs().getBoolean("widget-listview-" + stackId, true));
        StackView stack = (StackView) shadowOf(manager).getViewFor(stackId);
        // The card is built straight from the stack's adapter; position 0 is ALPHA-2 once BETA-1
        // is unlinked.
        View card = stack.getAdapter().getView(0, null, stack);
        assertEquals("ALPHA-2", ((TextView) card.findViewById(R.id.issue_key)).getText().toString());
        assertEquals(SyncJobsTest.column(ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId("ALPHA-2")),
                "description", null, null).get(0), ((TextView) card.findViewById(R.id.issue_description)).getText().toString());
    }

    /** Binds a widget as the host does and goes through its configuration screen; returns its id. */
    private static int configure(AppWidgetManager manager, int id, long filter, int form, int color) throws Exception {
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(app(), IssueWidgetProvider.class));
        // The intent names the configure activity read from the provider xml and carries the
        // widget id, as a host's intent would.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app(), providerInfoAttribute("configure"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigure screen = start(WidgetConfigure.class, configure);
        Spinner filters = screen.findViewById(R.id.widget_filter);
        // The spinner's item ids are filter row ids; if none matches, the selection is left as it
        // was.
        for (int i = 0; i < filters.getCount(); i++) {
            if (filters.getItemIdAtPosition(i) == filter) filters.setSelection(i);
        }
        // form is the id of the list or stack control, clicked as a user would.
        screen.findViewById(form).performClick();
        ((Spinner) screen.findViewById(R.id.widget_color)).setSelection(color);
        // After save(null) the screen must finish with RESULT_OK and echo the widget id, which is
        // the reply a host waits for before keeping a widget.
        screen.save(null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        return id;
    }

    private static List<String> rowKeys(ListView list) {
        // populateItems lays the adapter's views into the list, so that child views exist to be
        // read.
        shadowOf(list).populateItems();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            keys.add(((TextView) list.getChildAt(i).findViewById(R.id.issue_key)).getText().toString());
        }
        return keys;
    }

    /**
     * The host's side of a collection widget, which Robolectric's stand-in leaves out: the adapter
     * binds the RemoteViewsService, creates the factory and loads its data before the first count,
     * shows the rows as collection items, and reloads the factory when told the data changed.
     */
    @Implements(value = RemoteViewsAdapter.class, isInAndroidSdk = false)
    public static class HostRemoteViewsAdapter {
        /**
         * The adapter being shadowed; its service intent tells which factory to create.
         */
        @RealObject
        private RemoteViewsAdapter real;
        /**
         * Created once and kept, so every count, id and row comes from the same factory until
         * notifyDataSetChanged reloads it.
         */
        private RemoteViewsService.RemoteViewsFactory factory;

        /**
         * Builds and creates AppWidgetService with the adapter's intent and takes its factory. It
         * then runs onCreate before onDataSetChanged, so the first getCount already sees loaded
         * data.
         */
        private RemoteViewsService.RemoteViewsFactory factory() {
            if (factory == null) {
                Intent intent = real.getRemoteViewsServiceIntent();
                factory = Robolectric.buildService(AppWidgetService.class, intent).create().get().onGetViewFactory(intent);
                factory.onCreate();
                factory.onDataSetChanged();
            }
            return factory;
        }

        /**
         * Always ready, because factory() loads the data synchronously.
         */
        @Implementation
        protected boolean isDataReady() {
            return true;
        }

        @Implementation
        protected int getCount() {
            return factory().getCount();
        }

        /**
         * No item objects are offered; rows are reached only through getView and their ids.
         */
        @Implementation
        protected Object getItem(int position) {
            return null;
        }

        @Implementation
        protected long getItemId(int position) {
            return factory().getItemId(position);
        }

        @Implementation
        protected boolean hasStableIds() {
            return factory().hasStableIds();
        }

        @Implementation
        protected int getItemViewType(int position) {
            return 0;
        }

        @Implementation
        protected int getViewTypeCount() {
            return factory().getViewTypeCount();
        }

        @Implementation
        protected boolean isEmpty() {
            // Goes through getCount, so an emptiness check also creates the factory when needed.
            return getCount() == 0;
        }

        @Implementation
        protected View getView(int position, View convertView, ViewGroup parent) {
            RemoteViews row = factory().getViewAt(position);
            // Marks the row as a collection item, as the platform adapter does, so that fill-in
            // click intents from the factory apply, which the item click test needs.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            return row.apply(parent.getContext(), parent);
        }

        @Implementation
        protected void notifyDataSetChanged() {
            // Reloads the factory before notifying observers, so a list that lays out in response
            // reads the new rows. The observable is the adapter's private field, reached by
            // reflection.
            factory().onDataSetChanged();
            ((DataSetObservable) ReflectionHelpers.getField(real, "mDataSetObservable")).notifyChanged();
        }
    }

    /** The host's reaction to notifyAppWidgetViewDataChanged: the widget's collection reloads. */
    @Implements(AppWidgetManager.class)
    public static class HostAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            // Each id's view must contain an adapter view under viewId. Its adapter, a
            // RemoteViewsAdapter here, is a BaseAdapter, so the call reaches the shadow's
            // notifyDataSetChanged.
            for (int id : appWidgetIds) {
                ((BaseAdapter) ((AdapterView<?>) getViewFor(id).findViewById(viewId)).getAdapter()).notifyDataSetChanged();
            }
        }
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static String error(Activity catcher) {
        // The msg_error text is where the catcher shows each failure.
        return ((TextView) catcher.findViewById(R.id.msg_error)).getText().toString();
    }

    private static Intent nextStarted() {
        ShadowApplication host = shadowOf(app());
        // Waits until some activity has been started, then takes it off the queue, so the next
        // call waits for a new one.
        waitFor(() -> host.peekNextStartedActivity() != null);
        return host.getNextStartedActivity();
    }

    /** An attribute of the appwidget-provider xml that the provider's manifest entry names. */
    private static String providerInfoAttribute(String name) throws Exception {
        PackageManager pm = app().getPackageManager();
        XmlResourceParser xml = pm.getReceiverInfo(new ComponentName(app(), IssueWidgetProvider.class),
                PackageManager.GET_META_DATA).loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips to the first start tag, the provider root element, whose attributes are then read
        // in the Android namespace.
        while (xml.getEventType() != XmlResourceParser.START_TAG) {
            xml.next();
        }
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", name);
    }
}
