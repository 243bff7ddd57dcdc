/*
 * Builds a form of editable Jira fields for creating an issue, editing one, or running a workflow
 * transition on it, then turns the user's input into a Jira REST request body. onCreate reads the
 * operation code and ids from the launching intent, takes the account from the stored issue row
 * when there is one, and starts the matching loading task. populateFields turns the field
 * definitions it receives into input widgets, prefilled from the local content provider, and
 * registers them in fieldViews. On save, submitIssue walks the same definitions and widgets to
 * write a JSON body with "update" and "fields" sections, and hands it to the create, edit or
 * transition task chosen by the operation. onIssueCreated, onIssueUpdated and onItemAction close
 * the screen with RESULT_OK when given a zero code; otherwise they only hide the progress view.
 */
package eu.torveren.client4jira;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.base.TaskCallback;
import eu.torveren.client4jira.json.JsonField;
import eu.torveren.client4jira.json.JsonFieldSchema;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.DateFormats;
import eu.torveren.client4jira.lib.ItemActionListener;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.view.CommentEditView;
import eu.torveren.client4jira.lib.view.IssueSuggestion;
import eu.torveren.client4jira.lib.view.UserSuggestAdapter;
import eu.torveren.client4jira.provider.IssueField;
import eu.torveren.client4jira.provider.IssueTypeTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.task.IssueCreateTask;
import eu.torveren.client4jira.task.EditCommentTask;
import eu.torveren.client4jira.task.LoadEditFieldsByKeyTask;
import eu.torveren.client4jira.task.LoadEditFieldsTask;
import eu.torveren.client4jira.task.LoadTransitionsTask;
import eu.torveren.client4jira.task.TransitionTask;
import eu.torveren.client4jira.task.IssueEditTask;
import eu.torveren.client4jira.widget.DateTimeTextView;
import eu.torveren.client4jira.widget.MultiSelectTextView;
import eu.torveren.client4jira.widget.RegexInputFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the whole edit session as instance state: the field definitions, the widgets made for them
 * and the text they started with. All of it is filled by populateFields and read by submitIssue,
 * so submitIssue can only work once populateFields has stored the definitions.
 */
public class IssueEdit extends DrawerActivity implements TaskCallback, ItemActionListener {
    /**
     * Maps a Jira system field name (schema.system) to the column of the local issue view that
     * holds its current value. populateFields uses it only to prefill widgets when editing; fields
     * not in this map fall back to the custom field rows or start empty.
     */
    private static final Map<String, String> fieldColumnNames = new HashMap<String, String>();

    static {
        // Some entries take their column name from IssueField.toLowerName(), while others name the
        // column directly; summary is stored in the column "name".
        fieldColumnNames.put("assignee", IssueField.ASSIGNEE_NAME.toLowerName());
        fieldColumnNames.put("reporter", IssueField.REPORTER_NAME.toLowerName());
        fieldColumnNames.put("summary", "name");
        fieldColumnNames.put("description", "description");
        fieldColumnNames.put("resolution", IssueField.RESOLUTION.toLowerName());
        fieldColumnNames.put("environment", "environment");
        fieldColumnNames.put("priority", IssueField.PRIORITY.toLowerName());
        fieldColumnNames.put("issuetype", IssueField.ISSUE_TYPE.toLowerName());
        fieldColumnNames.put("duedate", "due_date");
    }


    /**
     * Operation code from the intent extra "OPERATION": 1000 creates an issue, 2000 edits one and
     * 3000 performs a transition. It picks both the loading task in onCreate and the request task
     * at the end of submitIssue.
     */
    int operation;
    /**
     * Transition id from the intent extra "TRANSITION". When the extra is absent it is 0, and only
     * a value above zero makes submitIssue add a "transition" object to the body.
     */
    private long transitionId;
    /**
     * Field definitions keyed by Jira field key, stored by populateFields and iterated twice by
     * submitIssue, so each handled key finds its widget in fieldViews.
     */
    private Iterable<Map.Entry<String, JsonField>> jiraFields;
    /**
     * Local row id from the intent extra "id", 0 when absent. In edit and transition mode it
     * points at the issue in the ISSUE view; in create mode submitIssue uses it as the row id of
     * the IssueTypeTable entry for the new issue's type.
     */
    Long issueId = null;

    HashMap<String, ArrayAdapter<Object>> fieldAdapters = new HashMap<String, ArrayAdapter<Object>>();
    /**
     * Widget made for each field key that populateFields could render; fields with no widget have
     * no entry, so a lookup for them returns null.
     */
    final HashMap<String, View> fieldViews = new HashMap<String, View>();

    /**
     * Collects every field key seen in populateFields, including keys whose field got no widget.
     */
    private final Set<String> fieldKeys = new HashSet<String>();
    /**
     * Text a plain text or comment widget held when it was built in edit mode. submitIssue
     * compares against it so that only changed text is sent; in create mode nothing is stored, so
     * any non-blank text counts as changed.
     */
    private final HashMap<String, String> originalValues = new HashMap<String, String>();
    /**
     * Client for the resolved account, passed to the suggestion adapters built in populateFields;
     * in create mode its username also prefills the reporter field.
     */
    private JiraRestClient jira;

    /**
     * True only for operation 1000; it decides whether widgets are prefilled from stored data or
     * left empty.
     */
    boolean createMode = false;
    /**
     * Set from the issue row's subtask flag when an existing issue is loaded; for a subtask,
     * populateFields drops the issue type spinner.
     */
    private boolean subtask = false;

    @Override
    protected boolean homeAsUp() {
        return true;
    }

