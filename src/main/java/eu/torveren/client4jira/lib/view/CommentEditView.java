/*
 * Provides a comment box that suggests user names while an '@' mention is typed. Each constructor
 * installs the MentionTokenizer with a two-character threshold. The suggestions come from the
 * adapter set by setUserSuggestions, which queries the user picker for the loaded account. When a
 * name is picked, replaceText swaps the '@' and the partial name for the tokenizer's mention
 * markup.
 */
package eu.torveren.client4jira.lib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import eu.torveren.client4jira.lib.AppUtils;

public class CommentEditView extends MultiAutoCompleteTextView {

	private MentionTokenizer tokenizer = new MentionTokenizer();

	public CommentEditView(Context context) {
		super(context);
		initTokenizer();
	}

	public CommentEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTokenizer();
	}

	public CommentEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTokenizer();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CommentEditView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initTokenizer();
	}

	private void initTokenizer() {
		setTokenizer(tokenizer);
		// The dropdown opens only once the token after '@' has at least two characters.
		setThreshold(2);
	}

	public void setUserSuggestions(Context context, long accountId) {
		setAdapter(new UserSuggestAdapter(context,
				android.R.layout.simple_dropdown_item_1line, "user/picker?query=",
				"displayName", "name", "name", "users", AppUtils
						.loadAccount(context, context.getContentResolver(),
								accountId)));
	}

	@Override
	protected void replaceText(CharSequence text) {
		clearComposingText();

		int end = getSelectionEnd();
		// findTokenStart returns the index just after '@', so subtracting one also replaces the
		// '@'. For example, in "hi @jo" with the cursor at 6, the token starts at 4, so start is 3
		// and "@jo" becomes "[~name] ".
		int start = tokenizer.findTokenStart(getText(), end) - 1;

		Editable editable = getText();
		// Records the replaced text on the editable so the key listener can restore it.
		QwertyKeyListener.markAsReplaced(editable, start, end,
				TextUtils.substring(editable, start, end));
		editable.replace(start, end, tokenizer.terminateToken(text));
	}

}
