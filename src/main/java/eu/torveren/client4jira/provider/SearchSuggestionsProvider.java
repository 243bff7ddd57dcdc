package eu.torveren.client4jira.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Stores user search history to be used in {@link android.app.SearchManager}.
 */
public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "eu.torveren.client4jira.provider.SearchSuggestionsProvider";
    /**
     * DATABASE_MODE_QUERIES stores only the query text, with no second display line per
     * suggestion.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
