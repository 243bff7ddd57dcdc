/*
 * User data with name, e-mail, active flag, time zone, display name and avatar URLs, the last
 * exposed through AvatarSource. It does not extend the id-based base class, so it keeps Object
 * identity equality.
 */
package eu.torveren.client4jira.json;

import eu.torveren.client4jira.lib.AvatarSource;

import java.util.Map;

/**
 * User information from JIRA.
 *
 */
public class JsonUser implements AvatarSource {

    public String self;
    public String name;
    public String emailAddress;
    public boolean active;
    public String timeZone;
    public String displayName;
    public Map<String, String> avatarUrls;

    @Override
    public Map<String, String> getAvatarUrls() {
        return avatarUrls;
    }
}