    @Override
    protected Integer getContentLayoutRes() {
        return R.layout.edit_issue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read before any query because the operation decides whether there is an
        // issue row to look up at all.
        operation = getIntent().getIntExtra("OPERATION", 0);
        JiraLog.debug("ProjectID ", projectId);
        issueId = getIntent().getLongExtra("id", 0);
        transitionId = getIntent().getLongExtra("TRANSITION", 0);
        // The create path skips the issue lookup because issueId then refers to an issue type row,
        // not to an issue; projectId and accountId are used as this activity already holds them.
        createMode =  operation == 1000;

        Cursor query = null;
        if (!createMode) {
            final ContentResolver resolver = getContentResolver();
            query = resolver.query(ContentUris.withAppendedId(ProviderView.ISSUE.uri, issueId), null, null, null, null);
            // An issue id with no row in the ISSUE view closes the activity before any task
            // starts. The cursor is closed here because the return skips the later close.
            if (!query.moveToFirst()) {
                query.close();
                finish();
                return;
            }
            setSubtitle(query.getString(query.getColumnIndex("key")));
            // The account comes from the issue row and replaces any account the activity held, so
            // the client loaded below matches the issue's server.
            accountId = query.getLong(query.getColumnIndex("account_id"));
            subtask = query.getShort(query.getColumnIndex(IssueField.ISSUE_TYPE_SUBTASK.toLowerName())) == 1;
        } else {
            // With no issue key to show, the subtitle is built from the project and account ids.
            setSubtitle(AppUtils.buildUserLabel(this, projectId, accountId));
        }

        // Loaded after the branch above because edit and transition mode first replace accountId
        // from the issue row.
        jira = AppUtils.loadAccount(this, getContentResolver(), accountId);
        switch (operation) {
            case 1000:
                setTitle(R.string.create_issue);
                // Create mode loads the field set from account, project and issue type ids, while
                // edit mode loads by the issue alone; the add-comment checkbox is hidden only in
                // create mode.
                new LoadEditFieldsTask(this).execute(accountId, projectId, issueId);
                findViewById(R.id.edit_issue_add_comment).setVisibility(View.GONE);
                break;
            case 2000:
                setTitle(R.string.edit);
                new LoadEditFieldsByKeyTask(this).execute(issueId);
                break;
            case 3000:
                // Transition mode sets no title and loads the transition's fields with a task
                // given the account and transition id.
                new LoadTransitionsTask(this, accountId, transitionId).execute(issueId);
                break;
        }
        // The cursor stays open until here so the subtitle and ids could be read from it; in
        // create mode it was never opened.
        if (query != null) {
            query.close();
        }
        ((CommentEditView) findViewById(R.id.edit_issue_comment)).setUserSuggestions(this, accountId);
    }

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    @Override
    protected boolean handleMenuItem(int id) {
        return false;
    }

