/*
 * TextSink that writes each text it receives into the comment field of the SetValues screen,
 * replacing what was there.
 */
package eu.torveren.client4jira;

import android.widget.EditText;

class CommentTextSetter implements TextSink {

    final SetValues values;

    CommentTextSetter(SetValues values) {
        this.values = values;
    }

    @Override
    public void setText2(String text) {
        // The cast assumes the view with this id is an EditText.
        EditText commentInput = (EditText) values.findViewById(R.id.edit_issue_comment);
        commentInput.setText(text);
    }
    
}
