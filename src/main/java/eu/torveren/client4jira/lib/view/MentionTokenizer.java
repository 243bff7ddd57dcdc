/*
 * Finds the '@' mention under the cursor and wraps a chosen name as Jira mention markup.
 * findTokenStart returns the index just after '@'. When the cursor is not in a mention, it returns
 * the text length, which gives an empty token. findTokenEnd stops at the next '@' or the end of
 * the text.
 */
package eu.torveren.client4jira.lib.view;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.regex.Pattern;

public class MentionTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	/**
	 * Matches a single word character, '|' or '-'.
	 */
	private final Pattern wordPattern = Pattern.compile("[\\w|-]");

	@Override
	public int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;
		if (text.length() < i) {
			i = text.length();
		}
		if (i == 0 && text.length() == 0) {
			return 0;
		}
		while (i > 0 && text.charAt(i - 1) != '@'
				&& wordPattern.matcher(text.subSequence(i - 1, i)).matches()) {
			i--;
		}
		while (i < cursor && text.charAt(i) == '@') {
			i++;
		}
		// A token counts only if it follows '@'. For example, "hi @jo" with the cursor at 6 gives
		// 4, while "hi jo" with the cursor at 5 gives 5, the text length.
		if (i < text.length()) {
			if (i > 0 && text.charAt(i - 1) != '@') {
				i = text.length();
			}
		}
		else {
			i = text.length();
		}
		// When the walk reaches 0, as with "jo" and the cursor at 2, no '@' precedes the text, so
		// the text length is returned.
		if (i == 0) {
			return text.length();
		}

		return i;
	}

	@Override
	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		int len = text.length();

		while (i < len) {
			if (text.charAt(i) == '@') {
				return i;
			}
			else {
				i++;
			}
		}
		return len;
	}

	@Override
	public CharSequence terminateToken(CharSequence text) {
		int i = text.length();

		while (i > 0 && text.charAt(i - 1) == '@') {
			i--;
		}
		if (i > 0 && text.charAt(i - 1) == '@') {
			return text;
		}
		else if (text instanceof Spanned) {
			SpannableString sp = new SpannableString(text + " ");
			TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
					Object.class, sp, 0);
			return sp;
		}
		else {
			// Wraps the name in Jira's [~name] mention markup and appends a space.
			return "[~" + text + "] ";
		}
	}

}
