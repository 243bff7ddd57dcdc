package eu.torveren.client4jira.json;

import android.content.ContentUris;
import android.net.Uri;

public class AbstractJiraJsonParseIdObject extends AbstractJiraJsonObject {

    /**
     * Takes the last path segment of the self URL as the id. For example, a self URL ending in
     * "/status/3" gives id 3. A non-numeric last segment makes ContentUris.parseId throw
     * NumberFormatException.
     */
    public void parseId() {
        id = ContentUris.parseId(Uri.parse(self));
    }
}
