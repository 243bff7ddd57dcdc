/*
 * Shows a short toast with a fixed message through the download service's application context;
 * FileDownloadService posts it to its main-thread handler.
 */
package eu.torveren.client4jira.service;

import android.content.Context;
import android.widget.Toast;

class ToastRunnable implements Runnable {
  private final String message;
  private final FileDownloadService service;

  ToastRunnable(FileDownloadService service, String message) {
    this.service = service;
    this.message = message;
  }

  @Override
  public void run() {
    // The application context outlives the IntentService, which may already have stopped when this
    // runs.
    Context context = service.getApplicationContext();
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }
}
