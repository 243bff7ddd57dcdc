/*
 * Lets the user change several fields of one or more Jira issues at once, or of every subtask of
 * one issue, and sends the change as one JSON edit body. onCreate reads the issue ids from the
 * intent and looks up the first issue for its key and parent. It fills the priority spinner and
 * the recent-assignee spinner from the content provider and attaches suggestion adapters to the
 * version, component, label and assignee inputs. Each section checkbox shows or hides its editor,
 * and onResume reapplies those states. save reads the checked sections and resolves inherit
 * choices from the opened issue (subtask mode) or from its parent, writing priority and due date
 * under fields and the rest under update. It hands the body and the target ids to IssueEditTask,
 * and onItemAction closes the screen with RESULT_OK only when the reported failure count is zero.
 */
package eu.torveren.client4jira;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.CommentJoiner;
import eu.torveren.client4jira.lib.DateFormats;
import eu.torveren.client4jira.lib.ItemActionListener;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraOption;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.view.CommentEditView;
import eu.torveren.client4jira.lib.view.UriSuggestAdapter;
import eu.torveren.client4jira.lib.view.UserSuggestAdapter;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.AssignableUserTable;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.IssueField;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.PriorityTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.UserTable;
import eu.torveren.client4jira.provider.VersionTable;
import eu.torveren.client4jira.task.AssignIssueTask;
import eu.torveren.client4jira.task.IssueEditTask;
import eu.torveren.client4jira.widget.DateTimeTextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Implements the raw LoaderCallbacks, so onLoadFinished receives an Object and casts it to Cursor.
 * The activity is passed to IssueEditTask as the listener whose onItemAction gets the success
 * message and failure count.
 */
public class SetValues extends DrawerActivity implements LoaderManager.LoaderCallbacks, ItemActionListener {

	/**
	 * Identifies the one loader this screen starts; onCreateLoader, populateSubtaskList and
	 * onLoaderReset switch on it.
	 */
	private static final int LOADER_SUBTASKS = 82;

    /**
     * Section toggles: each one shows or hides its editor through the matching click handler, and
     * save writes a field only when its toggle is checked.
     */
    CheckBox priorityCheckbox;
    CheckBox fixVersionCheckbox;
    CheckBox affectsVersionCheckbox;
    CheckBox componentsCheckbox;
    CheckBox labelsCheckbox;
    CheckBox assigneeCheckbox;
    CheckBox dueDateCheckbox;

    private CheckBox addCommentCheckbox;

    /**
     * True when the intent's EXTRA_SUBTASKS flag is set. The opened issue then becomes the inherit
     * source and its loaded subtasks become the edit targets.
     */
    private boolean hasSubtasks = false;

    /**
     * True only when exactly one issue was opened and it has a parent; inherit choices then copy
     * values from that parent.
     */
    private boolean hasParent = false;

    UriSuggestAdapter assigneeAdapter;

    UriSuggestAdapter affectsVersionAdapter;
    UriSuggestAdapter fixVersionAdapter;
    UriSuggestAdapter componentsAdapter;

    AutoCompleteTextView assigneeInput;
    MultiAutoCompleteTextView labelsInput;
    private MultiAutoCompleteTextView affectsVersionInput;
    private MultiAutoCompleteTextView fixVersionInput;
    private MultiAutoCompleteTextView componentsInput;

    /**
     * Known options for each multi-value input. save keeps only typed names that equal an option's
     * displayValue and sends that option's jiraId, so a typed name missing from its set is dropped
     * without notice.
     */
    Set<JiraOption> affectsVersionOptions = new HashSet<JiraOption>();
    Set<JiraOption> fixVersionOptions = new HashSet<JiraOption>();
    Set<JiraOption> componentOptions = new HashSet<JiraOption>();

    /**
     * Holds a prompt entry followed by users of this project with a nonzero assigned stamp;
     * assigneeSetClick checks its count before it shows the spinner.
     */
    ArrayAdapter<JiraOption> assigneeSpinnerAdapter;

    /**
     * Local user row id chosen for the assignee set option; while it is null, picking set writes
     * no assignee change.
     */
    Long selectedAssigneeId;

    LinearLayout subtasksContainer;

    private Long issueId;

    /**
     * Target ids in subtask mode. populateSubtaskList replaces this set with a fresh one when the
     * loader returns rows; otherwise it stays as it was, empty at start.
     */
    Set<Long> subtaskIds = new HashSet<Long>();

    @Override
    protected Integer getContentLayoutRes() {
        return R.layout.set_values;
    }
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        priorityCheckbox = (CheckBox) findViewById(R.id.sv_priority_checkbox);
        affectsVersionCheckbox = (CheckBox) findViewById(R.id.sv_affects_version_checkbox);
        fixVersionCheckbox = (CheckBox) findViewById(R.id.sv_fix_version_checkbox);
        labelsCheckbox = (CheckBox) findViewById(R.id.sv_labels_checkbox);
        dueDateCheckbox = (CheckBox) findViewById(R.id.sv_due_date_checkbox);
        componentsCheckbox = (CheckBox) findViewById(R.id.sv_components_checkbox);
        assigneeCheckbox = (CheckBox) findViewById(R.id.sv_assignee_checkbox);

        addCommentCheckbox = (CheckBox) findViewById(R.id.edit_issue_add_comment);

        subtasksContainer = (LinearLayout) findViewById(R.id.subtasks);

