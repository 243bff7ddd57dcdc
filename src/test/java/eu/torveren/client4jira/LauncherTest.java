package eu.torveren.client4jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The start: Launcher → Welcome → a data-usage profile → AccountList, which asks for a server. */
public class LauncherTest extends AppHarness {

    @Test
    public void firstRunShowsWelcomeThenTheServerListAskingForAServer() {
        Robolectric.buildActivity(Launcher.class).setup();
        Welcome welcome = startNext(Welcome.class);
        welcome.findViewById(R.id.profile_relaxed).performClick();
        welcome.ok(null);
        assertTrue(welcome.isFinishing());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(welcome);
        assertTrue(prefs.getBoolean(welcome.getString(R.string.pk_sync_enabled), false));
        assertEquals(1, prefs.getInt(welcome.getString(R.string.pk_count_launch), 0));

        startNext(AccountList.class);
        startNext(AccountSetup.class);

        // The second launch goes straight to the server list.
        Robolectric.buildActivity(Launcher.class).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(AccountList.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getNextStartedActivity());
        assertEquals(2, prefs.getInt(welcome.getString(R.string.pk_count_launch), 0));
    }
}
