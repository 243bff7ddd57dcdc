/*
 * Inserts an account and one of its projects through the ContentResolver and reads them back
 * through the account-project view. The project's account_id is the account's generated id. The
 * single row returned takes _id and name from the account and project_id and key from the project,
 * so the view joins the two tables on that id. The count of one holds only if the database holds
 * no other account or project when the test starts.
 */
package eu.torveren.client4jira.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own database through its provider and the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class JiraClientProviderTest {

    @Test
    public void accountAndProjectComeBackThroughTheAccountProjectView() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues account = new ContentValues();
        account.put("name", "Work");
        account.put("url", "http://127.0.0.1:8080");
        account.put("username", "alice");
        long accountId = ContentUris.parseId(resolver.insert(AccountTable.CONTENT_URI, account));
        ContentValues project = new ContentValues();
        project.put("account_id", accountId);
        project.put("jira_id", 10000);
        project.put("key", "DEMO");
        project.put("name", "Demo project");
        Uri projectUri = resolver.insert(ProjectTable.CONTENT_URI, project);

        try (Cursor c = resolver.query(ProviderView.ACCOUNT_PROJECT.uri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            // _id here is the account's id, while the project's own id comes back as project_id.
            assertEquals(accountId, c.getLong(c.getColumnIndexOrThrow("_id")));
            assertEquals("Work", c.getString(c.getColumnIndexOrThrow("name")));
            assertEquals(ContentUris.parseId(projectUri), c.getLong(c.getColumnIndexOrThrow("project_id")));
            assertEquals("DEMO", c.getString(c.getColumnIndexOrThrow("key")));
        }
    }
}
