package eu.torveren.client4jira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import eu.torveren.client4jira.provider.ProviderView;

/** Helpers of the one-issue job tests: alice's server, an issue opened as its link would open it, screens and dialogs. */
abstract class IssueJobsHarness extends AppHarness {

    /**
     * 0 means no server has been added yet in this test.
     */
    long account;
    ActivityController<IssueView> issueScreen;

    /** Adds alice's server once, opens the issue's browse link (UrlCatcher fetches it) and returns its screen. */
    IssueView openIssue(String key) {
        if (account == 0) account = addServer("alice", "alice123");
        UrlCatcher catcher = start(UrlCatcher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "/browse/" + key)));
        // UrlCatcher starts the issue screen only after fetching the link, so the test waits for
        // that start.
        waitFor(() -> shadowOf(catcher).peekNextStartedActivity() != null);
        // Builds the issue screen from the exact intent UrlCatcher started, through create, start
        // and resume. The controller is kept in issueScreen for later steps.
        issueScreen = Robolectric.buildActivity(IssueView.class, shadowOf(catcher).getNextStartedActivity()).setup();
        waitFor(() -> true);
        return issueScreen.get();
    }

    /** The issue's fields as the stand-in holds them. */
    JsonObject fields(String key) {
        return server.issue(key).getAsJsonObject("fields");
    }

    /** Another user's request to the stand-in (bob changing the issue meanwhile, carol looking); the answer or null. */
    JsonElement rest(String user, String method, String path, String json) throws IOException {
        HttpURLConnection c = request(user, method, path, json);
        try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            // A 204 answer has no body to parse, so null is returned instead.
            return c.getResponseCode() == 204 ? null : JsonParser.parseReader(in);
        }
    }

    /** Takes the device off the network (true) or back onto Wi-Fi. */
    static void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline. Otherwise a connected Wi-Fi network is set.
        shadowOf(cm).setActiveNetworkInfo(off ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** One column of the issue's row in the app's database (vw_issue). */
    static String column(String key, String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ProviderView.ISSUE.uri,
                new String[] {column}, "key=?", new String[] {key}, null)) {
            // null when the app holds no row for the key.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static long issueId(String key) {
        String id = column(key, "_id");
        // 0 when the issue is not in the app's database.
        return id == null ? 0 : Long.parseLong(id);
    }

    /** Rows of a table of the app's database that match the selection. */
    static int count(Uri table, String selection) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /** The names of a list of JSON objects, joined by commas. */
    static String names(JsonArray list) {
        List<String> out = new ArrayList<>();
        list.forEach(e -> out.add(e.getAsJsonObject().get("name").getAsString()));
        return String.join(",", out);
    }

    /** The visible texts of a screen, in layout order, joined by "|". */
    static String screen(Activity activity) {
        return String.join("|", texts(activity.getWindow().getDecorView()));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Invisible and gone views are skipped along with everything under them.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Buttons and edit texts are TextViews too, so their texts are included.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The first view under view that is of type, or (text not null) the text view showing text. */
    static <T extends View> T first(View view, Class<T> type, String text) {
        // With text given, type must be a TextView or a subclass of it, because of the cast.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row (a view tagged with its id, or a list item) that shows text. */
    static View row(Activity screen, String text) {
        View v = first(screen.getWindow().getDecorView(), TextView.class, text);
        // Climbs from the text to its row: the first view tagged with a Long id, or the direct
        // child of a list.
        while (v != null && !(v.getTag() instanceof Long) && !(v.getParent() instanceof AbsListView)) {
            v = (View) v.getParent();
        }
        if (v == null) throw new AssertionError(text + " not shown");
        return v;
    }

    /** The field of the edit form with the given key (IssueEdit tags each input with it). */
    static <T extends View> T field(Activity edit, String key) {
        // Searches only under the content view. This returns null when no input carries the key.
        return edit.findViewById(R.id.content).findViewWithTag(key);
    }

    /** Selects the spinner entry shown as text (a cursor row by its "name" column). */
    static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            // Cursor-backed spinners show their "name" column; any other spinner shows its item's
            // string form.
            String shown = item instanceof Cursor ? ((Cursor) item).getString(((Cursor) item).getColumnIndex("name"))
                    : String.valueOf(item);
            if (text.equals(shown)) {
                spinner.setSelection(i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /** Types into a suggesting field and picks the suggestion shown as pick, as a user would. */
    static void suggest(AutoCompleteTextView input, String typed, String pick) {
        input.requestFocus();
        input.setText("");
        // Appending leaves the cursor at the end, as typing would, so the field filters its
        // suggestions.
        input.append(typed); // the cursor follows, as when typing
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < input.getAdapter().getCount(); i++) {
                // If several items match, the last one is picked.
                if (pick.equals(String.valueOf(input.getAdapter().getItem(i)))) at[0] = i;
            }
            return at[0] >= 0;
        });
        // The drop-down must be showing before setListSelection and performCompletion can pick the
        // item.
        input.showDropDown();
        waitFor(() -> true);
        input.setListSelection(at[0]);
        input.performCompletion();
    }

    /** Long-presses a row for its context menu and chooses the item, as the user would. */
    static void contextMenu(View row, int itemId) {
        row.showContextMenu();
        waitFor(() -> true);
        // The context menu is expected as the latest dialog, with its items in a list.
        ListView items = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                shadowOf(items).performItemClick(i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no such context menu item");
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog. */
    static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        waitFor(() -> true);
    }

    /** The text box of the latest dialog. */
    static EditText dialogInput() {
        // The first EditText in the dialog, or null if it has none.
        return first(dialog().getWindow().getDecorView(), EditText.class, null);
    }
}