        ContentResolver contentResolver = getContentResolver();
        // In this method the client is used only for its baseUrl and as the client handed to the
        // label suggestion adapter.
        JiraRestClient rest = AppUtils.loadAccount(this, contentResolver, accountId);

        labelsInput = (MultiAutoCompleteTextView) findViewById(R.id.sv_label);
        labelsInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

		// A slash is inserted only when baseUrl lacks a trailing one, so the suggest path never
		// gets a doubled slash.
		UserSuggestAdapter suggestionAdapter = new UserSuggestAdapter(this,
				android.R.layout.simple_dropdown_item_1line,
                rest.baseUrl + (rest.baseUrl.endsWith("/") ? "" : "/") + "rest/api/1.0/labels/suggest?query=",
                "label", null, null, "suggestions", rest);
        labelsInput.setAdapter(suggestionAdapter);

		// The intent must carry a non-empty long array under id. The first entry is the issue
		// shown in the header, the parent for the subtask query, and the inherit source in subtask
		// mode.
		long[] issueIds = getIntent().getLongArrayExtra("id");
		issueId = issueIds[0];

		// Reads the first issue only for its key and parent_id. If no row exists, parentKey stays
		// null and parentId stays 0, so hasParent ends up false.
		Cursor parentCursor = contentResolver.query(ContentUris.withAppendedId(ProviderView.ISSUE.uri, issueId), null, null, null, null);
		String parentKey = null;
		if (parentCursor.moveToFirst()) {
			parentKey = parentCursor.getString(parentCursor.getColumnIndex("key"));
			parentId = parentCursor.getLong(parentCursor.getColumnIndex("parent_id"));
		}

		// With several issues selected, parentId belongs only to the first one, so inheriting from
		// it is switched off.
		hasParent = parentId > 0 && issueIds.length == 1;
		hasSubtasks = getIntent().getBooleanExtra("EXTRA_SUBTASKS", false);

		// The issue header is bound only for a plain single edit. Subtask mode names the parent
		// key in the subtitle, and a multi-selection shows the issue count through the plural
		// resource.
		if (issueIds.length == 1) {
			if (hasSubtasks) {
				setSubtitle(getString(R.string.set_values_subtasks, parentKey));
			} else {
				AppUtils.bindIssueHeader(this, parentCursor, false);
				findViewById(R.id.common_issue_header).setVisibility(View.VISIBLE);
			}
		} else {
			setSubtitle(getResources().getQuantityString(R.plurals.selected_issues, issueIds.length, issueIds.length));
		}

		// Closed only after bindIssueHeader, which is handed this cursor.
		parentCursor.close();

		// Inherit options appear only when an inherit source exists. save relies on this: its
		// inherit branches dereference inheritFrom, which is set only when hasSubtasks or
		// hasParent is true.
		if (hasSubtasks || hasParent) {
			findViewById(R.id.sv_components_inherit).setVisibility(View.VISIBLE);
			findViewById(R.id.sv_label_inherit).setVisibility(View.VISIBLE);
			findViewById(R.id.sv_assignee_inherit).setVisibility(View.VISIBLE);
			findViewById(R.id.sv_affects_version_inherit).setVisibility(View.VISIBLE);
			findViewById(R.id.sv_fix_version_inherit).setVisibility(View.VISIBLE);
		}

		// Suggests assignable users of this project. The selection carries two LIKE placeholders,
		// so the typed text is matched against both name and display_name.
		assigneeAdapter = new UriSuggestAdapter(this, android.R.layout.simple_dropdown_item_1line, ProviderView.ASSIGNABLE_USERS_BY_PROJECT.uri,
                "project_id=" + projectId + " AND (name LIKE ? OR display_name LIKE ?)", "display_name", null, "display_name", 2, "%%%s%%");
		assigneeInput = (AutoCompleteTextView) findViewById(R.id.sv_assignee_autocomplete);
        assigneeInput.setAdapter(assigneeAdapter);
        assigneeInput.setOnItemClickListener(new SelectedIdListener(this));

		Spinner prioritySpinner = (Spinner) findViewById(R.id.sv_priority);

		// Priorities of this account, ordered by server order and then name. Each option keeps
		// both the local _id and the jira_id, and save sends the jira_id.
		Cursor cur = contentResolver.query(PriorityTable.CONTENT_URI, null, "account_id=?", SqlUtils.idArgs(accountId), "server_order, name");

        List<JiraOption> prios = new LinkedList<JiraOption>();

        int nameIndex = cur.getColumnIndex("name");
        int idIndex = cur.getColumnIndex("_id");
        int jiraIdIndex = cur.getColumnIndex("jira_id");

		while (cur.moveToNext()) {
            JiraOption jo = new JiraOption();

			jo.displayValue = cur.getString(nameIndex);
			jo.id = cur.getLong(idIndex);
            jo.jiraId = cur.getLong(jiraIdIndex);

			prios.add(jo);
		}
		cur.close();

		ArrayAdapter<JiraOption> priorityAdapter = new ArrayAdapter<JiraOption>(this, android.R.layout.simple_dropdown_item_1line, prios);

		prioritySpinner.setAdapter(priorityAdapter);

