package eu.torveren.client4jira;

import eu.torveren.client4jira.lib.JiraLog;

/**
 * Re-filters the autocomplete list for the token at the cursor once the click has been applied.
 */
class AutocompleteApplyTask implements Runnable {
    
    final AutocompleteClickListener owner;
    final String filterName;

    /**
     * @param autocompleteClickListener
     * @param filterName the clicked autocomplete entry
     */
    AutocompleteApplyTask(AutocompleteClickListener autocompleteClickListener, String filterName) {
        owner = autocompleteClickListener;
        this.filterName = filterName;
    }

    @Override
    public void run() {
        // text from the start of the token at the cursor to the end
        String fullString = owner.search.queryInput.getText().toString();
        int tokenEnd = owner.search.queryInput.getSelectionEnd();
        // The token start is found with the input's own tokenizer, so the token is split exactly
        // the way the dropdown splits it.
        int tokenStart = owner.search.queryInput.getTokenizer().findTokenStart(fullString, tokenEnd);
        // Takes everything from the token start to the end of the text, including any text after
        // the cursor.
        String baseString = fullString.substring(tokenStart);
        JiraLog.verboseTagged("JQL", "Force filter ", filterName, ": ", baseString);
        owner.search.queryInput.showJqlSuggestions(baseString);
    }

}
