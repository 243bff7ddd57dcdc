/*
 * Attachment metadata: file name, author, creation time, size, MIME type, plus content and
 * thumbnail strings.
 */
package eu.torveren.client4jira.json;

import java.util.Calendar;

public class JsonAttachment {

    public String id;
    public String self;
    public String filename;
    public JsonUser author;
    public Calendar created;
    public int size;
    public String mimeType;
    public String content;
    public String thumbnail;
}
