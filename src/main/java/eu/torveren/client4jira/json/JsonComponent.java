/*
 * A project component whose avatar URLs are exposed through AvatarSource. Its id can be parsed
 * from the self URL.
 */
package eu.torveren.client4jira.json;

import eu.torveren.client4jira.lib.AvatarSource;

import java.util.Map;

public class JsonComponent extends AbstractJiraJsonParseIdObject implements AvatarSource {

    public Map<String, String> avatarUrls;

    @Override
    public Map<String, String> getAvatarUrls() {
        return avatarUrls;
    }
}
