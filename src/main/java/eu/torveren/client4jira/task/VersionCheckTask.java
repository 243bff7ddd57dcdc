/*
 * Fetches a small JSON document naming the newest app version and stores its versionCode and
 * versionName in the default preferences along with the time of the check. Every failure, from the
 * network to a missing JSON key, is logged and swallowed. The HTTP client is shut down in finally
 * on all paths.
 */
package eu.torveren.client4jira.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckTask extends AsyncTask<Context, Integer, Void>{

    protected Void doInBackground(Context... contexts) {
        JiraLog.info("Requesting version");
        final DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
            final HttpGet httpget = new HttpGet("https://www.appvendor.example/version.json");
            HttpResponse response = httpClient.execute(httpget);
            if (response != null) {
                final SharedPreferences.Editor editor = AppUtils.getDefaultPreferences(contexts[0]).edit();
                // The timestamp is applied at once. The zero version code staged next stays
                // pending on the same editor until the apply after parsing.
                editor.putLong("new_version_checked", System.currentTimeMillis()).apply();
                editor.putInt("new_version_code", 0);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    final HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
                        final StringBuilder builder = new StringBuilder();

                        // Lines are joined without separators, which is harmless for a JSON body.
                        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                            builder.append(line);
                        }
                        final JSONObject json = new JSONObject(builder.toString());
                        // getInt and getString throw JSONException when the key is missing or of
                        // the wrong type. That skips the apply below and lands in the logging
                        // catch.
                        editor.putInt("new_version_code", json.getInt("versionCode"));
                        editor.putString("new_version_name", json.getString("versionName"));
                        editor.apply();
                    }
                }
            }
        } catch (final JSONException e) {
            JiraLog.logThrowable(e);
        } catch (final UnsupportedEncodingException e) {
            JiraLog.logThrowable(e);
        } catch (final ClientProtocolException e) {
            JiraLog.logThrowable(e);
        } catch (final IOException e) {
            JiraLog.logThrowable(e);
        } catch (final Exception e) {
            JiraLog.logThrowable(e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }
}
