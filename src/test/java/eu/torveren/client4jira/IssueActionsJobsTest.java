/*
 * Robolectric tests that drive the issue screens through menus, context menus and dialogs, then
 * check the result in two places: the server's issue JSON, read through fields, comments and rest,
 * and the app's local content provider tables, read through count and column. Each test opens an
 * issue with openIssue, starts an action, and waits with waitFor for the background job before it
 * asserts anything. The helpers body, comments, watchers and assign only read state back. They
 * read it fresh on every call, so they can be used as conditions that waitFor polls. The server,
 * the account and the other helpers come from IssueJobsHarness.
 */
package eu.torveren.client4jira;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import eu.torveren.client4jira.provider.AttachmentTable;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.provider.CommentTemplateTable;
import eu.torveren.client4jira.provider.WorklogTable;
import eu.torveren.client4jira.service.FileDownloadService;

/** Comments and their templates, the outbox, watchers, assignee, links, attachments, delete. */
public class IssueActionsJobsTest extends IssueJobsHarness {

    /**
     * Returns the body text of the comment at the given position. Gson's JsonArray.get throws
     * IndexOutOfBoundsException when that position does not exist yet, so callers check the size
     * first or wait for it.
     */
    private static String body(JsonArray comments, int index) {
        return comments.get(index).getAsJsonObject().get("body").getAsString();
    }

    /**
     * Follows fields → comment → comments in the server's JSON for the issue, reading it anew on
     * each call.
     */
    private JsonArray comments(String key) {
        return fields(key).getAsJsonObject("comment").getAsJsonArray("comments");
    }

