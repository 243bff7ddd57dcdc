/*
 * Uploads the files behind a set of content URIs to one issue as attachments, then records the
 * attachments the server returns as local rows. Each URI is read fully into memory and named by
 * its display name. The byte map goes to a MultipartUploader for the issue's attachments endpoint,
 * and the parsed response becomes a batch of inserts into the attachment table. TLS setup failures
 * and an empty response surface as OperationApplicationException.
 */
package eu.torveren.client4jira.task;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.OpenableColumns;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.JsonAttachment;
import eu.torveren.client4jira.lib.JiraApiException;
import eu.torveren.client4jira.lib.MultipartUploader;
import eu.torveren.client4jira.provider.AttachmentTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadAttachmentsTask extends IssueSyncTask {

    private final Uri[] uris;

    public UploadAttachmentsTask(Context context, Uri[] uris) {
        super(context);

        this.uris = uris;
    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.msg_uploading_attachment;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_failed_to_upload_attachment;
    }

    @Override
    @SuppressWarnings({"unchecked", "MagicCharacter"})
    protected void syncItem(long id) throws OperationApplicationException, RemoteException, JiraApiException,
            IOException {
        // Keyed by file name, so two URIs with the same display name leave only the later file's
        // content.
        Map<String, byte[]> files = new HashMap<String, byte[]>();

        for (Uri uri : uris) {
            // Copies the stream in 8 KB chunks, so the whole file is held in memory before
            // anything is sent.
            InputStream is = contentResolver.openInputStream(uri);
            ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;

            while ((len = is.read(buffer)) != -1) {
                tempStream.write(buffer, 0, len);
            }

            is.close();
            tempStream.flush();

            byte[] fileContent = tempStream.toByteArray();

            tempStream.close();

            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            // Used when the URI query returns no row.
            String fileName = "filename";

            if (cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }

            cursor.close();

            files.put(fileName, fileContent);
        }

        MultipartUploader multipartUploader = new MultipartUploader(jira.baseUrl + "rest/api/latest/issue/"
                + issueKey + "/attachments");
        String json;

        try {
            // The three key and SSL setup exceptions are each rethrown with the same message, so
            // callers only see an OperationApplicationException.
            json = multipartUploader.upload(getContext(), jira.getAuthHeader(), files);
        } catch (NoSuchAlgorithmException e) {
            throw new OperationApplicationException("Failed to initialize SSL");
        } catch (KeyStoreException e) {
            throw new OperationApplicationException("Failed to initialize SSL");
        } catch (KeyManagementException e) {
            throw new OperationApplicationException("Failed to initialize SSL");
        }

        if (json == null) {
            throw new OperationApplicationException("No response from server");
        }

        // One row is built for each attachment in the response. Each row is linked to the local
        // issue id, with its author resolved to a local user id.
        List<JsonAttachment> attachments = jira.getAttachments(json);
        ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();

        for (JsonAttachment attachment : attachments) {
            ContentValues values = new ContentValues();

            values.put("user_id", syncer.resolveUserId(attachment.author));
            values.put("file_url", attachment.content);
            values.put("created", attachment.created.getTimeInMillis());
            values.put("filename", attachment.filename);
            values.put("issue_id", id);
            values.put("mime_type", attachment.mimeType);
            values.put("size", attachment.size);
            values.put("url", attachment.self);
            values.put("thumbnail", attachment.thumbnail);
            values.put("jira_id", attachment.id);

            cpo.add(ContentProviderOperation.newInsert(AttachmentTable.CONTENT_URI)
                    .withValues(values)
                    .build());
        }

        // The inserts run in a single applyBatch call after the upload has succeeded, so a failed
        // upload adds no rows.
        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", cpo);
    }

}
