/*
 * A project summary with a key and avatar URLs, exposed through AvatarSource. Equality and hash
 * come from the inherited id.
 */
package eu.torveren.client4jira.json;

import eu.torveren.client4jira.lib.AvatarSource;

import java.util.Map;

public class JsonProjectHeader extends AbstractJiraJsonObject implements AvatarSource {

    public Map<String, String> avatarUrls;
    public String key;

    @Override
    public Map<String, String> getAvatarUrls() {
        return avatarUrls;
    }

}