    /**
     * For each (field key, JsonField) pair, chooses a widget from the schema's system name, custom
     * type and type, testing the branches in a fixed order where the first match wins. A null set
     * only shows the message and hides the progress view. Fields with no matching branch, or whose
     * branch leaves no widget, are listed by name in the not-implemented message instead of being
     * shown.
     */
    public void populateFields(Iterable<Map.Entry<String, JsonField>> fieldSet) {

        final LayoutInflater inflater = getLayoutInflater();
        // Kept for submitIssue, which must see the same definitions to read back the widgets
        // registered here.
        jiraFields = fieldSet;

        // Gathers the names of fields without a widget, each preceded by a CR LF pair, so the
        // message shows one name per line.
        String notImplemented = "";
        int viewCount = 0;

        if (fieldSet != null) {
            Cursor cursor = null;
            Cursor customFieldsCursor = null;
            int nameColumn = 0, jiraColumn = 0, valueColumn = 0;
            final Intent intent = getIntent();
            // Same test as createMode. For an existing issue two cursors are opened: the issue
            // row, for system fields mapped in fieldColumnNames, and its custom field rows, for
            // keys starting with "customfield".
            if (intent.getIntExtra("OPERATION", 0) != 1000) {
                cursor = getContentResolver().query(ContentUris.withAppendedId(ProviderView.ISSUE.uri, issueId), null, null, null, null);
                // Several branches below read the issue row by column name, so the cursor is
                // positioned on it once here.
                cursor.moveToFirst();
                // Querying the custom fields cursor only if editing an existing issue
                customFieldsCursor = getContentResolver().query(ContentUris.withAppendedId(ProviderView.ISSUE_CUSTOM_FIELDS.uri, issueId), null, null, null, null);
                // The column indexes stay 0 in create mode, where customFieldsCursor is null and
                // no branch reads them.
                nameColumn = customFieldsCursor.getColumnIndex("name");
                jiraColumn = customFieldsCursor.getColumnIndex("jira_id");
                valueColumn = customFieldsCursor.getColumnIndex("value");
            }

            final LinearLayout parent = (LinearLayout) findViewById(R.id.content);
            // Each label gets a top margin of 24 to space out consecutive label and widget pairs;
            // the widget itself is added with default params.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
            layoutParams.setMargins(0, 24, 0, 0);
            final LinearLayout.LayoutParams params = layoutParams;
            for (Map.Entry<String, JsonField> entry : fieldSet) {
                // The label is built before the widget is known, since it is either added above
                // the widget or its text goes into the not-implemented list.
                TextView tv = new TextView(this);
                tv.setText(entry.getValue().name);

                String key = entry.getKey();
                JsonField field = entry.getValue();
                JsonFieldSchema schema = field.schema;
                String type = schema.type;
                String system = schema.system;
                String customType = schema.custom;

                // Schema details are logged only for fields without a custom type.
                if(schema.custom == null) {
                    JiraLog.debug("NO CUSTOM");
                    JiraLog.debug("Type: ", type);
                    JiraLog.debug("System: ", system);
                    JiraLog.debug("allowed: ", field.allowedValues);
                    JiraLog.debug("autocomplete: ", field.autoCompleteUrl);
                    JiraLog.debug("================================");
                }


                fieldKeys.add(entry.getKey());

                // if this field's value can be retrieved from the ISSUE table, get the column name
                String columnName = fieldColumnNames.get(system);

                // Field to be displayed in the edit view
                View view = null;

                // Creating the right type of views depending of the field type
                // and adding the resulting view to the output map if not null
                if("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker".equals(customType)
                        || "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker".equals(customType)
                        || "attachment".equals(system)) {
                    // These fields get no widget; their null view puts their names in the
                    // not-implemented list.
                    JiraLog.info("(Multi)Group Picker, Attachment is not implemented");
                }
                else if ("worklog".equals(system) || "timetracking".equals(type)) {
                    // Shared by worklog and time tracking fields, but submitIssue reads this
                    // widget back only for the worklog system field, sending its text as
                    // timeSpent.
                    EditText editText = (EditText) inflater.inflate(R.layout.edit_text, null);
                    view = editText;
                    // The pattern describes durations as digit groups each followed by a unit
                    // letter, such as 3h or 1w2d.
                    editText.setFilters(new InputFilter[] {
                        new RegexInputFilter("([0-9]+[d|h|w|m])+")
                    });
                }
                else if("labels".equals(system) || "com.atlassian.jira.plugin.system.customfieldtypes:labels".equals(customType)) {
                    // Labels get suggestions from the field's autocomplete URL once two characters
                    // are typed. The comma tokenizer separates entries the same way submitIssue
                    // later splits them.
                    final MultiAutoCompleteTextView widget = (MultiAutoCompleteTextView) inflater.inflate(R.layout.edit_multi_auto_complete, null);
                    view = widget;
                    widget.setThreshold(2);
                    MultiAutoCompleteTextView.CommaTokenizer tokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
                    widget.setTokenizer(tokenizer);
                    widget.setAdapter(new UserSuggestAdapter(this, android.R.layout.simple_dropdown_item_1line, field.autoCompleteUrl, "label", null, null, "suggestions", jira
                    ));
                    // Only system labels have their own provider view; custom label fields take
                    // their single stored value string from the custom field rows.
                    if (createMode) {
                        /* nothing */
                    }else {
                        if ("labels".equals(system)) {
                            Uri labelsUri = ContentUris.withAppendedId(ProviderView.ISSUE_LABELS.uri, issueId);
                            Cursor labelsCursor = getContentResolver().query(labelsUri, new String[] { "name" }, null, null, null);
                            // The label rows are joined with ", " and the last two characters are
                            // cut: rows "ui" and "crash" give "ui, crash, " and then "ui, crash".
                            // With no rows the string stays empty and nothing is cut.
                            String labelString = "";
                            while (labelsCursor.moveToNext()) {
                                labelString = labelString.concat(labelsCursor.getString(0)).concat(", ");
                            }

                            if (labelString.length() > 0) {
                                labelString = labelString.substring(0, labelString.length() - 2);
                            }
                            widget.setText(labelString);
                            labelsCursor.close();
                        }
                        else {
                            widget.setText(findCustomFieldValue(customFieldsCursor, key, jiraColumn, valueColumn));
                        }
                    }
                }
                else if ("reporter".equals(system)||"assignee".equals(system)) {
                    // Reporter and assignee take one user name, with suggestions from the field's
                    // autocomplete URL after two typed characters.
                    final AutoCompleteTextView w = (AutoCompleteTextView) inflater.inflate(R.layout.edit_auto_complete_textview, null);
                    view = w;
                    w.setThreshold(2);
                    w.setAdapter(new UserSuggestAdapter(this, android.R.layout.simple_dropdown_item_1line, field.autoCompleteUrl, "displayName", "name", "name", null, jira));

                    // In edit mode the name comes from the issue column given by fieldColumnNames.
                    // In create mode only the reporter is prefilled, with the account's own user,
                    // and the assignee starts empty.
                    if (!createMode)
                        w.setText(cursor.getString(cursor.getColumnIndex(columnName)));
                    // if creating the issue, prefill the current username as reporter
                    else if ("reporter".equals(system))
                        w.setText(jira.getUsername());
                }
                else if("versions".equals(system) || "fixVersions".equals(system) || "components".equals(system)) {
                    // Affected versions, fix versions and components suggest only the field's
                    // allowed values, starting from the first typed character, each built from the
                    // value's "name".
                    JsonArray allowedValues = field.allowedValues.getAsJsonArray();
                    final MultiAutoCompleteTextView widget = (MultiAutoCompleteTextView)
                            inflater.inflate(R.layout.edit_multi_auto_complete, null);
                    view = widget;
                    widget.setThreshold(1);

                    MultiAutoCompleteTextView.CommaTokenizer tokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
                    widget.setTokenizer(tokenizer);
                    final ArrayAdapter<IssueSuggestion> adapter = new ArrayAdapter<IssueSuggestion>(this, android.R.layout.simple_dropdown_item_1line);
                    for (JsonElement w : allowedValues) {
                        adapter.add(new IssueSuggestion(w.getAsJsonObject(), "name", null, "name"));
                    }

                    // The current entries come from a separate provider view per field and are
                    // joined with ", " as for labels, so submitIssue can split them on commas
                    // again.
                    if (!createMode) {
                        Uri listUri = null;
                        if ("components".equals(system)) {
                            listUri = ContentUris.withAppendedId(ProviderView.ISSUE_COMPONENTS.uri, issueId);
                        }
                        else if ("versions".equals(system)) {
                            listUri = ContentUris.withAppendedId(ProviderView.ISSUE_AFFECTS_VERSIONS.uri, issueId);
                        }
                        else if ("fixVersions".equals(system)) {
                            listUri = ContentUris.withAppendedId(ProviderView.ISSUE_FIX_VERSIONS.uri, issueId);
                        }

                        if (listUri != null) {
                            Cursor listCursor = getContentResolver().query(listUri, new String[] { "name" }, null, null, null);
                            String listString = "";
                            while (listCursor.moveToNext()) {
                                listString = listString.concat(listCursor.getString(0)).concat(", ");
                            }

                            if (listString.length() > 0) {
                                listString = listString.substring(0, listString.length() - 2);
                            }
                            widget.setText(listString);
                            listCursor.close();
                        }
                    }

                    widget.setAdapter(adapter);
                }
                // single choice string
                else if ("resolution".equals(system)|| "issuetype".equals(system) || "priority".equals(system)) {

                    // Resolution, issue type and priority use a spinner over the allowed values,
                    // each entry built from the value's "name" and "id"; submitIssue sends the
                    // selected entry's id.
                    JsonArray allowedValues = field.allowedValues.getAsJsonArray();
                    final Spinner spinner = (Spinner) inflater.inflate(R.layout.edit_spinner, null);
                    view = spinner;
                    final ArrayAdapter<IssueSuggestion> adapter = new ArrayAdapter<IssueSuggestion>(this, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // pos counts the entries, and position keeps the index of the entry whose name
                    // equals the stored value. With no match, including create mode where the
                    // stored value is null, the first entry is selected. Example: allowed names
                    // Low, Medium, High with stored High gives position 2.
                    int pos = 0;
                    int position = 0;
                    String currentValue = createMode ? null : cursor.getString(cursor.getColumnIndex(columnName));

                    for (JsonElement w : allowedValues) {
                        String valueStr = w.getAsJsonObject().get("name").getAsString();
                        adapter.add(new IssueSuggestion(w.getAsJsonObject(), "name", null, "id"));
                        if (valueStr.equals(currentValue))
                            position = pos;
                        pos++;
                    }
                    spinner.setAdapter(adapter);
                    // The selection is set after the adapter, since a spinner without an adapter
                    // has no item to select.
                    spinner.setSelection(position);

                    // In create mode the issue type is shown but locked, because submitIssue
                    // writes the type from the local issue type row instead. For an existing
                    // subtask the spinner is dropped, so the field joins the not-implemented list
                    // and submitIssue finds no widget for it.
                    if("issuetype".equals(system)) {
                        if (createMode)
                            spinner.setEnabled(false);
                        else
                            if(subtask)
                                view = null;
                    }
                }
                else if ("com.atlassian.jira.plugin.system.customfieldtypes:select".equals(customType)
                        || "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons".equals(customType)
                        || "com.atlassian.jira.plugin.system.customfieldtypes:version".equals(customType)
                        || "com.atlassian.jira.plugin.system.customfieldtypes:project".equals(customType)) {

                    // Custom select, radio button, version and project fields use a spinner; the
                    // selection is found by comparing each value's "id" with the stored custom
                    // field value.
                    JsonArray allowedValues = field.allowedValues.getAsJsonArray();
                    String currentValue = createMode ? null : findCustomFieldValue(customFieldsCursor, key, jiraColumn, valueColumn);
                    final Spinner spinner = (Spinner) inflater.inflate(R.layout.edit_spinner, null);
                    view = spinner;
                    final ArrayAdapter<IssueSuggestion> adapter = new ArrayAdapter<IssueSuggestion>(this, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // Version and project values show their "name", while selects and radio
                    // buttons show their "value"; project values also pass "key" to
                    // IssueSuggestion.
                    String displayKey = ("com.atlassian.jira.plugin.system.customfieldtypes:version".equals(customType) || "com.atlassian.jira.plugin.system.customfieldtypes:project".equals(customType)) ? "name" : "value";
                    String valueKey = "com.atlassian.jira.plugin.system.customfieldtypes:project".equals(customType) ? "key" : null;
                    int pos = 0;
                    int i = 0;
                    // An optional field gets a placeholder entry "---" with id 0 at index 0, which
                    // shifts every allowed value down by one; submitIssue writes nothing for id
                    // "0". Example: an optional field with allowed ids 10 and 11 and stored value
                    // "11" has the placeholder at 0, 10 at 1 and 11 at 2, so pos becomes 2.
                    if(!field.required) {
                        // If field is not required, we allow void selection
                        JsonObject jsObj = new JsonObject();
                        jsObj.addProperty("value", "---");
                        jsObj.addProperty("name", "---");
                        jsObj.addProperty("empty", true);
                        jsObj.addProperty("id", 0);
                        adapter.add(new IssueSuggestion(jsObj, displayKey, valueKey, "id"));
                        i++;
                    }
                    // pos stays 0 when nothing matches, which selects the placeholder for optional
                    // fields and the first allowed value for required ones.
                    for (JsonElement w : allowedValues) {
                        JsonObject asJsonObject = w.getAsJsonObject();
                        if(asJsonObject.get("id").getAsString().equals(currentValue))
                            pos = i;
                        adapter.add(new IssueSuggestion(asJsonObject, displayKey, valueKey, "id"));
                        i++;
                    }

                    spinner.setAdapter(adapter);
                    spinner.setSelection(pos);
                }
                else if ("com.atlassian.jira.plugin.system.customfieldtypes:multiversion".equals(customType)
                        || "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes".equals(customType)
                        || "com.atlassian.jira.plugin.system.customfieldtypes:multiselect".equals(customType)) {
                    // Multi-version, multi-checkbox and multi-select fields use a
                    // MultiSelectTextView, given the allowed values and the stored value string.
                    JsonArray allowedValues = field.allowedValues.getAsJsonArray();
                    String currentValue = null;
                    // The stored value comes from the same row scan that findCustomFieldValue
                    // does; it stays null in create mode, without custom field rows, or for a key
                    // that does not start with "customfield".
                    if (createMode || customFieldsCursor == null || !key.startsWith("customfield")) {
                        currentValue = null;
                    }
                    else {
                        // find field value
                        customFieldsCursor.moveToPosition(-1);
                        while (customFieldsCursor.moveToNext())
                            if (key.equals(customFieldsCursor.getString(jiraColumn))) {
                                currentValue = customFieldsCursor.getString(customFieldsCursor.getColumnIndex("value"));
                                break;
                            }

                    }
                    // Items show "name" for versions and "value" otherwise, while "id" identifies
                    // each item.
                    String valueKey = "com.atlassian.jira.plugin.system.customfieldtypes:multiversion".equals(customType) ? "name" : "value";
                    MultiSelectTextView widget = (MultiSelectTextView) inflater.inflate(R.layout.edit_multiselecttextview, null);
                    widget.setDisplayProperty(valueKey);
                    widget.setValueProperty("id");
                    widget.setItems(allowedValues, currentValue);
                    view = widget;
                }
                else if ("comment".equals(system)) {
                    // Comment fields get a CommentEditView with user suggestions for the account;
                    // submitIssue sends its text as an "add" operation.
                    CommentEditView widget = (CommentEditView) inflater.inflate(R.layout.comment_edit_view, null);
                    widget.setUserSuggestions(this, accountId);
                    if ("com.atlassian.jira.plugin.system.customfieldtypes:url".equals(customType))
                        widget.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    view = widget;
                    // Recorded right after inflation, so the stored original is the widget's
                    // initial text.
                    if (!createMode)
                        originalValues.put(entry.getKey(), widget.getText().toString());
                }
                else if (type.equals("string")) {
                    // Covers any other string field; custom URL fields get a URI keyboard. In edit
                    // mode mapped system fields read the issue column, and other keys read the
                    // custom field row with the same key.
                    final EditText editText = (EditText) inflater.inflate(R.layout.edit_text, null);
                    if ("com.atlassian.jira.plugin.system.customfieldtypes:url".equals(customType))
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

                    view = editText;
                    if (!createMode) {
                        if (columnName != null) {
                            editText.setText(cursor.getString(cursor.getColumnIndex(columnName)));
                        } else if (customFieldsCursor != null && key.startsWith("customfield")) {
                            customFieldsCursor.moveToPosition(-1);
                            while(customFieldsCursor.moveToNext())
                                if(key.equals(customFieldsCursor.getString(jiraColumn))) {
                                    editText.setText(customFieldsCursor.getString(valueColumn));
                                    break;
                                }
                        }
                    }
                    // Keeps the prefilled text so that submitIssue writes the field only if the
                    // user changed it.
                    if (!createMode)
                        originalValues.put(entry.getKey(), editText.getText().toString());
                }
                else if (type.equals("date") || type.equals("datetime")) {
                    // Date and datetime fields share one widget; setTime turns on time entry only
                    // for datetime.
                    DateTimeTextView widget = (DateTimeTextView) inflater.inflate(R.layout.edit_datetime, null);
                    view = widget;
                    widget.setTime(type.equals("datetime"));
                    Long value = null;
                    if (!createMode) {
                        if (columnName != null) {
                            value = cursor.getLong(cursor.getColumnIndex(columnName));
                        } else if (customFieldsCursor != null && key.startsWith("customfield")) {
                            customFieldsCursor.moveToPosition(-1);
                            while (customFieldsCursor.moveToNext())
                                if(key.equals(customFieldsCursor.getString(jiraColumn))) {
                                    value = customFieldsCursor.getLong(valueColumn);
                                    break;
                                }
                        }
                    }
                    // Stored values are treated as epoch milliseconds. A null value (create mode,
                    // or no matching custom row) or one of zero or less leaves the widget without
                    // a date.
                    if (value != null && value > 0) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(value);
                        widget.setValue(calendar);
                    }
                }
                // AutoCompleteTextView
                else if ("com.atlassian.jira.plugin.system.customfieldtypes:userpicker".equals(schema.custom)) {
                    // Single user custom fields work like assignee but are prefilled from the
                    // custom field rows; suggestions start after two characters.
                    final AutoCompleteTextView w = (AutoCompleteTextView) inflater.inflate(R.layout.edit_auto_complete_textview, null);
                    view = w;
                    w.setThreshold(2);
                    w.setAdapter(new UserSuggestAdapter(this, android.R.layout.simple_dropdown_item_1line, field.autoCompleteUrl, "displayName", "name", "name", "users", jira));
                    if (createMode) {
                        /* nothing */
                    }else {
                        if (customFieldsCursor != null && key.startsWith("customfield")) {
                            // find field value
                            customFieldsCursor.moveToPosition(-1);
                            while (customFieldsCursor.moveToNext())
                                if(key.equals(customFieldsCursor.getString(jiraColumn))) {
                                    w.setText(customFieldsCursor.getString(valueColumn));
                                    break;
                                }
                        }
                    }
                }
                else if ("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker".equals(schema.custom)) {
                    // Multi-user custom fields hold comma-separated names, the same separator
                    // submitIssue splits on.
                    final MultiAutoCompleteTextView widget = (MultiAutoCompleteTextView) inflater.inflate(R.layout.edit_multi_auto_complete, null);
                    view = widget;
                    widget.setThreshold(2);
                    widget.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                    widget.setAdapter(new UserSuggestAdapter(this, android.R.layout.simple_dropdown_item_1line, field.autoCompleteUrl, "displayName", "name", "name", "users", jira));
                    if (createMode) {
                        /* nothing */
                    }else {
                        if (customFieldsCursor != null && key.startsWith("customfield")) {
                            // find field value
                            customFieldsCursor.moveToPosition(-1);
                            while (customFieldsCursor.moveToNext())
                                if(key.equals(customFieldsCursor.getString(jiraColumn))) {
                                    widget.setText(customFieldsCursor.getString(valueColumn));
                                    break;
                                }
                        }
                    }
                }
                else if ("number".equals(type)) {
                    // Number fields accept decimal input; submitIssue reads this text back only
                    // for float custom fields.
                    final EditText editText = (EditText) inflater.inflate(R.layout.edit_text, null);
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    view = editText;
                    if (!createMode) {
                        if (customFieldsCursor != null && key.startsWith("customfield")) {
                            // find field value
                            customFieldsCursor.moveToPosition(-1);
                            while (customFieldsCursor.moveToNext())
                                if(key.equals(customFieldsCursor.getString(jiraColumn))) {
                                    editText.setText(customFieldsCursor.getString(valueColumn));
                                    break;
                                }
                        }
                    }
                }

                // Only fields with a widget are registered and shown; the key goes into fieldViews
                // for submitIssue and into the view tag.
                if (view != null) {
                    fieldViews.put(entry.getKey(), view);
                    view.setTag(entry.getKey());
                    // Widget ids come from resources named edit_issue_0, edit_issue_1 and so on,
                    // in the order the widgets are added.
                    view.setId(getId(viewCount++));
                    // Required fields get a different text appearance on their label.
                    if(field.required)
                        tv.setTextAppearance(this, android.R.style.TextAppearance_Holo_Widget);
                    parent.addView(tv, params);
                    parent.addView(view);
                }
                else {
                    notImplemented += "\r\n" + tv.getText();
                }
            }
        }

        // The message appears only when at least one field had no widget; trimming ignores the CR
        // LF separators.
        if (!notImplemented.trim().isEmpty())
            ((TextView) findViewById(R.id.not_implemented_fields)).setText(getString(R.string.msg_not_implemented) + notImplemented);
        // Hiding the preparing view ends the loading state; save and the result callbacks reuse
        // the same view.
        findViewById(R.id.preparing).setVisibility(View.GONE);
    }

    public void cancel(View view) {
        finish();
    }

    /**
     * Sets the cancelled result first, so leaving before a success callback reports
     * RESULT_CANCELED; onIssueCreated, onIssueUpdated and onItemAction replace it with RESULT_OK.
     */
    public void save(View view) {
        setResult(RESULT_CANCELED);
        View preparingView = findViewById(R.id.preparing);
        // On the UI thread, as in this click handler, runOnUiThread runs its runnable at once,
        // while post only queues the next one on the main looper, so the progress runnable runs
        // before the submit.
        runOnUiThread(new ProgressShowRunnable(this, preparingView));
        // run the submit from the view's message queue
        preparingView.post(new IssueEditRefreshRunnable(this));
    }

    /**
     * Finds a custom field's stored value by key. It rewinds to before the first row so moveToNext
     * starts at row 0, scans the rows comparing the Jira id column, and returns the value of the
     * first match. It returns null when the cursor is null, the key does not start with
     * "customfield", or no row matches.
     */
    private String findCustomFieldValue(Cursor customFieldsCursor, String key, int jiraColumn, int valueColumn) {
        if (customFieldsCursor != null && key.startsWith("customfield")) {
            customFieldsCursor.moveToPosition(-1);
            while (customFieldsCursor.moveToNext())
                if(key.equals(customFieldsCursor.getString(jiraColumn))) {
                    return customFieldsCursor.getString(valueColumn);
                }
        }
        return null;
    }

    public void finishActivity(View view) {
        finish();
    }

    /**
     * Builds the body as an object with an optional "transition", then "update" and "fields", and
     * starts the request task for the current operation. Each field type is handled in one pass:
     * operation lists (add or set) go into "update" and plain values into "fields". Any exception
     * while building or starting is logged, and the only return gives false.
     */
    final boolean submitIssue() {
        try {
            String key;
            String customType;
            String type;

            // The JSON is written into memory as UTF-8 with a two-space indent; the finished text
            // is both logged and passed as the request body.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.setIndent("  ");
            writer.beginObject();

            // With no transition extra the id is 0 and no transition object is written.
            if (transitionId > 0) {
                writer.name("transition").beginObject().name("id").value(String.valueOf(transitionId)).endObject();
            }

            // Fields are iterated twice: once for the "update" object and once for the "fields" object
            for (int form = 0; form < 2; form ++) {
                // Pass 0 writes "update" and pass 1 writes "fields"; the same loop body runs in
                // both passes, and each branch tests updateFields to choose its pass.
                boolean updateFields = form==1;
                if (updateFields) {
                    writer.name("fields").beginObject();
                    // In create mode the project and issue type ids come from local tables, not
                    // widgets: the project row found by projectId and the issue type row found by
                    // issueId. Each jira_id stays null if its row is missing.
                    if (createMode) {
                        // in create mode, we should put some fields required for issue creation aside
                        final ContentResolver resolver = getContentResolver();
                        Cursor projectCursor = resolver.query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId),
                                null, null, null, null);
                        // This local projectId shadows the field of the same name, which is used
                        // only in the query above.
                        String projectId = null, issueTypeId = null;
                        if (projectCursor.moveToFirst()) {
                            projectId = projectCursor.getString(projectCursor.getColumnIndex("jira_id"));
                        }
                        projectCursor.close();
                        Cursor issueTypeCursor = resolver.query(ContentUris.withAppendedId(IssueTypeTable.CONTENT_URI,
                                issueId), null, null, null, null);
                        if (issueTypeCursor.moveToFirst()) {
                            issueTypeId = issueTypeCursor.getString(issueTypeCursor.getColumnIndex("jira_id"));
                        }
                        issueTypeCursor.close();
                            // Written before the field loop, so the spinner branch below skips
                            // issuetype in create mode and the key is not written twice.
                            writer.name("project").beginObject().name("id").value(projectId).endObject()
                                    .name("issuetype").beginObject().name("id").value(issueTypeId).endObject();
                    }
                }
                else {
                    writer.name("update").beginObject();
                }
                // The casts below read the widgets that populateFields registered under the same
                // keys.
                for (Map.Entry<String, JsonField> entryF : jiraFields) {
                    key = entryF.getKey();
                    JsonField jsonField = entryF.getValue();
                    String system = jsonField.schema.system;
                    customType = jsonField.schema.custom;
                    type = jsonField.schema.type;
                    // Comment: must always be treated in a special way
                    if (!updateFields && "comment".equals(system)) {
                        // Comment text becomes [{"add":{"body":text}}]; blank text adds nothing.
                        String comment = ((EditText) fieldViews.get(key)).getText().toString();

                        if (comment != null && !comment.trim().isEmpty()) {
                            writer.name(key).beginArray().beginObject().name("add").beginObject().name("body").value(comment).endObject().endObject().endArray();
                        }
                        //  multi values (versions, fixVersions, components)
                    }
                    else if (!updateFields && ("versions".equals(system) || "fixVersions".equals(system) || "components".equals(system))) {
                        // The comma-separated text becomes one set operation with a {"name":...}
                        // object per entry, replacing the issue's list. Example: "1.0, 2.0, "
                        // splits into "1.0", " 2.0" and " ", and writes names 1.0 and 2.0,
                        // skipping the blank piece.
                        String labelNames = ((MultiAutoCompleteTextView) fieldViews.get(key)).getText().toString();
                        if (labelNames != null && !labelNames.trim().isEmpty()) {
                            writer.name(key).beginArray().beginObject().name("set").beginArray();
                            String[] labels = labelNames.split(",");
                            for (String aLabel : labels) {
                                if (!aLabel.trim().isEmpty())
                                    writer.beginObject().name("name").value(aLabel.trim()).endObject();
                            }
                            writer.endArray().endObject().endArray();
                        }

                        // date or datetime
                    }
                    else if (updateFields && (type.equals("date") || type.equals("datetime"))) {
                        // A date field writes DATE_FORMAT text and a datetime field
                        // ISO_DATE_FORMAT text; a widget with no value writes nothing.
                        DateTimeTextView datetime = (DateTimeTextView) fieldViews.get(key);
                        Calendar cal = datetime.getValue();
                        String calendarAsJiraString = null;
                        if (cal != null) {
                            if(type.equals("date"))
                                calendarAsJiraString = DateFormats.DATE_FORMAT.format(cal.getTime());
                            else
                                calendarAsJiraString = DateFormats.ISO_DATE_FORMAT.format(cal.getTime());
                            writer.name(key).value(calendarAsJiraString);
                        }

                        // Single choice (resolution, issue type, priority)
                    }
                    else if (updateFields && ("resolution".equals(system) || "issuetype".equals(system) || "priority".equals(system))) {

                        Spinner w = (Spinner) fieldViews.get(key);
                        // The spinner can be missing, as with the subtask issue type that
                        // populateFields drops. In create mode the issue type is already written
                        // above.
                        if(w != null && !(createMode && "issuetype".equals(system))) {
                            // The selected suggestion's id value is sent as {"id":...}.
                            String selectedId = ((IssueSuggestion)w.getSelectedItem()).getIdValue();
                            writer.name(key).beginObject().name("id").value(selectedId).endObject();
                        }

                        // Single user
                    }
                    else if (!updateFields && ("com.atlassian.jira.plugin.system.customfieldtypes:userpicker".equals(customType) || "reporter".equals(system) || "assignee".equals(system))) {

                        // Single user fields set the user by name with [{"set":{"name":...}}]; an
                        // empty box leaves the user unchanged.
                        String username = ((AutoCompleteTextView) fieldViews.get(key)).getText().toString();

                        if (username != null && !username.trim().isEmpty()) {
                            writer.name(key).beginArray()
                                    .beginObject()
                                    .name("set").beginObject().name("name").value(username).endObject()
                                    .endObject().endArray();
                        }
                        //  multi user
                    }
                    else if (!updateFields && ("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker".equals(customType))) {

                        // Multi-user fields split on commas like the version lists, trimming each
                        // name and skipping blank pieces.
                        String usernames = ((MultiAutoCompleteTextView) fieldViews.get(key)).getText().toString();

                        if (usernames != null && !usernames.trim().isEmpty()) {
                            writer.name(key).beginArray().beginObject().name("set").beginArray();

                            String[] users = usernames.split(",");
                            for (String aUser : users) {
                                if (!aUser.trim().isEmpty())
                                    writer.beginObject().name("name").value(aUser.trim()).endObject();
                            }
                            writer.endArray().endObject().endArray();
                        }

                        // Worklog
                    }
                    else if (!updateFields && ("worklog".equals(system))) {
                        // The null check covers a worklog field with no widget. The operation goes
                        // under the system name "worklog", not the field key, and adds one entry
                        // with the typed duration as timeSpent.
                        EditText w = (EditText) fieldViews.get(key);

                        if (w != null) {
                            String worklogString = w.getText().toString();

                            if (!TextUtils.isEmpty(worklogString)) {
                                writer.name(system).beginArray()
                                        .beginObject().name("add").beginObject()
                                        .name("timeSpent").value(worklogString)
                                        .endObject().endObject()
                                        .endArray();
                            }
                        }

                        // Float
                    }
                    else if (updateFields && ("com.atlassian.jira.plugin.system.customfieldtypes:float".equals(customType))) {
                        // Float custom fields are written as JSON numbers. Text that
                        // Double.valueOf cannot parse throws here; the generic catch logs it and
                        // no request task is started.
                        String value = ((EditText) fieldViews.get(key)).getText().toString();
                        if(value != null && !value.trim().isEmpty()) {
                            writer.name(key).value(Double.valueOf(value));
                        }

                        // Labels
                    }
                    else if (updateFields && ("labels".equals(system) || "com.atlassian.jira.plugin.system.customfieldtypes:labels".equals(customType))) {

                        // Labels go into "fields" as a plain string array that replaces the
                        // issue's labels: "ui, crash" writes ["ui","crash"].
                        String labelNames = ((MultiAutoCompleteTextView) fieldViews.get(key)).getText().toString();

                        if (labelNames != null && !labelNames.trim().isEmpty()) {
                            writer.name(key).beginArray();

                            String[] labels = labelNames.split(",");
                            for (String aLabel : labels) {
                                if (!aLabel.trim().isEmpty())
                                    writer.value(aLabel.trim());
                            }
                            writer.endArray();
                        }

                        // JIRA custom field Select
                    }
                    else if ("com.atlassian.jira.plugin.system.customfieldtypes:select".equals(customType) ||
                            "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons".equals(customType)
                            || "com.atlassian.jira.plugin.system.customfieldtypes:version".equals(customType) || "com.atlassian.jira.plugin.system.customfieldtypes:project".equals(customType)) {

                        if (updateFields) {
                            // Only pass 1 writes these; the placeholder id "0" of an optional
                            // field writes nothing, so the field is left as it is.
                            Spinner w = (Spinner) fieldViews.get(key);

                            String idValue = ((IssueSuggestion) w.getSelectedItem()).getIdValue();

                            if(!idValue.equals("0")) {
                                writer.name(key).beginObject().name("id").value(idValue).endObject();
                            }
                        }
                        // JIRA custom field - MultiVersionPicker
                    }
                    else if ("com.atlassian.jira.plugin.system.customfieldtypes:multiversion".equals(customType)
                            || "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes".equals(customType)
                            || "com.atlassian.jira.plugin.system.customfieldtypes:multiselect".equals(customType)) {
                        if(!updateFields) {
                            MultiSelectTextView w = (MultiSelectTextView) fieldViews.get(key);
                            // Multi-version values are sent by name and other multi-selects by
                            // value, read from the selected items.
                            ArrayList<String> labels = w.getNames();
                            String nameKey = "com.atlassian.jira.plugin.system.customfieldtypes:multiversion".equals(customType) ? "name" : "value";

                            // With nothing selected nothing is written; otherwise one set
                            // operation replaces the field's values with the selected ones,
                            // skipping blank names.
                            if(!labels.isEmpty()) {
                                writer.name(key).beginArray().beginObject().name("set").beginArray();

                                for (String aLabel : labels) {
                                    if (!aLabel.trim().isEmpty())
                                        writer.beginObject().name(nameKey).value(aLabel.trim()).endObject();
                                }
                                writer.endArray().endObject().endArray();
                            }
                        }

                        // String not overriden default or JIRA plain text area
                    }
                    else if (("summary".equals(system) ||
                            "com.atlassian.jira.plugin.system.customfieldtypes:textarea".equals(customType)
                            || "string".equals(type)) && updateFields) {
                        // Summary, text area and other string fields are sent only when the text
                        // is non-blank and differs from the text recorded in originalValues;
                        // blanked text is not written.
                        String value = ((EditText) fieldViews.get(key)).getText().toString();
                        String originalValue = originalValues.get(key);
                        // produce diff
                        if (value != null && (originalValue == null || !originalValue.equals(value))) {
                            if (!value.trim().isEmpty())
                                writer.name(key).value(value);
                        }
                    }

                    // Flushing after each field pushes the writer's buffered text into the byte
                    // stream as the body grows.
                    writer.flush();
                }

                // Closes "update" after pass 0 and "fields" after pass 1.
                writer.endObject();
            }

            // Closing the writer also closes the underlying stream writer, so all text is in out
            // before it is read.
            writer.endObject();
            writer.close();
            JiraLog.debug(out.toString());

            // A separate comment from the checkbox and editor is posted through its own task for
            // issueId before the main request starts; the two tasks are started independently.
            if (((CheckBox) findViewById(R.id.edit_issue_add_comment)).isChecked()) {
                String comment = ((EditText) findViewById(R.id.edit_issue_comment)).getText().toString();
                if (!comment.trim().isEmpty()) {
                    EditCommentTask task = new EditCommentTask(this, comment, 0, 0);
                    task.execute(issueId);
                }
            }

            // Only the three known operation codes start a request; any other code builds the body
            // and sends nothing.
            switch (operation) {
                case 1000:
                    // Create sends the body with the account id, as there is no issue id yet; edit
                    // and transition send it for issueId.
                    IssueCreateTask task = new IssueCreateTask(this, accountId);
                    task.execute(out.toString());
                    break;
                case 2000:
                    IssueEditTask uTask = new IssueEditTask(this, 0, out.toString());
                    uTask.execute(issueId);
                    break;
                case 3000:
                    TransitionTask tTask = new TransitionTask(this, out.toString());
                    tTask.execute(issueId);
            }
        }catch (UnsupportedEncodingException uee) {
            // UnsupportedEncodingException is caught before its parent class IOException; all
            // three handlers log the same message and fall through to return false.
            JiraLog.errorWithThrowable("Failed transition", uee);
        }catch (IOException ioe) {
            JiraLog.errorWithThrowable("Failed transition", ioe);
        }catch (Exception e) {
            JiraLog.errorWithThrowable("Failed transition", e);
        }
        return false;
    }

    @Override
    protected boolean isProgressEnabled() {
        return false;
    }

    /**
     * Shows the comment editor and template button while the checkbox is checked and hides both
     * otherwise; checking also moves focus to the editor.
     */
    public void onAddComment(View addCommentBox) {
        boolean checked = ((CheckBox) addCommentBox).isChecked();
        View commentView = findViewById(R.id.edit_issue_comment);
        if(checked) {
            commentView.setVisibility(View.VISIBLE);
            findViewById(R.id.edit_issue_select_comment_template).setVisibility(View.VISIBLE);
            commentView.requestFocusFromTouch();
        }
        else {
            commentView.setVisibility(View.GONE);
            findViewById(R.id.edit_issue_select_comment_template).setVisibility(View.GONE);
        }
    }

    private int getId(int id) {
        // getIdentifier returns 0 when no id resource named edit_issue_N exists, so widgets past
        // the last declared id get id 0.
        int idObtained = getResources().getIdentifier("edit_issue_" + id, "id", getPackageName());
        JiraLog.debug("ID assigned> ", idObtained);
        return idObtained;
    }

    /**
     * A messageId of 0 means success: the new issue opens in IssueView with its account, id and
     * project, and this activity finishes with RESULT_OK. Any other code keeps the form open with
     * its input; the progress view is hidden in both cases.
     */
    public void onIssueCreated(int messageId, Long newIssueId) {
        if(messageId == 0) {
            Bundle data = new Bundle();
            data.putLong("account_id", accountId);
            data.putLong("id", newIssueId);
            data.putLong("project_id", projectId);
            Intent intent = new Intent(IssueEdit.this, IssueView.class);
            intent.putExtras(data);
            startActivity(intent);
            setResult(Activity.RESULT_OK);
            finish();
        }
        findViewById(R.id.preparing).setVisibility(View.GONE);
    }

    /**
     * Same rule as onIssueCreated for edits: a zero id finishes with RESULT_OK, anything else
     * leaves the form open, and the progress view is hidden either way.
     */
    public void onIssueUpdated(int id) {
        if(id == 0) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        findViewById(R.id.preparing).setVisibility(View.GONE);
    }

    @Override
    public void onItemAction(String message, int messageId) {
        // Follows the same zero-means-success rule; the message text is not used here.
        if(messageId == 0) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        View view = findViewById(R.id.preparing);
        view.setVisibility(View.GONE);
    }

    /**
     * Opens the comment template list through AppUtils, giving it an IssueCommentSink made for
     * this activity.
     */
    public void onSelectCommentTemplate(View selectTemplateButton) {
        final IssueCommentSink commentSink = new IssueCommentSink(this);
        AppUtils.showCommentTemplates(this, commentSink);
    }
}
