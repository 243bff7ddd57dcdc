/*
 * Background task that fetches JQL autocomplete data and wires it into a JqlSearch's query input.
 * doInBackground asks the first JiraRestClient passed to execute for the data. On IOException or
 * UntrustedCertificateException it prints the stack trace and returns null. On the UI thread,
 * onPostExecute stores the data on the search, builds a JqlAdapter from it and sets that as the
 * input's adapter. A null result leaves the search's adapter and data as they were.
 */
package eu.torveren.client4jira;

import android.os.AsyncTask;

import eu.torveren.client4jira.json.JqlAutocompleteData;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.lib.view.JqlAdapter;

import java.io.IOException;

/**
 * Job that triggers autocomplete data query.
 */
class AutocompleteFetchTask extends AsyncTask<JiraRestClient, Void, JqlAutocompleteData> {

    final JqlSearch search;

    /**
     * @param search 
     */
    AutocompleteFetchTask(JqlSearch search) {
        this.search = search;
    }

    @Override
    protected JqlAutocompleteData doInBackground(JiraRestClient... params) {
        try {
            // Only params[0] is read, so execute must be given at least one client.
            JqlAutocompleteData data = params[0].getJqlAutocompleteData();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UntrustedCertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(JqlAutocompleteData result) {
        super.onPostExecute(result);
        if (result == null) {
            // fetching failed
            return;
        }
        JiraLog.debug("Got data ", result.visibleFieldNames.size());
        search.autocompleteData = result;
        // The adapter is given search.autocompleteData, so the field must be assigned first, as on
        // the line above.
        search.autocompleteAdapter = new JqlAdapter(search.getApplication(), android.R.layout.simple_dropdown_item_1line, search.queryInput, search.jira, search.autocompleteData);
        search.queryInput.setAdapter(search.autocompleteAdapter);
    }

}
