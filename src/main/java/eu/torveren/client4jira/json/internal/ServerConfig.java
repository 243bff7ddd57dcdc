package eu.torveren.client4jira.json.internal;

/**
 * Connection data of one synced server; the password is DES-encrypted. Equal by url and user name.
 */
public class ServerConfig {
    public String url;
    public String name;
    public String username;
    public String password;

    @Override
    public boolean equals(Object o) {
        // name and password are ignored, so two configs for the same url and user are equal even
        // with different passwords.
        if (!(o instanceof ServerConfig)) return false;
        ServerConfig that = (ServerConfig) o;
        return (url == null ? that.url == null : url.equals(that.url))
                && (username == null ? that.username == null : username.equals(that.username));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: url and username only, with null counted as 0.
        return 31 * (url == null ? 0 : url.hashCode()) + (username == null ? 0 : username.hashCode());
    }
}