		// Both version inputs search the project's versions by name prefix with different sort
		// orders. The comma tokenizer lets several names be entered in one field.
		affectsVersionAdapter = new UriSuggestAdapter(this, android.R.layout.simple_dropdown_item_1line, VersionTable.CONTENT_URI,
                "project_id=" + projectId + " AND name LIKE ?", "name", null, "released DESC, release_date DESC, user_release_date, jira_id", 1, "%s%%");
		affectsVersionInput = (MultiAutoCompleteTextView) findViewById(R.id.sv_affects_version);
		affectsVersionInput.setAdapter(affectsVersionAdapter);
		affectsVersionInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		affectsVersionInput.setOnItemClickListener(new FirstListAddListener(this));
		affectsVersionInput.setThreshold(1);

		fixVersionAdapter = new UriSuggestAdapter(this, android.R.layout.simple_dropdown_item_1line, VersionTable.CONTENT_URI,
                "project_id=" + projectId + " AND name LIKE ?", "name", null, "released, user_release_date DESC, name DESC, release_date, jira_id DESC", 1, "%s%%");
		fixVersionInput = (MultiAutoCompleteTextView) findViewById(R.id.sv_fix_version);
		fixVersionInput.setAdapter(fixVersionAdapter);
		fixVersionInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		fixVersionInput.setOnItemClickListener(new ThirdListAddListener(this));
		fixVersionInput.setThreshold(1);

		componentsAdapter = new UriSuggestAdapter(this, android.R.layout.simple_dropdown_item_1line, ComponentTable.CONTENT_URI, "project_id=" + projectId
                + " AND name LIKE ?", "name", null, "name", 1, "%s%%");
		componentsInput = (MultiAutoCompleteTextView) findViewById(R.id.sv_components);
		componentsInput.setAdapter(componentsAdapter);
		componentsInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		componentsInput.setOnItemClickListener(new SecondListAddListener(this));
		// Components start suggesting after two typed characters, versions after one.
		componentsInput.setThreshold(2);

		// The spinner lists users of this project assigned before (assigned>0). save stamps
		// assigned for a user chosen through the set option, which is how that user gets here.
		// With no such users the spinner is hidden and its adapter stays empty.
		assigneeSpinnerAdapter = new ArrayAdapter<JiraOption>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
		Spinner assigneeSpinner = (Spinner) findViewById(R.id.sv_assignee_spinner);
		Cursor assigneeSpinnerCursor = contentResolver.query(ProviderView.ASSIGNABLE_USERS_BY_PROJECT.uri, null,
                "project_id=? AND assigned>0", SqlUtils.idArgs(projectId), null);
		if (assigneeSpinnerCursor.getCount() > 0) {
			// Leading prompt row; it is given no user id and only invites a choice.
			JiraOption jo = new JiraOption();
			jo.displayValue = getString(R.string.select_recent_assignee);
			assigneeSpinnerAdapter.add(jo);

			int nameIdx = assigneeSpinnerCursor.getColumnIndex("name");
			int displayNameIdx = assigneeSpinnerCursor.getColumnIndex("display_name");
			int userIdIndex = assigneeSpinnerCursor.getColumnIndex("_id");

			while (assigneeSpinnerCursor.moveToNext()) {
				jo = new JiraOption();
				jo.displayValue = assigneeSpinnerCursor.getString(displayNameIdx) + " (" + assigneeSpinnerCursor.getString(nameIdx) + ")";
				jo.id = assigneeSpinnerCursor.getLong(userIdIndex);
				assigneeSpinnerAdapter.add(jo);
			}
		} else {
			assigneeSpinner.setVisibility(View.GONE);
		}
		assigneeSpinnerCursor.close();

		assigneeSpinner.setAdapter(assigneeSpinnerAdapter);
		assigneeSpinner.setOnItemSelectedListener(new ValuesSpinnerListener(this));

		// Subtasks load asynchronously; until onLoadFinished fills subtaskIds, a save in subtask
		// mode has no targets.
		if (hasSubtasks) {
			getSupportLoaderManager().initLoader(LOADER_SUBTASKS, null, this);
		}

