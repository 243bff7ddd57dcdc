/*
 * Downloads attachment and icon files over HTTP for rows stored in the app's content provider, on
 * the IntentService worker thread, one intent at a time. onHandleIntent picks a path by action:
 * the batch path selects pending attachment rows by the user's preferences and feeds each into
 * downloadAttachment, while the icon and single-attachment paths take the row URI from the intent.
 * Each download reads its row, builds an Authorization header from the linked account through
 * buildAuthHeader, and fetches the body into a temporary cache file with downloadToCache. It then
 * moves the file into the download directory and writes local_file and downloaded back to the row.
 * Toasts are posted through the main-thread handler to ToastRunnable.
 */
package eu.torveren.client4jira.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.ConnectionClient;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.AttachmentTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.SqlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class FileDownloadService extends IntentService {
  /**
   * Order matters: downloadIcon reads index 0 as the account id and index 1 as the URL.
   */
  private static final String[] ATTACHMENT_COLUMNS = new String[]{"account_id", "file_url"};
  /**
   * buildAuthHeader reads index 0 as the user name and index 1 as the password; _id is not read by
   * index.
   */
  private static final String[] ACCOUNT_COLUMNS = new String[]{"username", "password", "_id"};

  /**
   * Android constructs services on the main thread, so this handler is bound there and toasts
   * posted from the worker thread are shown on the UI thread.
   */
  private final Handler handler = new Handler();

  public FileDownloadService() {
    super("JiraClient-FileDownloadService");
  }

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(final Intent workIntent) {
    // Gets data from the incoming Intent
    String action = workIntent.getAction();
    // Any other action falls through and does nothing; the icon and single-attachment actions both
    // take the row URI from the intent data.
    if ("eu.torveren.client4jira.download_all_attachments".equals(action)) {
      downloadAllAttachments();
    } else if ("eu.torveren.client4jira.download_icon".equals(action)) {
      Uri attachmentUri = workIntent.getData();
      downloadIcon(attachmentUri);
    } else if ("eu.torveren.client4jira.download_attachment".equals(action)) {
      Uri attachmentUri = workIntent.getData();
      // Passing true shows start and finish toasts for a download the user asked for; batch
      // downloads pass false and stay silent.
      downloadAttachment(attachmentUri, true);
    }
  }

  private void downloadAllAttachments() {
    Context context = getApplicationContext();
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    // The whole batch is skipped unless automatic attachment download is switched on, which is off
    // by default.
    if (sp.getBoolean(context.getString(R.string.pk_jira_download_attachments), false)) {
      String sizeString = sp.getString(context.getString(R.string.pk_jira_download_attachments_size), "500");
      int maxSize = 0;
      String where = "downloaded=?";
      List<String> args = new ArrayList<String>();
      args.add(String.valueOf(0));
      try {
        // The setting is in kilobytes, so the default "500" becomes 512000 bytes. A non-numeric
        // value leaves maxSize at 0, and then no size filter is added at all. A value of "0" or a
        // negative value also adds no filter.
        maxSize = Integer.valueOf(sizeString) * 1024;
      } catch (Exception e) {
        JiraLog.error("Wrong value for max download size in settings");
      }
      if (maxSize > 0) {
        where += " AND size<=?";
        args.add(String.valueOf(maxSize));
      }
      // Defaults to images only; the pattern "image/%" matches every image MIME type.
      if (sp.getBoolean(context.getString(R.string.pk_jira_download_images_only), true)) {
        where += " AND mime_type LIKE ?";
        args.add("image/%");
      }
      ContentResolver resolver = context.getContentResolver();
      // Only ids are projected, because downloadAttachment re-reads each full row by its URI.
      Cursor cursor = resolver.query(AttachmentTable.CONTENT_URI, SqlUtils.PROJECTION_ID, where, args.toArray(new String[args.size()]), null);
      while (cursor.moveToNext()) {
        Uri uri = ContentUris.withAppendedId(AttachmentTable.CONTENT_URI, cursor.getLong(0));
        downloadAttachment(uri, false);
      }
      cursor.close();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    JiraLog.info("Download Service created");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    JiraLog.info("Download Service destroyed");
  }

  private void downloadAttachment(Uri uri, boolean toast) {
    String fileUrl = null;
    String fileName = null;
    Long accountId = null;
    long issueId = 0;
    ContentResolver resolver = getContentResolver();
    // If the row is missing, fileUrl stays null and issueId stays 0, so the check below skips the
    // download.
    Cursor cursor = resolver.query(uri, null, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        fileUrl = cursor.getString(cursor.getColumnIndex("file_url"));
        issueId = cursor.getLong(cursor.getColumnIndex("issue_id"));
        fileName = cursor.getString(cursor.getColumnIndex("filename"));
      }
    } finally {
      cursor.close();
    }

    if (toast) {
      Context context = getApplicationContext();
      // The start toast is shown before any check, so it also appears when nothing ends up being
      // downloaded.
      showToast(context.getString(R.string.msg_attachment_download_started, fileName));
    }

    if (issueId > 0 && fileUrl != null) {
      String issueKey = null;
      // The issue row supplies the key that names the target directory and the account whose
      // credentials are used.
      cursor = resolver.query(ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId), null, null, null, null);
      if (cursor.moveToFirst()) {
        issueKey = cursor.getString(cursor.getColumnIndex("key"));
        accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
      }
      cursor.close();
      if (accountId != null) {
        String authHeader = buildAuthHeader(fileUrl, accountId);
        File attachmentsDir = new File(getDownloadDirectory(), "attachments");
        File dir = new File(attachmentsDir, String.valueOf(issueKey));
        // Canonical-path checks reject a key or file name that resolves outside its parent, such
        // as a file name of "../x", and also reject a null file name; in those cases nothing is
        // fetched.
        if (!isWithin(attachmentsDir, dir) || fileName == null || !isWithin(dir, new File(dir, fileName))) {
          JiraLog.error("Invalid attachment path: ", issueKey + "/" + fileName);
          return;
        }
        JiraLog.debug("Target dir: ", dir.getAbsolutePath());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The body goes to a cache file first, so the attachment directory only ever receives a
        // file after the download has completed.
        File tmpFile = downloadToCache(fileUrl, authHeader);
        if (tmpFile != null) {
          String newFileName = fileName;
          // If the name is taken, the current millisecond time is prefixed, as in
          // "<millis>-log.txt", so the earlier copy is kept; the prefixed name is not checked
          // again.
          if (dir != null && dir.listFiles() != null) {
            for (File f : dir.listFiles()) {
              if (f.getName().equals(fileName)) {
                newFileName = System.currentTimeMillis() + "-" + fileName;
                break;
              }
            }
          }
          File dest = new File(dir, newFileName);
          try {
            moveFile(tmpFile, dest);
            ContentValues cv = new ContentValues();
            cv.put("local_file", dest.getAbsolutePath());
            cv.put("downloaded", 1);
            // The row gets downloaded=1 only after the move succeeds, which removes it from the
            // batch query on downloaded=0.
            resolver.update(uri, cv, null, null);
            if (toast) {
              Context context = getApplicationContext();
              showToast(context.getString(R.string.msg_attachment_download_finished, fileName));
            }
          } catch (IOException e) {
            // After a failed copy the row keeps its old downloaded value, so a pending attachment
            // is picked up again on the next batch run.
            JiraLog.errorWithThrowable("Failed to copy file", e);
          }
        }
      }
    }
  }

  /**
   * Returns null when the account row is missing, and downloadToCache then sends the request
   * without an Authorization header.
   */
  private String buildAuthHeader(String url, long accountId) {
    String authHeader = null;
    ContentResolver resolver = getContentResolver();
    Cursor cursor;
    cursor = resolver.query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId),
      ACCOUNT_COLUMNS,
      null,
      null,
      null
    );
    if (cursor.moveToFirst()) {
      String name = cursor.getString(0);
      String password = cursor.getString(1);
      // The header is built by JiraRestClient from the file URL and the stored credentials.
      JiraRestClient restClient = new JiraRestClient(getApplicationContext(), url, name, password, null);
      authHeader = restClient.getAuthHeader();
    }
    cursor.close();
    return authHeader;
  }

  private void downloadIcon(Uri uri) {
    String fileUrl = null;
    long accountId = 0;
    ContentResolver resolver = getContentResolver();
    Cursor cursor = resolver.query(uri, ATTACHMENT_COLUMNS, null, null, null);
    if (cursor.moveToFirst()) {
      accountId = cursor.getLong(0);
      fileUrl = cursor.getString(1);
    }
    cursor.close();

    // An accountId of 0 means the row was not found, because the default is only replaced when
    // moveToFirst succeeds.
    if (accountId > 0) {
      ContentValues cv = new ContentValues();
      // downloaded starts at 0, so the row is updated even when the download is skipped or fails;
      // only a successful move sets it to 1 with a local_file path.
      cv.put("downloaded", 0);
      String authHeader = buildAuthHeader(fileUrl, accountId);
      // The icon is fetched if the always-download preference is set or AppUtils.isSyncAllowed
      // permits it.
      if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.pk_always_download_icon), false) ||
        AppUtils.isSyncAllowed(getApplicationContext())) {
        File tmpFile = downloadToCache(fileUrl, authHeader);
        if (tmpFile != null) {
          File dir = new File(getDownloadDirectory(), "icons/" + String.valueOf(accountId));
          // A millisecond time plus a random int keeps repeated downloads apart; a negative int
          // gives names such as "<millis>--42".
          String fileName = String.valueOf(System.currentTimeMillis()) + "-" + String.valueOf(new Random().nextInt());
          //noinspection ResultOfMethodCallIgnored
          dir.mkdirs();
          File dest = new File(dir, fileName);
          try {
            moveFile(tmpFile, dest);
            cv.put("local_file", dest.getAbsolutePath());
            cv.put("downloaded", 1);
          } catch (IOException e) {
            JiraLog.errorWithThrowable("Failed to copy file", e);
          }
        }
      }
      resolver.update(uri, cv, null, null);
    } else {
      JiraLog.error("WTF? Item not found in DB");
    }
  }

  /**
   * Returns a file in the internal cache holding the decoded body. It returns null for a URL that
   * HttpGet rejects, any status other than 200, a response without an entity, or an I/O or runtime
   * failure while reading.
   */
  private File downloadToCache(String fileUrl, String authHeader) {
    File tmpFile = null;
    HttpGet httpGet = null;
    try {
      // HttpGet parses the string into a URI, and a malformed or null URL throws here.
      httpGet = new HttpGet(fileUrl);
    } catch (Exception e) {
      JiraLog.errorWithThrowable("Failed to create HTTP GET request", e);
    }
    if (httpGet != null) {
      ConnectionClient client = new ConnectionClient(getApplicationContext());
      client.getConnectionManager().closeExpiredConnections();
      InputStream is = null;
      if (authHeader != null) {
        httpGet.addHeader("Authorization", authHeader);
      }
      JiraLog.verbose("Making request to: ", httpGet.getURI());
      // This asks the server for gzip; getUngzippedContent below unwraps a gzip-encoded body, so
      // the file holds the plain bytes.
      AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
      try {
        HttpResponse response = client.execute(httpGet);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
          if (response.getEntity() != null) {
            try {
              is = AndroidHttpClient.getUngzippedContent(response.getEntity());
              tmpFile = new File(getCacheDir(), "download-" + System.currentTimeMillis());
              FileOutputStream fos = new FileOutputStream(tmpFile);
              copyStream(is, fos);
            } catch (IOException e) {
              tmpFile = null;
              JiraLog.errorWithThrowable("Failed to download file", e);
            } catch (RuntimeException ex) {
              tmpFile = null;
              // On a runtime failure the request is aborted to release its connection before the
              // error is logged.
              httpGet.abort();
              JiraLog.errorWithThrowable("Failed to download file", ex);
            } finally {
              if (is != null) {
                try {
                  //noinspection ThrowFromFinallyBlock
                  is.close();
                } catch (IOException e) {
                  JiraLog.errorWithThrowable("Failed to download file", e);
                }
              }
            }
          }
        } else {
          JiraLog.error("Failed to download file, status: ", response.getStatusLine().getStatusCode());
        }
      } catch (IOException e) {
        JiraLog.errorWithThrowable("Failed to download file", e);
      } finally {
        client.close();
      }
      // The client is closed first and its connection manager is then shut down, so no connection
      // outlives this call.
      client.getConnectionManager().shutdown();
    }
    return tmpFile;
  }

  /**
   * Canonical paths resolve ".", ".." and symlinks. The appended separator stops a sibling match:
   * with base /c/attachments, the path /c/attachments2/x fails. The base path itself also fails,
   * and a failed resolution returns false, which rejects the path.
   */
  private static boolean isWithin(File base, File file) {
    try {
      String basePath = base.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(basePath);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Copy-then-delete works even when the cache file and the destination on external storage are on
   * different file systems. The delete result is ignored, so a temp file that cannot be deleted
   * stays in the cache.
   */
  private void moveFile(File src, File dest) throws IOException {
    copyFile(src, dest);
    //noinspection ResultOfMethodCallIgnored
    src.delete();
  }

  private void copyFile(File src, File dest) throws IOException {
    copyStream(new FileInputStream(src), new FileOutputStream(dest));
  }

  /**
   * Copies in 1 KB chunks, then flushes and closes both streams, so callers must not use them
   * afterwards.
   */
  private void copyStream(InputStream is, FileOutputStream fos) throws IOException {
    int bytesRead = -1;
    byte[] buf = new byte[1024];
    while ((bytesRead = is.read(buf)) != -1) {
      fos.write(buf, 0, bytesRead);
    }
    fos.flush();
    fos.close();
    is.close();
  }

  /**
   * copyFile resolves to this overload because FileInputStream is the more specific type; its
   * behaviour is the same as the InputStream version.
   */
  private void copyStream(FileInputStream fis, FileOutputStream fos) throws IOException {
    int bytesRead = -1;
    byte[] buf = new byte[1024];
    while ((bytesRead = fis.read(buf)) != -1) {
      fos.write(buf, 0, bytesRead);
    }
    fos.flush();
    fos.close();
    fis.close();
  }

  /**
   * Uses the external cache while storage is mounted and the internal cache otherwise, so stored
   * local_file paths can point to either place.
   */
  private File getDownloadDirectory() {
    File dir = getCacheDir();
    boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    if (externalStorageAvailable) {
      dir = getExternalCacheDir();
    }
    return dir;
  }

  /**
   * Posts to the main-thread handler, because this is called from the worker thread.
   */
  private void showToast(String message) {
    handler.post(new ToastRunnable(this, message));
  }
}
