/*
 * Fetches a message list from a fixed URL, caches the body as messages.json in the app cache dir,
 * and updates the preferences that decide whether messages are shown. A 404 clears the cache and
 * the message flags. A 200 copies the body to the file and then parses it with Gson through
 * MessageListTypeToken. Other statuses only update the download timestamp. The HTTP client is shut
 * down on every path, including when the request itself fails.
 */
package eu.torveren.client4jira.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;

import eu.torveren.client4jira.json.internal.ServerMessage;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MessageDownloadTask extends AsyncTask<Context, Integer, Void>{

    protected Void doInBackground(Context... contexts) {
        JiraLog.info("Requesting developer messages");
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        final HttpGet httpget = new HttpGet("https://www.appvendor.example/messages.json");
        HttpResponse response = null;
        try {
            // An IOException leaves response null, so nothing below runs except the client
            // shutdown.
            response = httpClient.execute(httpget);
        } catch (final IOException e) {
            // No action needed
        }

        if (response != null) {
            final SharedPreferences preferences = AppUtils.getDefaultPreferences(contexts[0]);
            // The timestamp is stamped for any response, whatever its status.
            preferences.edit().putLong("last_messages_download", System.currentTimeMillis()).apply();
            BufferedInputStream bif = null;
            BufferedOutputStream out = null;
            final File cacheDir = contexts[0].getCacheDir();
            final File file = new File(cacheDir, "messages.json");
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                JiraLog.info("Deleting messages");
                if (file.exists()) {
                    file.delete();
                }
                // Removing last_message_read resets it to the "0" default, so the next successful
                // download records the newest date without raising show_messages.
                preferences.edit().putBoolean("show_messages", false).remove("last_message_read").apply();
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final HttpEntity entity = response.getEntity();
                if (entity != null) {

                    try {
                        bif = new BufferedInputStream(entity.getContent());
                        out = new BufferedOutputStream(new FileOutputStream(file));

                        // Copies the body one byte at a time until read returns -1 at end of
                        // stream.
                        while (true) {
                            final int value = bif.read();
                            if (value != -1) {
                                out.write(value);
                            } else {
                                break;
                            }
                        }

                    } catch (final IOException e) {
                        // Do nothing
                    } catch (final RuntimeException e) {
                        // Aborting the request on a runtime failure releases the connection; the
                        // finally block still closes both streams.
                        httpget.abort();
                    } finally {
                        if (bif != null) {
                            try {
                                bif.close();
                            } catch (final IOException e) {
                                // Do nothing
                            }
                        }
                        if (out != null) {
                            try {
                                // Flushing before close pushes any buffered bytes of the partial
                                // or full body into the file.
                                out.flush();
                                out.close();
                            } catch (final IOException e) {
                                // Do nothing
                            }
                        }
                    }
                }

                // Parsing reads whatever file exists, so a file left by an earlier download is
                // read again when this response had no entity.
                if (file.exists()) {
                    final Type type = new MessageListTypeToken(this).getType();
                    try {
                        final Gson mapper = new Gson();
                        final List<ServerMessage> messageList = mapper.fromJson(new FileReader(file), type);
                        // An empty list changes no preference, and the first element is taken as
                        // the newest message.
                        if (!messageList.isEmpty()) {
                            final ServerMessage latest = messageList.get(0);
                            String lastMessage = preferences.getString("last_message_read", "0");
                            // "0" means no message has been read yet, so the newest date is
                            // recorded and show_messages is left alone.
                            if ("0".equals(lastMessage)) {
                                preferences.edit().putString("last_message_read", latest.date).apply();
                            } else if (latest.date.compareTo(lastMessage) > 0) {
                                preferences.edit().putBoolean("show_messages", true).apply();
                            }
                        }
                        JiraLog.debug("Downloaded ", messageList.size(), " messages");
                        for (final ServerMessage message : messageList) {
                            JiraLog.debug("Message: ", message.header);
                        }
                    } catch (final FileNotFoundException e) {
                        JiraLog.logThrowable(e);
                    } catch (final Exception e) {
                        JiraLog.logThrowable(e);
                    }
                }
            }
        }
        httpClient.getConnectionManager().shutdown();

        return null;
    }
}
