package eu.torveren.client4jira.json.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * The screens to open at app start and per server (keyed by server URL), saved as JSON.
 */
public class DefaultLaunchViews {
    public DefaultViewPref appLaunch;
    /**
     * Stays an empty map rather than null when the stored JSON has no accountLaunch.
     */
    public Map<String, DefaultViewPref> accountLaunch = new HashMap<String, DefaultViewPref>();
}
