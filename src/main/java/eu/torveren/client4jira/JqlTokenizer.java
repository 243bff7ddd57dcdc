package eu.torveren.client4jira;

import android.widget.MultiAutoCompleteTextView;

/**
 * Tokenizer of the JQL input: the token is all the text before the cursor, as JqlFilter reads the
 * whole query to know what comes next, and a completed word is followed by a space.
 */
class JqlTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        return 0;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        return text.length();
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        return text + " ";
    }
}
