/*
 * Removes downloaded attachments in the background. It first marks every attachment row as not
 * downloaded and clears its local file, then deletes each subdirectory of the attachment cache
 * along with its files. Any exception is logged and swallowed, so onPostExecute still updates the
 * Statistics screen on the UI thread.
 */
package eu.torveren.client4jira;

import android.content.ContentValues;
import android.os.AsyncTask;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

class DeleteAttachmentsTask extends AsyncTask<Object, Object, Object> {

    final Statistics statistics;

    DeleteAttachmentsTask(Statistics statistics) {
        this.statistics = statistics;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        File cacheRoot = eu.torveren.client4jira.lib.AppUtils.getAttachmentCacheDir(statistics);
        try {
            // Skips all work, including the database update, when the cache directory is missing
            // or is not a directory.
            if (cacheRoot != null && cacheRoot.exists() && cacheRoot.isDirectory()) {
                ContentValues dwnCV = new ContentValues();
                dwnCV.put("downloaded", "0");
                dwnCV.putNull("local_file");
                // A null selection updates every attachment row, so no row keeps a path to a file
                // that is about to be deleted.
                statistics.getContentResolver().update(eu.torveren.client4jira.provider.AttachmentTable.CONTENT_URI, dwnCV, null, null);
                final Set<File> dirsToClear = new HashSet<File>();
                for (File file : cacheRoot.listFiles()) {
                    // Directories in cache dir are named by issue.
                    dirsToClear.add(file);
                }
                for (File dir : dirsToClear) {
                    // Delete directory with attachments.
                    eu.torveren.client4jira.lib.JiraLog.info("Delete attachments for issue ", dir.getName());
                    for (File attachment : dir.listFiles()) {
                        // The files are deleted first because File.delete removes a directory only
                        // when it is empty.
                        attachment.delete();
                    }
                    dir.delete();
                }
            }
        }
        catch (Exception e) {
            eu.torveren.client4jira.lib.JiraLog.errorWithThrowable("Failed to delete dirs", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        statistics.update();
    }
}
