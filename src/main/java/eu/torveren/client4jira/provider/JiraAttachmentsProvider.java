/*
 * A read-only content provider that serves cached attachment files by numeric id. Callers build a
 * URI with buildAttachmentUri; getType and openFile then read the id back from it and call
 * queryAttachment. That method looks up the local file path and MIME type through the content
 * resolver on AttachmentTable's content URI. Insert, update, delete and query always throw
 * UnsupportedOperationException.
 */
package eu.torveren.client4jira.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

import eu.torveren.client4jira.lib.JiraLog;

/**
 * Provides access to cached attachments.
 */
public class JiraAttachmentsProvider extends ContentProvider {
    public static final String AUTHORITY = "eu.torveren.client4jira.provider.JiraAttachmentsProvider";
    private static final String ATTACHMENT_PATH = "attachment";


    public static String buildAttachmentUri(long attachmentId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(ATTACHMENT_PATH).appendPath(String.valueOf(attachmentId));
        String uri = builder.build().toString();
        JiraLog.debug("Uri ", uri);
        return uri;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        // The check matches "attachment" in any path segment, while parseId always takes the last
        // segment as the id.
        if (uri.getPathSegments().contains(ATTACHMENT_PATH)) {
            List<String> l = queryAttachment(ContentUris.parseId(uri));
            if (l != null) {
                JiraLog.debug("Mime ", l.get(1));
                // Index 1 holds mime_type because of the projection order in queryAttachment.
                return l.get(1);
            }
        }
        // Other paths and unknown ids both end here, so callers get an exception rather than a
        // null type.
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        // Other paths and ids with no stored row both raise FileNotFoundException.
        if (uri.getPathSegments().contains(ATTACHMENT_PATH)) {
            List<String> server_file = queryAttachment(ContentUris.parseId(uri));
            if (server_file != null) {
                // Index 0 holds local_file, the cached path on this device.
                String filename = server_file.get(0);
                JiraLog.debug("File ", filename);
                file = new File(filename);
            } else {
                throw new FileNotFoundException();
            }
        } else {
            throw new FileNotFoundException();
        }
        try {
            // The requested mode is ignored, so the file is always opened read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            JiraLog.logThrowable(e);
            // The failure is logged and the same exception is rethrown to the caller.
            throw e; // rethrow
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /** Returns local file path and mime type of the attachment, or null if unknown. */
    private List<String> queryAttachment(long attachmentId) {
        List<String> result = null;
        // The projection order fixes the list layout: local_file at index 0, mime_type at index 1.
        Cursor attachmentCursor = getContext().getContentResolver().query(ContentUris.withAppendedId(AttachmentTable.CONTENT_URI, attachmentId),
                new String[]{"local_file", "mime_type"}, null, null, null);
        // Only the first row is read; an empty cursor leaves the result null.
        if (attachmentCursor.moveToFirst()) {
            result = new LinkedList<String>();
            result.add(attachmentCursor.getString(0));
            result.add(attachmentCursor.getString(1));
        }
        // The cursor is closed on both paths before returning.
        attachmentCursor.close();
        return result;
    }
}
