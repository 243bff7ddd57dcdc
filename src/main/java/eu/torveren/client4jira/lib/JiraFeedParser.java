/*
 * Reads an Atom activity-stream feed with an XML pull parser and saves each entry as a row of the
 * activity stream table through the ContentResolver. parseFeed walks the feed's direct children
 * and passes each entry to parseEntry. parseEntry collects title, id, timestamps, summary,
 * content, link, author name and target title into ContentValues. The element readers and skip
 * each end on the element's own end tag, which keeps every loop in step. For each entry, parseFeed
 * finds any existing row by its Atom id, finds the issue by key and, when no project id is fixed,
 * the project by the key's prefix, and then inserts or updates.
 */
package eu.torveren.client4jira.lib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Xml;

import eu.torveren.client4jira.provider.ActivityStreamEntryTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.SqlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JiraFeedParser {
    /**
     * A null namespace makes require match any namespace. With namespace processing off, prefixed
     * names such as "activity:target" arrive as plain strings.
     */
    private static final String NAMESPACE = null;

    private final ContentResolver resolver;
    private final long accountId;
    /**
     * Not final because parseFeed fills it from an entry's issue key when it is null or 0, and
     * clears it again after that entry. A project id passed to the constructor stays in force for
     * every entry.
     */
    private Long projectId;
    private final Long fallbackProjectId;

    /**
     * The trailing Z is a literal, so the offset is not read from the text. The UTC zone set in
     * the constructor is what makes the parsed millis the UTC instant.
     */
    private final DateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public JiraFeedParser(ContentResolver resolver, long accountId, Long projectId, Long fallbackProjectId) {
        this.resolver = resolver;
        this.accountId = accountId;
        this.projectId = projectId;
        this.fallbackProjectId = fallbackProjectId;
        // Without this, times would be read in the device's default zone and shifted by the local
        // offset.
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        JiraLog.debug("Parser: project id: ", projectId);
    }

    /**
     * A null stream is ignored. Otherwise the stream is closed even when parsing throws. nextTag
     * moves to the root start tag, which parseFeed requires to be "feed" or it throws
     * XmlPullParserException.
     */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        if (in != null) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                // Namespace processing is off so that "activity:target" can be matched by its full
                // prefixed name.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, "UTF-8");
                parser.nextTag();
                parseFeed(parser);
            } finally {
                in.close();
            }
        }
    }

    private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "feed");
        // Every child is either consumed by parseEntry or by skip, ending on that child's end tag.
        // So the first END_TAG this loop sees is the feed's own closing tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("entry")) {
                ContentValues values = parseEntry(parser);

                Long id = null;
                boolean found = false;
                // The entry's Atom id, stored as jira_id, decides between update and insert. When
                // several rows match, the first one returned is used.
                Cursor c = resolver.query(ActivityStreamEntryTable.CONTENT_URI, SqlUtils.PROJECTION_ID, "jira_id=?", new String[]{
                        values.getAsString("jira_id")
                }, null);
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    found = true;
                }
                c.close();
                JiraLog.debug("Record was found: ", found);
                // set when the project id was looked up from this entry's issue key
                boolean _projectFound = false;

                String issueKEY = values.getAsString("key");
                JiraLog.debug("issueKEY: ", issueKEY);
                // Only entries whose target title supplied a key are stored. An entry without one
                // is parsed and then dropped.
                if (issueKEY != null) {
                    // The project key is the text before the first hyphen. For example, "ABC-12"
                    // gives idx 3 and the key "ABC". A key with no hyphen, or one that starts with
                    // a hyphen, gives idx ≤ 0 and skips the project lookup.
                    int idx = issueKEY.indexOf("-");
                    Long issueId = null;
                    // issueId stays null when the issue is not yet in the local table for this
                    // account. The row is still saved, with a null issue_id.
                    c = resolver.query(IssueTable.CONTENT_URI, SqlUtils.PROJECTION_ID, "key=? AND account_id=?", new String[]{issueKEY, String.valueOf(accountId)}, null);
                    if (c.moveToFirst()) {
                        issueId = c.getLong(0);
                    }
                    c.close();

                    if ((projectId == null || projectId == 0) && idx > 0) {
                        String projKey = issueKEY.substring(0, idx);
                        JiraLog.debug("PROJECT KEY: ", projKey);
                        c = resolver.query(ProjectTable.CONTENT_URI, SqlUtils.PROJECTION_ID, "key=? AND account_id=?", new String[]{projKey, String.valueOf(accountId)}, null);

                        if (c.moveToFirst()) {
                            projectId = c.getLong(0);
                            _projectFound = true;
                        }
                        c.close();
                    }

                    values.put("account_id", accountId);
                    values.put("issue_id", issueId);
                    // This can be null when no project id was fixed and the prefix lookup found
                    // nothing.
                    values.put("project_id", projectId);

                    if (id == null) {
                        resolver.insert(ActivityStreamEntryTable.CONTENT_URI, values);
                    } else {
                        resolver.update(ActivityStreamEntryTable.CONTENT_URI, values, "_id=?", SqlUtils.idArgs(id));
                    }
                    // The id is cleared only when it was looked up for this entry, so the next
                    // entry looks up its own project. An id given to the constructor is never
                    // cleared.
                    if (_projectFound) {
                        projectId = null;
                    }
                }

            } else {
                skip(parser);
            }
        }
    }

    /**
     * Unknown children are skipped. Each known reader leaves the parser on that child's end tag,
     * so the loop stops at the entry's own end tag. When a tag repeats, the value read last wins.
     */
    private ContentValues parseEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "entry");

        String title = null;
        String id = null;
        String updated = null;
        String published = null;
        String summary = null;
        String content = null;
        String link = null;

        ContentValues values = new ContentValues();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                title = readTitle(parser);
            } else if (name.equals("id")) {
                id = readId(parser);
            } else if (name.equals("author")) {
                // The author and target helpers write straight into values, as "user" and "key",
                // instead of returning a string.
                parseAuthor(values, parser);
            } else if (name.equals("updated")) {
                updated = readDate(parser, "updated");
            } else if (name.equals("published")) {
                published = readDate(parser, "published");
            } else if (name.equals("summary")) {
                summary = readSummary(parser);
            } else if (name.equals("content")) {
                content = readContent(parser);
            } else if (name.equals("link")) {
                link = readLink(parser);
            } else if (name.equals("activity:target")) {
                parseActivityTarget(values, parser);
            } else {
                skip(parser);
            }
        }
        values.put("title", title);
        values.put("content", content);
        // When there is no summary element, the content text is used as the summary.
        values.put("summary", summary != null ? summary : content);
        values.put("link", link);
        try {
            // Both timestamps are stored as epoch milliseconds. A ParseException on updated also
            // skips published, because they share one try block.
            values.put("updated", utcDateFormat.parse(updated).getTime());
            values.put("published", utcDateFormat.parse(published).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // parseFeed uses this Atom id to find an existing row for the entry.
        values.put("jira_id", id);

        return values;
    }

    /**
     * Walks every event inside the target, nested ones included, until the target's own end tag,
     * where the parser stays for parseEntry's loop. Each title start tag has the text that follows
     * it stored as "key", and a later title overwrites an earlier one.
     */
    private void parseActivityTarget(ContentValues values, XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "activity:target");
        int type = parser.nextTag();
        do {
            if (type == XmlPullParser.END_TAG && "activity:target".equals(parser.getName())) {
                break;
            }
            if (type != XmlPullParser.START_TAG) {
                type = parser.next();
                continue;
            }

            String name = parser.getName();
            if (name.equals("title")) {
                parser.next();
                String key = parser.getText();
                values.put("key", key);
            }
            type = parser.next();
        } while (true);
    }

    /**
     * Uses the same walk as parseActivityTarget. The text after any name start tag inside author
     * is stored as "user", and the loop stops on the author end tag.
     */
    private void parseAuthor(ContentValues values, XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "author");
        int type = parser.nextTag();
        do {
            if (type == XmlPullParser.END_TAG && "author".equals(parser.getName())) {
                break;
            }
            if (type != XmlPullParser.START_TAG) {
                type = parser.next();
                continue;
            }

            String name = parser.getName();
            if (name.equals("name")) {
                parser.next();
                String user = parser.getText();
                values.put("user", user);
            }
            type = parser.next();
        } while (true);
    }

    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "title");
        return title;
    }

    private String readDate(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, tag);
        String date = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, tag);
        return date;
    }

    private String readId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "id");
        String id = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "id");
        return id;
    }

    /**
     * Only a link with rel="alternate" returns its href. Any other link returns "". The link
     * element must be empty, because nextTag has to land on its end tag for the final require to
     * pass.
     */
    private String readLink(XmlPullParser parser) throws IOException, XmlPullParserException {
        String link = "";
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "link");
        String tag = parser.getName();
        String relType = parser.getAttributeValue(null, "rel");
        if (tag.equals("link")) {
            if (relType.equals("alternate")) {
                link = parser.getAttributeValue(null, "href");
                parser.nextTag();
            } else {
                parser.nextTag();
            }
        }
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "link");
        return link;
    }

    private String readSummary(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "summary");
        String summary = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "summary");
        return summary;
    }

    private String readContent(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "content");
        String content = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "content");
        return content;
    }

    /**
     * For an empty element, next() already lands on the end tag and "" is returned. When text is
     * present, nextTag moves past it to the end tag that each caller then requires.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    // skips the current element including all nested elements
    private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth starts at 1 for the current start tag and returns to 0 on its matching end tag.
        // For example, <a><b/></a> goes 2, 1, 0 and stops on </a>; a self-closing tag still yields
        // both a start and an end event.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
