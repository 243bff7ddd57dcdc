/*
 * Opens single issues from the stub server through IssueJobsHarness and checks the screen's text,
 * the intents started from its menu and the issue's stored columns. One test covers the single
 * pane with its sections, reload, history, browse, share, star and a recreate. The other covers
 * the tabbed layout, where each section appears only in its own tab.
 */
package eu.torveren.client4jira;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;

import org.junit.Test;

/** One issue on its own screen, single pane and tabbed. */
public class IssueViewJobsTest extends IssueJobsHarness {

    @Test
    public void viewIssueWithItsSectionsReloadBrowseShareStarAndLeave() throws Exception {
        // Watcher sync is turned on so that the Watchers section has data to show.
        setPref(R.string.pk_sync_issue_watchers, true);
        IssueView view = openIssue("ALPHA-1");
        // the subtask and watcher sections come from their own loaders
        waitFor(() -> screen(view).contains("Subtasks|") && screen(view).contains("Watchers|"));
        String shown = screen(view);
        // The expected parts use | where the screen text separates neighbouring pieces.
        for (String part : new String[] {"Login button does nothing on small screens",
                "On a 4 inch phone the login button", "Story Points:|3", "Severity:|High", "Labels:|login, ui",
                "Subtasks|ALPHA-4", "I can reproduce this on a 4 inch phone.", "Watchers|Alice Archer|Bob Baker"}) {
            assertTrue(part + " in " + shown, shown.contains(part));
        }

        // bob changes the issue meanwhile; Reload brings it, Load history its changelog
        rest("bob", "PUT", "issue/ALPHA-1", "{\"fields\":{\"priority\":{\"id\":\"2\"}}}");
        shadowOf(view).clickMenuItem(R.id.m_reload_issue);
        waitFor(() -> "Critical".equals(column("ALPHA-1", "priority")));
        // History is fetched only on demand, through the button's handler.
        view.fetchIssueHistory(view.findViewById(R.id.issue_load_history));
        waitFor(() -> screen(view).contains("History"));
        assertTrue(screen(view), screen(view).matches(".*History\\|Bob Baker.*\\|priority\\|Major\\|Critical.*"));

        shadowOf(view).clickMenuItem(R.id.m_issue_view_in_browser);
        assertEquals(server.url() + "/browse/ALPHA-1", shadowOf(view).getNextStartedActivity().getDataString());
        shadowOf(view).clickMenuItem(R.id.m_issue_share);
        // Share starts a chooser, so the text is read from the wrapped intent in EXTRA_INTENT.
        Intent share = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ALPHA-1: Login button does nothing on small screens\r\n" + server.url() + "/browse/ALPHA-1",
                share.getStringExtra(Intent.EXTRA_TEXT));

        view.findViewById(R.id.star).performClick();
        assertEquals("1", column("ALPHA-1", "star"));
        // Starring alone must not mark the issue as viewed.
        assertEquals("0", column("ALPHA-1", "viewed"));
        // after a rotation the screen's reload still reaches the issue
        IssueView turned = issueScreen.recreate().get();
        rest("bob", "PUT", "issue/ALPHA-1", "{\"fields\":{\"priority\":{\"id\":\"1\"}}}");
        shadowOf(turned).clickMenuItem(R.id.m_reload);
        waitFor(() -> "Blocker".equals(column("ALPHA-1", "priority")));
        issueScreen.pause().stop().destroy();
        // viewed is set only once the screen is destroyed.
        waitFor(() -> Long.parseLong(column("ALPHA-1", "viewed")) > 0);
    }

    @Test
    public void tabbedLayoutShowsEachSectionInItsTab() {
        setPref(R.string.pk_ui_issue_detail_tabs, true);
        IssueView view = openIssue("ALPHA-2");
        FragmentTabHost tabs = (FragmentTabHost) view.findViewById(R.id.tabhost);
        String detail = screen(view);
        assertTrue(detail, detail.contains("Users want to export the issue list") && !detail.contains("First draft"));
        // The "l" tab holds links and the "w" tab holds work logs. The detail tab's text must not
        // include the work log.
        tabs.setCurrentTabByTag("l");
        waitFor(() -> screen(view).contains("is blocked by|BETA-1||API returns 500 for an empty query"));
        tabs.setCurrentTabByTag("w");
        waitFor(() -> screen(view).contains("Alice Archer|3h") && screen(view).contains("First draft of the exporter"));
    }
}