    @Test
    public void commentAddReplyEditDelete() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_comment);
        CommentEdit edit = startNext(CommentEdit.class);
        ((EditText) edit.findViewById(R.id.comment_edit_text)).setText("Fixed by the new layout.");
        edit.save(null);
        waitFor(edit::isFinishing);
        // The issue starts with two comments, so the first new one lands at index 2.
        assertEquals("Fixed by the new layout.", body(comments("ALPHA-1"), 2));

        // The reply below looks up a row on screen, so the test first waits until the view has
        // reloaded and shows the new comment.
        waitFor(() -> screen(view).contains("Fixed by the new layout."));
        contextMenu(row(view, "I can reproduce this on a 4 inch phone."), R.id.m_reply);
        CommentEdit reply = startNext(CommentEdit.class);
        EditText replyText = (EditText) reply.findViewById(R.id.comment_edit_text);
        // A reply is prefilled with a mention of the quoted comment's author, a timestamp to the
        // minute, and the quoted body between two "---" lines, all with CRLF line ends. The time
        // is not fixed, so the test matches a pattern instead of exact text.
        assertTrue(replyText.getText().toString(), replyText.getText().toString()
                .matches("\\[~bob\\] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\r\n---\r\nI can reproduce this on a 4 inch phone.\r\n---\r\n"));
        // Appending keeps the prefilled quote, which is why the saved body is only checked with
        // endsWith.
        replyText.append("Same on a 5 inch one.");
        reply.save(null);
        waitFor(reply::isFinishing);
        assertTrue(body(comments("ALPHA-1"), 3).endsWith("---\r\nSame on a 5 inch one."));

        waitFor(() -> screen(view).contains("Same on a 5 inch one."));
        contextMenu(row(view, "Fixed by the new layout."), R.id.mc_edit_comment);
        CommentEdit change = startNext(CommentEdit.class);
        ((EditText) change.findViewById(R.id.comment_edit_text)).setText("Fixed by the new layout weights.");
        change.save(null);
        waitFor(change::isFinishing);
        // Editing changes the comment in place: the count stays at four and index 2 holds the new
        // text.
        assertEquals(4, comments("ALPHA-1").size());
        assertEquals("Fixed by the new layout weights.", body(comments("ALPHA-1"), 2));

        waitFor(() -> screen(view).contains("Fixed by the new layout weights."));
        contextMenu(row(view, "Fixed by the new layout weights."), R.id.mc_delete_comment);
        // Confirms the deletion question.
        press(DialogInterface.BUTTON_POSITIVE);
        // Waits for both the server and the screen, so that the local table is checked only after
        // the deletion has gone all the way through.
        waitFor(() -> comments("ALPHA-1").size() == 3 && !screen(view).contains("Fixed by the new layout weights."));
        assertEquals(0, count(CommentTable.CONTENT_URI, "body LIKE 'Fixed by%'"));
    }

    @Test
    public void commentTemplatesAddEditDeleteAndPickOne() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_comment);
        CommentEdit edit = startNext(CommentEdit.class);
        // Opens the template picker; with no templates saved, its neutral button leads to the
        // management screen.
        edit.onSelectCommentTemplate(null);
        press(DialogInterface.BUTTON_NEUTRAL); // no templates yet: manage them
        CommentTemplates templates = startNext(CommentTemplates.class);
        // Each add opens an input dialog; the positive button saves its text as a new template.
        for (String text : new String[] {"Fixed in the next build.", "Cannot reproduce."}) {
            templates.addTemplate(null);
            dialogInput().setText(text);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        contextMenu(row(templates, "Cannot reproduce."), R.id.m_edit);
        assertEquals("Cannot reproduce.", dialogInput().getText().toString());
        dialogInput().setText("Cannot reproduce on 1.1.");
        press(DialogInterface.BUTTON_POSITIVE);
        contextMenu(row(templates, "Fixed in the next build."), R.id.m_delete);
        // The condition is always true, so this call only gives pending work the wait that waitFor
        // allows before the counts are read.
        waitFor(() -> true);
        assertEquals(1, count(CommentTemplateTable.CONTENT_URI, null));
        // Exactly one template is left, and it holds the edited text rather than the original.
        assertEquals(1, count(CommentTemplateTable.CONTENT_URI, "comment='Cannot reproduce on 1.1.'"));

        edit.onSelectCommentTemplate(null);
        // The picker now lists only the remaining template; clicking it copies its text into the
        // comment editor.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, picker.getListView().getCount());
        shadowOf(picker.getListView()).performItemClick(0);
        assertEquals("Cannot reproduce on 1.1.", ((EditText) edit.findViewById(R.id.comment_edit_text)).getText().toString());
    }

    @Test
    public void offlineCommentAndWorklogWaitInTheOutboxUntilSent() {
        IssueView view = openIssue("ALPHA-1");
        // While offline, saving does not reach the server and the items are kept locally instead.
        offline(true);
        shadowOf(view).clickMenuItem(R.id.m_issue_comment);
        CommentEdit edit = startNext(CommentEdit.class);
        ((EditText) edit.findViewById(R.id.comment_edit_text)).setText("Written on the train.");
        edit.save(null);
        // Checked without waitFor: when offline, the editor closes at once, without waiting on the
        // server.
        assertTrue(edit.isFinishing());
        shadowOf(view).clickMenuItem(R.id.m_issue_log_work);
        LogWork log = startNext(LogWork.class);
        ((EditText) log.findViewById(R.id.log_work_duration)).setText("1h 30m");
        ((EditText) log.findViewById(R.id.log_work_comment)).setText("Layout fix");
        log.save(null);
        assertTrue(log.isFinishing());
        // A queued comment is marked queued=1, and a worklog not yet sent has jira_id 0.
        assertEquals(1, count(CommentTable.CONTENT_URI, "queued=1 AND body='Written on the train.'"));
        assertEquals(1, count(WorklogTable.CONTENT_URI, "jira_id=0 AND time_spent='1h 30m'"));
        // The server still has only the issue's two original comments.
        assertEquals(2, comments("ALPHA-1").size());

        offline(false);
        Outbox outbox = start(Outbox.class, new Intent());
        waitFor(() -> screen(outbox).contains("Written on the train."));
        // Sending asks which queued items to send; picking the worklog option sends only that, so
        // the comment count stays at two.
        outbox.send(null);
        waitFor(() -> true);
        ((RadioButton) dialog().findViewById(R.id.send_worklog)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> fields("ALPHA-1").getAsJsonObject("worklog").get("total").getAsInt() == 1);
        assertEquals("Layout fix", fields("ALPHA-1").getAsJsonObject("worklog").getAsJsonArray("worklogs").get(0)
                .getAsJsonObject().get("comment").getAsString());
        assertEquals(2, comments("ALPHA-1").size());

        // A second send, this time with "all" and "remember this choice" both ticked.
        outbox.send(null);
        waitFor(() -> true);
        ((RadioButton) dialog().findViewById(R.id.send_all)).setChecked(true);
        ((CheckBox) dialog().findViewById(R.id.remember_this_choice)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> comments("ALPHA-1").size() == 3);
        assertEquals("Written on the train.", body(comments("ALPHA-1"), 2));
        waitFor(() -> count(CommentTable.CONTENT_URI, "queued=1") == 0 && !screen(outbox).contains("Written on the train."));
        // The total stays at 1, so the worklog that was already sent is not sent a second time.
        assertEquals(1, fields("ALPHA-1").getAsJsonObject("worklog").get("total").getAsInt());
        // Waits until the question dialog has closed, so the check below cannot see the old dialog
        // as still open.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The stored choice is applied without asking, so no new dialog appears and the latest one
        // stays closed.
        outbox.send(null); // the remembered choice: no question any more
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The watchers of the issue on the stand-in, sorted. */
    private String watchers(String key) {
        // The REST call declares IOException; it is wrapped in an AssertionError so this helper
        // can run inside waitFor lambdas, which cannot throw checked exceptions.
        try {
            String[] names = names(rest("carol", "GET", "issue/" + key + "/watchers", null).getAsJsonObject()
                    .getAsJsonArray("watchers")).split(",");
            // Sorting makes the result independent of the order in which the server lists the
            // watchers.
            java.util.Arrays.sort(names);
            return String.join(",", names);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void watchersAreExactlyTheOnesChosen() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_watch);
        // The dialog fills in asynchronously, so the test waits for the self checkbox and for a
        // list holding the two current watchers.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.chkbox_i_am_watcher) != null
                && ((ListView) dialog().findViewById(android.R.id.list)).getCount() == 2);
        AlertDialog watch = (AlertDialog) dialog();
        CheckBox me = (CheckBox) watch.findViewById(R.id.chkbox_i_am_watcher);
        // The current user is already watching this issue.
        assertTrue(me.isChecked());
        ListView list = (ListView) watch.findViewById(android.R.id.list);
        // Picking a suggestion adds that user to the list, raising the count from 2 to 3.
        suggest((AutoCompleteTextView) watch.findViewById(R.id.watchers_autocomplete), "car", "Carol Cooper");
        assertEquals(3, list.getCount());
        // Clicking a listed watcher asks whether to remove them; the positive button confirms.
        shadowOf(list).performItemClick(1); // Bob Baker
        press(DialogInterface.BUTTON_POSITIVE); // yes, remove
        // Unticking the checkbox removes the current user as a watcher when the dialog is
        // confirmed.
        me.setChecked(false);
        watch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the added user is left: the removed watcher and the current user are both gone.
        waitFor(() -> watchers("ALPHA-1").equals("carol"));

        // watch as me again; the others stay
        shadowOf(view).clickMenuItem(R.id.m_issue_watch);
        // The check dialog() != watch makes sure this is the newly opened dialog; its list now
        // holds the one remaining watcher.
        waitFor(() -> dialog() != watch && dialog().findViewById(R.id.chkbox_i_am_watcher) != null
                && ((ListView) dialog().findViewById(android.R.id.list)).getCount() == 1);
        assertFalse(((CheckBox) dialog().findViewById(R.id.chkbox_i_am_watcher)).isChecked());
        ((CheckBox) dialog().findViewById(R.id.chkbox_i_am_watcher)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> watchers("ALPHA-1").equals("alice,carol"));
        // The local issue row's watching column follows the server's change.
        waitFor(() -> "1".equals(column("ALPHA-1", "watching")));
    }

    /** The Assign dialog with one choice; returns the assignee the stand-in then holds. */
    private String assign(IssueView view, int choice, String suggestion) {
        // The issue's "updated" value is kept so the helper can wait until the server records the
        // change; reading the assignee any earlier could return the old one.
        JsonObject before = fields("BETA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_assign);
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.sv_assignee_group) != null && dialog().isShowing());
        AlertDialog assign = (AlertDialog) dialog();
        // The choice is one of the assignee radio buttons.
        assign.findViewById(choice).performClick();
        if (suggestion != null) {
            // The first three characters are typed to trigger suggestions, and then the full name
            // is picked.
            suggest((AutoCompleteTextView) assign.findViewById(R.id.sv_assignee_autocomplete), suggestion.substring(0, 3), suggestion);
        }
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !fields("BETA-1").get("updated").equals(before.get("updated")));
        JsonElement assignee = fields("BETA-1").get("assignee");
        // A JSON null assignee means the issue is unassigned, and the helper returns null for it.
        return assignee.isJsonNull() ? null : assignee.getAsJsonObject().get("name").getAsString();
    }

    @Test
    public void assignToAnotherAutomaticNobodyAndMe() {
        IssueView view = openIssue("BETA-1");
        assertEquals("carol", assign(view, R.id.sv_assignee_set, "Carol Cooper"));
        // The local column stores the display name, while the server reports the login name.
        waitFor(() -> "Carol Cooper".equals(column("BETA-1", "assignee")));
        assertEquals("bob", assign(view, R.id.sv_assignee_auto, null)); // the project lead
        assertNull(assign(view, R.id.sv_assignee_unassign, null));
        waitFor(() -> column("BETA-1", "assignee") == null);
        assertEquals("alice", assign(view, R.id.sv_assignee_self, null));
    }

    @Test
    public void linkAnIssueBySuggestionThenDeleteTheLink() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_link);
        // Waits until the eight link types have loaded into the spinner.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.issue_link_type) != null
                && ((Spinner) dialog().findViewById(R.id.issue_link_type)).getCount() == 8);
        AlertDialog link = (AlertDialog) dialog();
        select((Spinner) link.findViewById(R.id.issue_link_type), "is blocked by");
        // Clicking this turns off the search within the current project, since the target issue is
        // in another project.
        link.findViewById(R.id.issue_link_search_project_only).performClick(); // all projects
        suggest((AutoCompleteTextView) link.findViewById(R.id.issue_link_issue_ac), "release", "BETA-2");
        ((EditText) link.findViewById(R.id.comment)).setText("Needs the release first.");
        ((CheckBox) link.findViewById(R.id.issue_link_comment_both)).setChecked(true);
        link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> fields("ALPHA-1").getAsJsonArray("issuelinks").size() == 1);
        JsonObject made = fields("ALPHA-1").getAsJsonArray("issuelinks").get(0).getAsJsonObject();
        // The stored type is "Blocks" even though "is blocked by" was chosen: this issue sees the
        // other one as its inward issue, and the other sees this one as outward.
        assertEquals("Blocks", made.getAsJsonObject("type").get("name").getAsString());
        assertEquals("BETA-2", made.getAsJsonObject("inwardIssue").get("key").getAsString());
        assertEquals("ALPHA-1", fields("BETA-2").getAsJsonArray("issuelinks").get(0).getAsJsonObject()
                .getAsJsonObject("outwardIssue").get("key").getAsString());
        // The target issue had no comments, so the link comment is its first one.
        assertEquals("Needs the release first.", body(comments("BETA-2"), 0));
        // The comment on this issue is posted after the link.
        waitFor(() -> comments("ALPHA-1").size() == 3);
        assertEquals("Needs the release first.", body(comments("ALPHA-1"), 2));
        // The screen shows the link as its direction label next to the other issue's key.
        waitFor(() -> screen(view).contains("is blocked by|BETA-2"));

        contextMenu(row(view, "BETA-2"), R.id.m_delete_link);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> fields("ALPHA-1").getAsJsonArray("issuelinks").size() == 0);
        // Deleting the link from one side removes it from both issues.
        assertEquals(0, fields("BETA-2").getAsJsonArray("issuelinks").size());
        waitFor(() -> !screen(view).contains("BETA-2"));
    }

    /** Stands for the file picker app's provider: the picked file's name (its bytes are registered below). */
    public static class PickedFile extends ContentProvider {
        /**
         * The same bytes are reported as SIZE by query, registered as the stream content of the
         * picked URI, and compared with what is later read back through the attachments provider.
         */
        static final byte[] BYTES = "screen log\n".getBytes(StandardCharsets.UTF_8);

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores its arguments and always returns a single row with the display name and size,
         * which is all the app asks for when a file is picked.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {"screen.log", BYTES.length});
            return c;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void attachmentUploadDownloadOpenAndDelete() throws Exception {
        // Registers the provider under the authority of the picked URI, so that the name and size
        // lookup reaches it.
        Robolectric.setupContentProvider(PickedFile.class, "picker.files");
        Uri picked = Uri.parse("content://picker.files/1");
        // The provider does not serve file contents itself, so the bytes are registered with the
        // shadow content resolver for this URI.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(PickedFile.BYTES));
        IssueView view = openIssue("ALPHA-2");
        shadowOf(view).clickMenuItem(R.id.m_issue_attachment);
        // The attachment menu starts a chooser for a result; the intent wrapped inside it asks for
        // content.
        Intent chooser = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Handing back the picked URI as the chooser's result starts the upload.
        shadowOf(view).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> fields("ALPHA-2").getAsJsonArray("attachment").size() == 1);
        JsonObject uploaded = fields("ALPHA-2").getAsJsonArray("attachment").get(0).getAsJsonObject();
        assertEquals("screen.log", uploaded.get("filename").getAsString());
        // The uploaded size equals the byte count the provider reported.
        assertEquals(PickedFile.BYTES.length, uploaded.get("size").getAsInt());
        waitFor(() -> count(AttachmentTable.CONTENT_URI, "filename='screen.log'") == 1);
        // opened anew: Robolectric, unlike Android, does not pass a change of vw_issue_attachments
        // on to the section's loader of vw_issue_attachments/<id>
        IssueView again = openIssue("ALPHA-2");

        // first tap downloads it, the second opens it in a viewer through the attachments provider
        row(again, "screen.log").performClick();
        Intent download;
        // Other services may have been started before it, so they are skipped until the download
        // action comes up. If none is left, download is null and the loop throws.
        do { // past the icon downloads the sync asked for
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"eu.torveren.client4jira.download_attachment".equals(download.getAction()));
        // Runs the download service's work in the test thread.
        Robolectric.buildIntentService(FileDownloadService.class, download).create().handleIntent();
        waitFor(() -> count(AttachmentTable.CONTENT_URI, "downloaded=1") == 1);
        row(again, "screen.log").performClick();
        // The second tap starts a chooser around a view intent for the downloaded file.
        Intent open = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/octet-stream", open.getType());
        // read as the viewer app would (left open: Robolectric cannot close a descriptor on this JVM)
        ParcelFileDescriptor file = again.getContentResolver().openFileDescriptor(open.getData(), "r");
        // Reading through the returned descriptor yields exactly the bytes that were picked and
        // uploaded.
        assertArrayEquals(PickedFile.BYTES, new FileInputStream(file.getFileDescriptor()).readAllBytes());

        contextMenu(row(again, "screen.log"), R.id.mc_delete_attachment);
        press(DialogInterface.BUTTON_POSITIVE);
        // Once confirmed, the attachment is removed from the local table and from the server.
        waitFor(() -> count(AttachmentTable.CONTENT_URI, null) == 0);
        assertEquals(0, fields("ALPHA-2").getAsJsonArray("attachment").size());
    }

    @Test
    public void deleteIssueAfterConfirmingAlwaysThenWithoutAsking() {
        IssueView view = openIssue("ALPHA-3");
        shadowOf(view).clickMenuItem(R.id.m_issue_delete);
        // Choosing "always" deletes the issue and stores the choice.
        press(DialogInterface.BUTTON_NEUTRAL); // always: delete, and do not ask again
        waitFor(view::isFinishing);
        assertNull(server.issue("ALPHA-3"));
        // Zero means no local row for the issue remains.
        assertEquals(0, issueId("ALPHA-3"));

        IssueView next = openIssue("BETA-2");
        shadowOf(next).clickMenuItem(R.id.m_issue_delete);
        // With the choice stored, no question is shown and the view closes on its own.
        waitFor(next::isFinishing);
        assertNull(server.issue("BETA-2"));
        assertEquals(0, issueId("BETA-2"));
    }

    @Test
    public void deletingAnIssueWithSubtasksIsRefusedAndShown() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // The server's refusal is shown in a toast, after a fixed prefix line.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Deleting the issue failed\nThe issue 'ALPHA-1' has subtasks. You must specify the "
                + "'deleteSubtasks' parameter to delete this issue with subtasks.", ShadowToast.getTextOfLatestToast());
        // After a failure the view stays open and both the server issue and its local row remain.
        assertFalse(view.isFinishing());
        assertNotNull(server.issue("ALPHA-1"));
        assertTrue(issueId("ALPHA-1") > 0);
    }
}