        CommentEditView editText = (CommentEditView) findViewById(R.id.edit_issue_comment);
        editText.setUserSuggestions(this, accountId);
	}

	/**
	 * Priority and due date have their own inherit checkbox, shown with the editor and only when
	 * an inherit source exists; the other fields offer inherit as a radio choice instead.
	 */
	public void priorityClick(View v) {
        int visibility = priorityCheckbox.isChecked() ? View.VISIBLE : View.GONE;
		findViewById(R.id.sv_priority).setVisibility(visibility);
        if (hasSubtasks || hasParent) {
            findViewById(R.id.sv_priority_inherit).setVisibility(visibility);
        }
	}

	public void affectsVersionClick(View v) {
		findViewById(R.id.sv_affects_version_layout).setVisibility(affectsVersionCheckbox.isChecked() ? View.VISIBLE : View.GONE);
	}

	public void fixVersionClick(View v) {
		findViewById(R.id.sv_fix_version_layout).setVisibility(fixVersionCheckbox.isChecked() ? View.VISIBLE : View.GONE);
	}

	public void labelClick(View v) {
		findViewById(R.id.sv_label_layout).setVisibility(labelsCheckbox.isChecked() ? View.VISIBLE : View.GONE);
	}

	public void componentsClick(View v) {
		findViewById(R.id.sv_components_layout).setVisibility(componentsCheckbox.isChecked() ? View.VISIBLE : View.GONE);
	}

	public void assigneeClick(View v) {
		findViewById(R.id.sv_assignee_layout).setVisibility(assigneeCheckbox.isChecked() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The autocomplete appears whenever set is chosen, but the recent-assignee spinner appears
	 * only when its adapter has entries.
	 */
	public void assigneeSetClick(View v) {
		RadioButton srb = (RadioButton) findViewById(R.id.sv_assignee_set);
		findViewById(R.id.sv_assignee_autocomplete).setVisibility(srb.isChecked() ? View.VISIBLE : View.GONE);
		findViewById(R.id.sv_assignee_spinner).setVisibility(srb.isChecked() && assigneeSpinnerAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
	}

	public void dueDateClick(View v) {
        int visibility = dueDateCheckbox.isChecked() ? View.VISIBLE : View.GONE;
		findViewById(R.id.sv_due_date).setVisibility(visibility);
        if (hasSubtasks || hasParent) {
            findViewById(R.id.sv_due_date_inherit).setVisibility(visibility);
        }
	}

    /**
     * Shows or hides both the comment field and its template button; save reads the comment only
     * while this box is checked.
     */
    public void onAddComment(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        int visibility = checked ? View.VISIBLE : View.GONE;
        findViewById(R.id.edit_issue_select_comment_template).setVisibility(visibility);
        findViewById(R.id.edit_issue_comment).setVisibility(visibility);
    }

	/**
	 * Local id of the first issue's parent, 0 when it has none. onCreate fills it, and save uses
	 * it as the inherit source when hasParent is true.
	 */
	private long parentId = 0;

	/**
	 * Builds one JSON body for all targets, shaped as {"fields": {...}, "update": {...}}. fields
	 * holds whole-value replacements and update holds arrays of set, add or remove operations.
	 * doRequest records whether any section asked for a change; if it stays false, nothing is sent
	 * and the screen stays open.
	 */
	public void save(View view) {
		ContentResolver contentResolver = getContentResolver();

		try {
            // Subtask mode copies values from the opened issue itself, and a child issue copies
            // from its parent. Otherwise inheritFrom stays null and no inherit branch may run.
            Long inheritFrom = null;
            if (hasSubtasks) {
                inheritFrom = issueId;
            } else if (hasParent) {
                inheritFrom = parentId;
            }

			// Zero means no value. These stay zero when there is no inherit source or its row is
			// missing.
			long priorityId = 0, dueDate = 0, assigneeId = 0;

            if (inheritFrom != null) {
                // priority_id and assignee_id are local row ids, so they are translated below: the
                // priority to its jira_id and the assignee to a user name.
                Cursor parent = contentResolver.query(ContentUris.withAppendedId(IssueTable.CONTENT_URI, inheritFrom), null, null, null, null);
                if (parent.moveToFirst()) {
                    priorityId = parent.getLong(parent.getColumnIndex("priority_id"));
                    dueDate = parent.getLong(parent.getColumnIndex("due_date"));
                    assigneeId = parent.getLong(parent.getColumnIndex("assignee_id"));
                }
                parent.close();
            }

			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			JsonWriter jw = new JsonWriter(new OutputStreamWriter(buf, "UTF-8"));
			jw.setIndent("  ");

			jw.beginObject();

			boolean doRequest = false;

			jw.name("fields").beginObject();

			if (priorityCheckbox.isChecked()) {
                // If the source priority has no matching row, parentPrio stays null and priority
                // is left out; the checked box alone does not set doRequest.
                if (((CheckBox) findViewById(R.id.sv_priority_inherit)).isChecked()) {
                    // Get priority.jiraId and use it as priority id
                    Cursor parent = contentResolver.query(PriorityTable.CONTENT_URI, SqlUtils.PROJECTION_JIRA_ID, "_id=?",
                            SqlUtils.idArgs(priorityId), null);

                    String parentPrio = null;
                    if (parent.moveToFirst()) {
                        parentPrio = parent.getString(0);
                    }
                    parent.close();

                    if (parentPrio != null) {
                        doRequest = true;
                        jw.name("priority").beginObject()
                            .name("id").value(parentPrio)
                        .endObject();
                    }

                } else {
                    doRequest = true;
                    Spinner prioritySpinner = (Spinner) findViewById(R.id.sv_priority);
                    // Sends the option's jiraId as a string, so jiraId 3 gives "priority": {"id":
                    // "3"}.
                    JiraOption jo = (JiraOption) prioritySpinner.getSelectedItem();

                    jw.name("priority").beginObject()
                        .name("id").value(String.valueOf(jo.jiraId))
                    .endObject();
                }
			}

			// Once its box is checked, the due date is always written. An inherited value of 0 or
			// a null picker value gives "duedate": null; any other value is formatted with
			// DateFormats.DATE_FORMAT.
			if (dueDateCheckbox.isChecked()) {
                Calendar dueDateValue = null;
                if (((CheckBox) findViewById(R.id.sv_due_date_inherit)).isChecked()) {
                    if (dueDate > 0) {
                        dueDateValue = Calendar.getInstance();
                        dueDateValue.setTimeInMillis(dueDate);
                    }
                } else {
                    DateTimeTextView edtDueDate = (DateTimeTextView) findViewById(R.id.sv_due_date);
                    dueDateValue = edtDueDate.getValue();
                }

                doRequest = true;

				jw.name("duedate");
				if (dueDateValue == null)
					jw.nullValue();
				else
                    jw.value(DateFormats.DATE_FORMAT.format(dueDateValue.getTimeInMillis()));
			}

			// Closes fields; every later section goes into update, where each entry is an array of
			// operation objects.
			jw.endObject();

			jw.name("update").beginObject();

            // A comment made only of whitespace is skipped. Otherwise the trimmed text is sent as
            // "comment": [{"add": {"body": ...}}].
            if (addCommentCheckbox.isChecked()) {
                EditText commentText = (EditText) findViewById(R.id.edit_issue_comment);
                String newComment = String.valueOf(commentText.getText());
                if (!TextUtils.isEmpty(newComment.trim())) {
                    doRequest = true;
                    jw.name("comment").beginArray()
                        .beginObject().name("add")
                            .beginObject().name("body")
                                .value(newComment.trim())
                            .endObject()
                        .endObject()
                    .endArray();
                }
            }

			// The switch fills either assigneeToSet, a special code, or assigneeName, a user name.
			// If no button is checked or a lookup finds no row, both stay null and no assignee
			// entry is written.
			if (assigneeCheckbox.isChecked()) {
				Long assigneeToSet = null;
                String assigneeName = null;

				RadioGroup assigneeGroup = (RadioGroup) findViewById(R.id.sv_assignee_group);
				switch (assigneeGroup.getCheckedRadioButtonId()) {
					// Assigns the issues to the account's own username.
					case R.id.sv_assignee_self:
						Cursor accountC = contentResolver.query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId),
                                new String[] { "username" }, null, null, null);
						if (accountC.moveToNext())
							assigneeName = accountC.getString(0);
						accountC.close();

						break;
					// The automatic code is written below as the name "-1", and unassign is
					// written as a null name.
					case R.id.sv_assignee_auto:
						assigneeToSet = AssignIssueTask.ASSIGN_AUTOMATIC;
						break;
					case R.id.sv_assignee_unassign:
						assigneeToSet = AssignIssueTask.ASSIGN_NOBODY;
						break;
                    // An inherited assignee id of 0 means the source is unassigned, so the targets
                    // are unassigned too. Any other id is turned into that user's name.
                    case R.id.sv_assignee_inherit:
						if (assigneeId == 0) {
							assigneeToSet = AssignIssueTask.ASSIGN_NOBODY;
						} else {
							accountC = contentResolver.query(ContentUris.withAppendedId(UserTable.CONTENT_URI, assigneeId),
                                    new String[] { "name" }, null, null, null);
							if (accountC.moveToNext())
								assigneeName = accountC.getString(0);
							accountC.close();
						}
						break;
					// Besides resolving the name, this stamps the user's assigned column with the
					// current time. That stamp is what the recent-assignee spinner query
					// (assigned>0) selects on, and it is written before the edit is even sent.
					case R.id.sv_assignee_set:
                        if (selectedAssigneeId != null) {

                            Uri userUri = ContentUris.withAppendedId(UserTable.CONTENT_URI, selectedAssigneeId);
                            accountC = contentResolver.query(userUri, new String[] { "name" }, null, null, null);
                            if (accountC.moveToFirst())
                                assigneeName = accountC.getString(0);
                            accountC.close();

                            ContentValues dataToUpdate = new ContentValues();
                            dataToUpdate.put("assigned", System.currentTimeMillis());
                            contentResolver.update(AssignableUserTable.CONTENT_URI, dataToUpdate,
                                    "user_id=?", SqlUtils.idArgs(selectedAssigneeId));
                        }
						break;
				}

				if (assigneeToSet != null) {
					if (assigneeToSet.equals(AssignIssueTask.ASSIGN_AUTOMATIC)) {
						doRequest = true;
						jw.name("assignee").beginArray()
	                        .beginObject().name("set")
	                        	.beginObject().name("name").value("-1").endObject()
	                        .endObject()
	                    .endArray();
					} else if (assigneeToSet.equals(AssignIssueTask.ASSIGN_NOBODY)) {
						doRequest = true;
						jw.name("assignee").beginArray()
	                        .beginObject().name("set")
	                        	.beginObject().name("name").nullValue().endObject()
	                        .endObject()
	                    .endArray();
					}
				} else if (assigneeName != null) {
					doRequest = true;
					jw.name("assignee").beginArray()
	                    .beginObject().name("set")
	                    	.beginObject().name("name").value(assigneeName).endObject()
	                    .endObject()
	                .endArray();
				}
			}

			// The radio group picks the operation, and with no button checked the method stays
			// set. clear sends set with one object whose id is null. inherit copies the source
			// issue's affects versions by jira id and sends them as set.
			if (affectsVersionCheckbox.isChecked()) {
                RadioGroup affectsVersionGroup = (RadioGroup) findViewById(R.id.sv_affects_version_group);
                String method = "set";
                switch (affectsVersionGroup.getCheckedRadioButtonId()) {
                    case R.id.sv_affects_version_set:
                        method = "set";
                        break;
                    case R.id.sv_affects_version_add:
                        method = "add";
                        break;
                    case R.id.sv_affects_version_remove:
                        method = "remove";
                        break;
                    case R.id.sv_affects_version_clear:
                        method = "clear";
                        break;
                    case R.id.sv_affects_version_inherit:
                        method = "inherit";
                        break;
                }

                if ("clear".equals(method)) {
                    doRequest = true;
                    jw.name("versions").beginArray()
                        .beginObject().name("set")
                            .beginArray()
                                .beginObject()
                                    .name("id").nullValue()
                                .endObject()
                            .endArray()
                        .endObject()
                    .endArray();
                } else {
                    // Typed text such as "1.0, 2.0" becomes the set {1.0, 2.0}. Every option whose
                    // displayValue is in that set adds its jiraId, in the iteration order of
                    // affectsVersionOptions rather than the typed order.
                    List<String> versionIds = new LinkedList<String>();
                    String methodToUse = method;

                    if ("inherit".equals(method)) {
                        Cursor parentC = contentResolver.query(
                                ContentUris.withAppendedId(ProviderView.ISSUE_AFFECTS_VERSIONS.uri, inheritFrom.longValue()),
                                SqlUtils.PROJECTION_JIRA_ID, null, null, null);
                        while (parentC.moveToNext()) {
                            versionIds.add(parentC.getString(0));
                        }
                        parentC.close();
                        methodToUse = "set";
                    } else {
                        String versions = String.valueOf(affectsVersionInput.getText());
                        if (!TextUtils.isEmpty(versions)) {
                            Set<String> enteredVersions = new HashSet<String>();
                            for (String version : versions.split(",")) {
                                enteredVersions.add(version.trim());
                            }
                            for (JiraOption v : affectsVersionOptions) {
                                if (enteredVersions.contains(v.displayValue)) {
                                    versionIds.add(String.valueOf(v.jiraId));
                                }
                            }
                        }
                    }

                    // set writes one operation holding all ids, e.g. [{"set": [{"id": "10"},
                    // {"id": "11"}]}]. add and remove write one operation per id, e.g. [{"add":
                    // {"id": "10"}}, {"add": {"id": "11"}}].
                    if (!versionIds.isEmpty()) {
                        if ("set".equals(methodToUse)) {
                            doRequest = true;
                            jw.name("versions").beginArray()
                                    .beginObject().name(methodToUse)
                                    .beginArray();
                            for (String id : versionIds) {
                                if (!TextUtils.isEmpty(id)) {
                                    jw.beginObject()
                                        .name("id").value(id.trim())
                                    .endObject();
                                }
                            }
                            jw.endArray().endObject().endArray();
                        } else {
                            doRequest = true;
                            jw.name("versions").beginArray();
                            for (String id : versionIds) {
                                if (!TextUtils.isEmpty(id)) {
                                    jw.beginObject().name(method)
                                            .beginObject().name("id").value(id.trim()).endObject()
                                            .endObject();
                                }
                            }
                            jw.endArray();
                        }
                    } else {
                        // When no known version matched, no versions entry is written, yet
                        // doRequest is still set, so the rest of the body is sent.
                        doRequest = true;
                    }
                }
			}

			// Follows the same steps as affects versions, but reads the fix version input and
			// options, inherits from the source's fix versions and writes under fixVersions.
			if (fixVersionCheckbox.isChecked()) {
                RadioGroup fixVersionGroup = (RadioGroup) findViewById(R.id.sv_fix_version_group);
                String method = "set";
                switch (fixVersionGroup.getCheckedRadioButtonId()) {
                    case R.id.sv_fix_version_set:
                        method = "set";
                        break;
                    case R.id.sv_fix_version_add:
                        method = "add";
                        break;
                    case R.id.sv_fix_version_remove:
                        method = "remove";
                        break;
                    case R.id.sv_fix_version_clear:
                        method = "clear";
                        break;
                    case R.id.sv_fix_version_inherit:
                        method = "inherit";
                        break;
                }

                if ("clear".equals(method)) {
                    doRequest = true;
                    jw.name("fixVersions").beginArray()
                        .beginObject().name("set")
                            .beginArray()
                                .beginObject()
                                    .name("id").nullValue()
                                .endObject()
                            .endArray()
                        .endObject()
                    .endArray();
                } else {
                    List<String> versionIds = new LinkedList<String>();
                    String methodToUse = method;

                    if ("inherit".equals(method)) {
                        Cursor parentC = contentResolver.query(ContentUris.withAppendedId(ProviderView.ISSUE_FIX_VERSIONS.uri, inheritFrom.longValue()),
                                SqlUtils.PROJECTION_JIRA_ID, null, null, null);
                        while (parentC.moveToNext()) {
                            versionIds.add(parentC.getString(0));
                        }
                        parentC.close();
                        methodToUse = "set";
                    } else {
                        String versions = String.valueOf(fixVersionInput.getText());
                        if (!TextUtils.isEmpty(versions)) {
                            Set<String> enteredVersions = new HashSet<String>();
                            for (String version : versions.split(","))
                                enteredVersions.add(version.trim());
                            for (JiraOption v : fixVersionOptions) {
                                if (enteredVersions.contains(v.displayValue)) {
                                    versionIds.add(String.valueOf(v.jiraId));
                                }
                            }
                        }
                    }
                    
                    if (!versionIds.isEmpty()) {
                        if ("set".equals(methodToUse)) {
                            doRequest = true;
                            jw.name("fixVersions").beginArray()
                                    .beginObject().name(methodToUse)
                                    .beginArray();
                            for (String id : versionIds) {
                                if (!TextUtils.isEmpty(id)) {
                                    jw.beginObject()
                                        .name("id").value(id.trim())
                                    .endObject();
                                }
                            }
                            jw.endArray().endObject().endArray();
                        } else {
                            doRequest = true;
                            jw.name("fixVersions").beginArray();
                            for (String id : versionIds) {
                                if (!TextUtils.isEmpty(id)) {
                                    jw.beginObject().name(method)
                                            .beginObject().name("id").value(id.trim()).endObject()
                                            .endObject();
                                }
                            }
                            jw.endArray();
                        }
                    } else {
                        doRequest = true;
                    }
                }

			}

			// Follows the same steps as the version sections, but matches typed names against
			// componentOptions, inherits from the source's components and writes under components.
			if (componentsCheckbox.isChecked()) {
                RadioGroup componentsGroup = (RadioGroup) findViewById(R.id.sv_components_group);
                String method = "set";
                switch (componentsGroup.getCheckedRadioButtonId()) {
                    case R.id.sv_components_set:
                        method = "set";
                        break;
                    case R.id.sv_components_add:
                        method = "add";
                        break;
                    case R.id.sv_components_remove:
                        method = "remove";
                        break;
                    case R.id.sv_components_clear:
                        method = "clear";
                        break;
                    case R.id.sv_components_inherit:
                        method = "inherit";
                        break;
                }
                
                if ("clear".equals(method)) {
                    doRequest = true;
                    jw.name("components").beginArray()
                        .beginObject().name("set")
                            .beginArray()
                                .beginObject()
                                    .name("id").nullValue()
                                .endObject()
                            .endArray()
                        .endObject()
                    .endArray();
                } else {
                    List<String> componentIds = new LinkedList<String>();
                    String methodToUse = method;

                    if ("inherit".equals(method)) {
                        Cursor parentC = contentResolver.query(ContentUris.withAppendedId(ProviderView.ISSUE_COMPONENTS.uri, inheritFrom.longValue()),
                                SqlUtils.PROJECTION_JIRA_ID, null, null, null);
                        while (parentC.moveToNext()) {
                            componentIds.add(parentC.getString(0));
                        }
                        parentC.close();
                        methodToUse = "set";
                    } else {
                        String components = String.valueOf(componentsInput.getText());
                        if (!TextUtils.isEmpty(components)) {
                            Set<String> enteredComponents = new HashSet<String>();
                            for (String component : components.split(","))
                                enteredComponents.add(component.trim());
                            for (JiraOption v : componentOptions) {
                                if (enteredComponents.contains(v.displayValue)) {
                                    componentIds.add(String.valueOf(v.jiraId));
                                }
                            }
                        }
                    }
                    
                    if (!componentIds.isEmpty()) {
                        if ("set".equals(methodToUse)) {
                            doRequest = true;
                            jw.name("components").beginArray()
                                    .beginObject().name(methodToUse)
                                    .beginArray();
                            for (String id : componentIds) {
                                if (!TextUtils.isEmpty(id)) {
                                    jw.beginObject()
                                        .name("id").value(id.trim())
                                    .endObject();
                                }
                            }
                            jw.endArray().endObject().endArray();
                        } else {
                            doRequest = true;
                            jw.name("components").beginArray();
                            for (String id : componentIds) {
                                if (!TextUtils.isEmpty(id)) {
                                    jw.beginObject().name(method)
                                            .beginObject().name("id").value(id.trim()).endObject()
                                            .endObject();
                                }
                            }
                            jw.endArray();
                        }
                    } else {
                        doRequest = true;
                    }
                }
			}

			// Labels are sent as plain strings, not id objects, and clear sends set with a single
			// empty string.
			if (labelsCheckbox.isChecked()) {
				RadioGroup labelsGroup = (RadioGroup) findViewById(R.id.sv_label_group);
				String method = "set";
				switch (labelsGroup.getCheckedRadioButtonId()) {
					case R.id.sv_label_set:
						method = "set";
						break;
					case R.id.sv_label_add:
						method = "add";
						break;
					case R.id.sv_label_remove:
						method = "remove";
						break;
					case R.id.sv_label_clear:
						method = "clear";
						break;
                    case R.id.sv_label_inherit:
                        method = "inherit";
                        break;
				}

                if ("clear".equals(method)) {
                    doRequest = true;
                    jw.name("labels").beginArray()
                        .beginObject().name("set")
                            .beginArray()
                            .value("")
                            .endArray()
                        .endObject()
                    .endArray();
                } else {
                    String labels = null;
                    String methodToUse = method;

                    // Inherited label names are joined by CommentJoiner and then pass through the
                    // same comma split as typed text.
                    if ("inherit".equals(method)) {
                        Cursor parentC = contentResolver.query(ContentUris.withAppendedId(ProviderView.ISSUE_LABELS.uri, inheritFrom.longValue()),
                                new String[]{ "name" }, null, null, null);
                        CommentJoiner commentJoiner = new CommentJoiner();
                        while (parentC.moveToNext())
                            commentJoiner.add(parentC.getString(0));
                        parentC.close();

                        labels = commentJoiner.toString();
                        methodToUse = "set";
                    } else {
                        MultiAutoCompleteTextView labelEdit = (MultiAutoCompleteTextView) findViewById(R.id.sv_label);
                        labels = labelEdit.getText().toString();
                    }

                    // String.split drops trailing empty pieces, so input made only of commas, such
                    // as ",,", splits into zero pieces. Nothing is written then, but doRequest is
                    // still set.
                    if (!TextUtils.isEmpty(labels)) {
                        String[] labelsSplit = labels.split(",");
                        if (labelsSplit.length != 0) {
                            // "a, ,b" gives [{"set": ["a", "b"]}]; pieces that are blank after
                            // trimming are skipped.
                            if ("set".equals(methodToUse)) {
                                doRequest = true;
                                jw.name("labels").beginArray();

                                jw.beginObject().name(methodToUse).beginArray();
                                for (String s : labelsSplit)
                                    if (!TextUtils.isEmpty(s.trim()))
                                        jw.value(s.trim());
                                jw.endArray().endObject();

                                jw.endArray();
                            } else {
                                doRequest = true;
                                jw.name("labels").beginArray();

                                for (String s: labelsSplit) {
                                    // This checks the trimmed piece, so a piece made only of
                                    // spaces is skipped in add and remove mode.
                                    if (!TextUtils.isEmpty(s.trim())) {
                                        jw.beginObject().name(method).value(s.trim()).endObject();
                                    }
                                }

                                jw.endArray();
                            }
                        } else {
                            doRequest = true;
                        }
                    } else {
                        doRequest = true;
                    }
                }
			}

			// The first endObject closes update and the second closes the root object. close then
			// flushes the writer, so buf holds the whole body when it is read.
			jw.endObject();

			jw.endObject();
			jw.close();

			String data = buf.toString();
			JiraLog.debug(buf.toString());

			if (doRequest) {
                Long[] ids;
                // In subtask mode the edit goes to every loaded subtask and never to the opened
                // issue itself. subtaskIds is filled only after the loader finishes with at least
                // one row, so saving earlier or with no subtasks sends nothing.
                if (hasSubtasks) {
                    ids = new Long[subtaskIds.size()];
                    int i = 0;
                    for (Long subId : subtaskIds) {
                        ids[i] = subId;
                        i++;
                    }
                } else {
                    // Outside subtask mode the targets are exactly the issues passed in the
                    // intent, boxed into a Long array for execute.
                    long[] prim = getIntent().getLongArrayExtra("id");
                    ids = new Long[prim.length];
                    for (int i = 0; i < prim.length; i++) {
                        ids[i] = prim[i];
                    }
                }

                // With no targets, the screen closes without setting a result; otherwise
                // IssueEditTask gets the target count, the body and the ids.
                if (ids.length > 0) {
                    IssueEditTask job = new IssueEditTask(this, ids.length, data);
                    job.execute(ids);
                } else {
                    finish();
                }
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    public void cancel(View view) {
        finish();
    }

    @Override
    protected boolean homeAsUp() {
        return true;
    }

    /**
     * If any issue failed, the screen stays open so the values can be changed and saved again;
     * successMessage is not used here.
     */
    @Override
    public void onItemAction(String successMessage, int failures) {
        if (failures == 0) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Subtasks are the issues whose parent_id is the opened issue, sorted by key.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_SUBTASKS:
                loader = new CursorLoader(this, ProviderView.ISSUE.uri, null, "parent_id=?", SqlUtils.idArgs(issueId), "key");
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        populateSubtaskList(loader, cursor);
    }

    /**
     * Rebuilds the subtask rows on each load. With zero rows, subtaskIds keeps its earlier
     * contents and the container's visibility is not touched.
     */
    public void populateSubtaskList(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_SUBTASKS:
            {
                subtasksContainer.removeAllViews();
                if (cursor.getCount() > 0) {
                    subtaskIds = new HashSet<Long>();

                    TextView textView;
                    LayoutInflater inflater = getLayoutInflater();

                    int idIndex = cursor.getColumnIndex("_id");
                    int keyIndex = cursor.getColumnIndex("key");
                    int summaryIndex = cursor.getColumnIndex("name");
                    int statusIndex = cursor.getColumnIndex(IssueField.STATUS.toLowerName());
                    int assigneeIndex = cursor.getColumnIndex(IssueField.ASSIGNEE.toLowerName());

                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        View view = inflater.inflate(R.layout.li_4fields_activated, null);
                        textView = (TextView) view.findViewById(android.R.id.text1);
                        textView.setText(cursor.getString(keyIndex));
                        textView = (TextView) view.findViewById(R.id.text3);
                        textView.setText(cursor.getString(assigneeIndex));
                        textView = (TextView) view.findViewById(R.id.text4);
                        textView.setText(cursor.getString(summaryIndex));
                        textView = (TextView) view.findViewById(android.R.id.text2);
                        textView.setText(cursor.getString(statusIndex));

                        long subtaskId = cursor.getLong(idIndex);
                        subtaskIds.add(subtaskId);

                        // Each row starts activated, as every loaded subtask starts in subtaskIds;
                        // ToggleSelectionListener is given the row's subtask id. Width -1 is
                        // MATCH_PARENT and height -2 is WRAP_CONTENT.
                        view.setActivated(true);
                        view.setOnClickListener(new ToggleSelectionListener(this, subtaskId));
                        subtasksContainer.addView(view, -1, -2);
                    }

                    subtasksContainer.setVisibility(View.VISIBLE);
                }
            }
            break;
        }
    }

    /**
     * Nothing needs releasing here, because the rows hold copied strings and no reference to the
     * cursor.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        int id = loader.getId();
        switch (id) {
            case LOADER_SUBTASKS:
                break;
        }
    }

    /**
     * CommentTextSetter is the callback that receives the chosen comment template.
     */
    public void onSelectCommentTemplate(View view) {
        AppUtils.showCommentTemplates(this, new CommentTextSetter(this));
    }

    /**
     * Reapplies each section's visibility from its checkbox, so the editors match checked states
     * that may have been restored, for example after a rotation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        assigneeClick(assigneeCheckbox);
        priorityClick(priorityCheckbox);
        affectsVersionClick(affectsVersionCheckbox);
        fixVersionClick(fixVersionCheckbox);
        componentsClick(componentsCheckbox);
        labelClick(labelsCheckbox);
        dueDateClick(dueDateCheckbox);
        onAddComment(addCommentCheckbox);
    }
}
