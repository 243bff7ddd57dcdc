/*
 * Provides a JQL query field that offers suggestions on focus, on adapter change and on demand,
 * with no minimum text length. showJqlSuggestions clears the JqlAdapter, filters the given text
 * around the cursor and opens the dropdown. When a suggestion is picked, replaceText finds the
 * span to overwrite. After an "order by" clause that span is bounded by spaces or commas;
 * elsewhere it is bounded only by spaces. The span is then replaced with the tokenizer's
 * terminated text. The tokenizer is cached by setTokenizer and must be set before a suggestion is
 * picked.
 */
package eu.torveren.client4jira.lib.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.util.AttributeSet;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import eu.torveren.client4jira.lib.JiraLog;

import java.util.regex.Matcher;

public class InstantAutoComplete extends MultiAutoCompleteTextView {

	private MultiAutoCompleteTextView.Tokenizer tokenizer;

	public InstantAutoComplete(Context context) {
		super(context);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean enoughToFilter() {
		// Filtering runs even for empty text, so the full suggestion list can appear at once.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && getAdapter() != null) {
			performFiltering(getText(), 0);
		}
	}

	@Override
	public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
		super.setAdapter(adapter);
		// When the field already has focus, the focus hook will not fire again, so the new adapter
		// is filtered here.
		if (isFocused()) {
			performFiltering(getText(), 0);
		}
	}

	public void showJqlSuggestions(String text) {
		((JqlAdapter) getAdapter()).clear();
		int selEnd = getSelectionEnd();
		int length = text.length();
		JiraLog.verboseTagged("JQL", "Perform filtering: |", text, "| selEnd ",
				selEnd, " length ", length);
		// A cursor inside the text filters the token at the cursor. Otherwise the view's selection
		// lies past the given text, for example at 15 with text length 11, so the whole text from
		// 0 to its length is filtered.
		if (selEnd <= length) {
			performFiltering(text, getSelectionEnd());
		}
		else {
			performFiltering(text, 0, length, 0);
		}
		JiraLog.verboseTagged("JQL", "Showing dropdown, items: ", getAdapter()
				.getCount());
		showDropDown();
	}

	@Override
	protected void replaceText(CharSequence text) {
		clearComposingText();
		int end = getSelectionEnd();
		int start = 0;
		// Only the first clause match is checked. When its second group is "order by" in any case,
		// the fields are comma-separated, so commas also bound the replaced word.
		Matcher clauseMatcher = JqlPatterns.clausePattern.matcher(getText());

		if (clauseMatcher.find()) {
			String clause = clauseMatcher.group(2);
			if ("order by".equalsIgnoreCase(clause)) {
				start = findClauseStart(getText(), end);
			}
			else {
				start = findWordStart(getText(), end);
			}
		}
		else {
			start = findWordStart(getText(), end);
		}

		Editable editable = getText();
		QwertyKeyListener.markAsReplaced(editable, start, end,
				TextUtils.substring(editable, start, end));
		editable.replace(start, end, tokenizer.terminateToken(text));
	}

	/**
	 * Walks back from the cursor, clamped to the text length, to just after the previous space,
	 * then skips any spaces. For example, "status = Op" with the cursor at 11 gives 9.
	 */
	private int findWordStart(CharSequence text, int cursor) {
		int i = cursor;
		if (text.length() < i) {
			i = text.length();
		}
		// Empty text has nothing to scan, so replacement starts at 0.
		if (i == 0 && text.length() == 0) {
			return 0;
		}
		while (i > 0 && text.charAt(i - 1) != ' ') {
			i--;
		}
		while (i < cursor && text.charAt(i) == ' ') {
			i++;
		}
		return i;
	}

	/**
	 * Works like findWordStart but also stops at commas. For example, "order by key,pri" with the
	 * cursor at 16 gives 13, where findWordStart would give 9.
	 */
	private int findClauseStart(CharSequence text, int cursor) {
		int i = cursor;
		if (text.length() < i) {
			i = text.length();
		}
		if (i == 0 && text.length() == 0) {
			return 0;
		}
		while (i > 0 && text.charAt(i - 1) != ' ' && text.charAt(i - 1) != ',') {
			i--;
		}
		while (i < cursor && (text.charAt(i) == ' '
				|| text.charAt(i) == ',')) {
			i++;
		}
		return i;
	}

	@Override
	public void setTokenizer(MultiAutoCompleteTextView.Tokenizer tokenizer) {
		super.setTokenizer(tokenizer);
		// Kept because replaceText calls terminateToken on this tokenizer.
		this.tokenizer = tokenizer;
	}

	public MultiAutoCompleteTextView.Tokenizer getTokenizer() {
		return tokenizer;
	}

}
