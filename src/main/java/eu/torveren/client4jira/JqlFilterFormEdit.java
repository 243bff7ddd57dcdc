/*
 * Builds and stores a local issue filter from a form of optional criteria, each switched on by its
 * own check box. onCreate wires the check boxes and operator spinners, then fills the form from a
 * stored filter's JSON; picking a preset fills it the same way through onChoiceSelected. List
 * criteria keep their values in paired list and selection fields, which the load tasks and the
 * multi-choice dialog update. save reads every checked section into a JsonLocalFilter2, which
 * store writes together with its JQL before starting a sync of the filter.
 */
package eu.torveren.client4jira;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.json.AbstractJiraJsonObject;
import eu.torveren.client4jira.json.JsonIssueType;
import eu.torveren.client4jira.json.JsonProjectHeader;
import eu.torveren.client4jira.json.JsonStatus;
import eu.torveren.client4jira.json.JsonVersion;
import eu.torveren.client4jira.json.internal.JsonLocalFilter2;
import eu.torveren.client4jira.json.internal.JsonLocalFilterItem;
import eu.torveren.client4jira.json.internal.JsonLocalFilterMultiValue2;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.FilterPreset;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.JqlBuilder;
import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.lib.view.UserSuggestAdapter;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.ProjectTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Form of a local filter of an account, or of the project given by "project_id": each checked
 * criterion goes into a JsonLocalFilter2, stored with the JQL JqlBuilder makes of it. The extra
 * "id" is the filter row being edited, 0 for a new one.
 */
public class JqlFilterFormEdit extends DrawerActivity {

    /**
     * For each position of a spinner, the view that position shows (0 for none); the other views
     * of the table are hidden. First and second: assignee and reporter, operator: the date
     * condition, value: the due date condition.
     */
    static final int[] FIRST_SPINNER_TARGETS = {0, R.id.jqlf_assignee_user, 0, 0};
    static final int[] SECOND_SPINNER_TARGETS = {0, R.id.jqlf_reporter_user, 0, 0};
    /**
     * Example: date operator positions 1 and 2 both show the date value field and position 0 hides
     * it. In the assignee array only position 1 shows the user field.
     */
    static final int[] OPERATOR_SPINNER = {0, R.id.jqlf_date_value, R.id.jqlf_date_value};
    static final int[] VALUE_SPINNER = {0, R.id.jqlf_due_value, R.id.jqlf_due_value};

    // Check box of each criterion and the view it shows.
    private static final int[][] SECTIONS = {
            {R.id.jqlf_project_check, R.id.jqlf_project},
            {R.id.jqlf_issue_type_check, R.id.jqlf_issue_type},
            {R.id.jqlf_status_check, R.id.jqlf_status},
            {R.id.jqlf_priority_check, R.id.jqlf_priority},
            {R.id.jqlf_resolution_check, R.id.jqlf_resolution_box},
            {R.id.jqlf_component_check, R.id.jqlf_component_box},
            {R.id.jqlf_fix_version_check, R.id.jqlf_fix_version_box},
            {R.id.jqlf_affects_version_check, R.id.jqlf_affects_version_box},
            {R.id.jqlf_assignee_check, R.id.jqlf_assignee_box},
            {R.id.jqlf_reporter_check, R.id.jqlf_reporter_box},
            {R.id.jqlf_date_check, R.id.jqlf_date_box},
            {R.id.jqlf_due_check, R.id.jqlf_due_box}};

    // Operator spinner of each multi-value criterion and the button of its values.
    private static final int[][] MULTI_VALUES = {
            {R.id.jqlf_resolution_operator, R.id.jqlf_resolution},
            {R.id.jqlf_component_operator, R.id.jqlf_component},
            {R.id.jqlf_fix_version_operator, R.id.jqlf_fix_version},
            {R.id.jqlf_affects_version_operator, R.id.jqlf_affects_version}};

    /**
     * Client for the account; the user suggestions of both user fields search through it.
     */
    JiraRestClient jira;
    /**
     * The project the filter is fixed to, or null for a choice of projects.
     */
    String projectKey;
    /**
     * One adapter feeds both the assignee field and the reporter field.
     */
    UserSuggestAdapter userSearch;

    // Until the first load of a list from the server it holds the filter's values; afterwards the
    // server's list, with the picked positions in the selection.
    List<JsonProjectHeader> projects;
    /**
     * A null selection means the list has not been loaded since the form was filled, and chosen
     * then takes every item.
     */
    SparseBooleanArray selectedProjects;
    List<JsonIssueType> issueTypes;
    SparseBooleanArray selectedIssueTypes;
    List<JsonStatus> statuses;
    SparseBooleanArray statusSelection;
    List<AbstractJiraJsonObject> priorities;
    SparseBooleanArray selectedPriorities;
    List<AbstractJiraJsonObject> resolutions;
    SparseBooleanArray selectedResolutions;
    List<? extends AbstractJiraJsonObject> components;
    SparseBooleanArray selectedComponents;
    // Both version fields share the loaded list, so their values are kept apart.
    List<JsonVersion> versions;
    SparseBooleanArray fixVersionSelection;
    SparseBooleanArray affectsVersionSelection;
    /**
     * Versions as last confirmed in the dialog or as read from the filter. save uses these
     * directly, not the shared versions list.
     */
    List<AbstractJiraJsonObject> fixVersionValues;
    List<AbstractJiraJsonObject> affectsVersionValues;

    /**
     * 0 until store inserts the row, then the new row's id.
     */
    private long filterId;
    /**
     * Taken over from the stored filter or a preset and saved unchanged; the form has no field for
     * it.
     */
    private String orderBy;

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    @Override
    protected boolean homeAsUp() {
        return true;
    }

    @Override
    protected Integer getContentLayoutRes() {
        return R.layout.jql_filter_form;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterId = getIntent().getLongExtra("id", 0);
        setTitle(filterId > 0 ? R.string.jqlf_edit_title : R.string.jqlf_new_title);
        // Loaded before the user adapter, which is given this client.
        jira = AppUtils.loadAccount(this, getContentResolver(), accountId);

        userSearch = new UserSuggestAdapter(this, android.R.layout.simple_dropdown_item_1line,
                "user/search?username=", "displayName", "name", null, null, jira);
        ((AutoCompleteTextView) findViewById(R.id.jqlf_assignee_user)).setAdapter(userSearch);
        ((AutoCompleteTextView) findViewById(R.id.jqlf_reporter_user)).setAdapter(userSearch);
        // Each check box gets a listener holding the id of its section's view.
        for (int[] section : SECTIONS) {
            ((CompoundButton) findViewById(section[0])).setOnCheckedChangeListener(new ProjectCheckListener(this, section[1]));
        }
        // Each multi-value operator spinner gets a listener holding the id of its values button.
        for (int[] multi : MULTI_VALUES) {
            ((Spinner) findViewById(multi[0])).setOnItemSelectedListener(new ButtonVisibilityListener(this, multi[1]));
        }
        ((Spinner) findViewById(R.id.jqlf_assignee_operator)).setOnItemSelectedListener(new FirstSpinnerListener(this));
        ((Spinner) findViewById(R.id.jqlf_reporter_operator)).setOnItemSelectedListener(new SecondSpinnerListener(this));
        ((Spinner) findViewById(R.id.jqlf_date_operator)).setOnItemSelectedListener(new JqlOperatorSpinnerListener(this));
        ((Spinner) findViewById(R.id.jqlf_due_operator)).setOnItemSelectedListener(new JqlValueSpinnerListener(this));

        // Opened for a project: its key fixes the filter to that project.
        if (projectId > 0) {
            Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId),
                    new String[]{"key"}, null, null, null);
            if (cursor.moveToFirst()) {
                projectKey = cursor.getString(0);
            }
            cursor.close();
        }
        // Editing: the row's name, description, definition and order refill the form.
        if (filterId > 0) {
            Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId),
                    new String[]{"name", "description", "url", "order_by"}, null, null, null);
            if (cursor.moveToFirst()) {
                ((EditText) findViewById(R.id.jqlf_name)).setText(cursor.getString(0));
                ((EditText) findViewById(R.id.jqlf_description)).setText(cursor.getString(1));
                // The url column holds the filter definition as JSON, as written by store.
                JsonLocalFilter2 filter = new Gson().fromJson(cursor.getString(2), JsonLocalFilter2.class);
                if (filter.projectKey != null) {
                    // A key in the stored filter takes precedence over the one found for
                    // projectId.
                    projectKey = filter.projectKey;
                }
                orderBy = cursor.getString(3);
                fillForm(filter);
            }
            cursor.close();
        }
        if (projectKey != null) {
            // With a fixed project the project criterion is not offered, and save leaves
            // filter.projects unset.
            findViewById(R.id.jqlf_project_check).setVisibility(View.GONE);
        }
    }

    /**
     * Button of a list criterion: loads the list from the server, which then opens the choice.
     */
    public void pickValues(View view) {
        // Each list button starts its own load task. The version task gets a flag: true when the
        // fix version button asked, false for affects version.
        switch (view.getId()) {
            case R.id.jqlf_project:
                new FetchProjectsTask(this, this).execute();
                break;
            case R.id.jqlf_issue_type:
                new IssueTypeLoadTask(this, this).execute();
                break;
            case R.id.jqlf_status:
                new StatusFetchTask(this, this).execute();
                break;
            case R.id.jqlf_priority:
                new FetchPrioritiesTask(this, this).execute();
                break;
            case R.id.jqlf_resolution:
                new FetchResolutionsTask(this, this).execute();
                break;
            case R.id.jqlf_component:
                new ComponentLoadTask(this, this).execute();
                break;
            case R.id.jqlf_fix_version:
                new VersionFetchTask(this, this, true).execute();
                break;
            case R.id.jqlf_affects_version:
                new VersionFetchTask(this, this, false).execute();
                break;
        }
    }

    /**
     * Marks the positions of the loaded list whose items are among the previous values.
     */
    void restoreSelection(List<? extends AbstractJiraJsonObject> loaded, Collection<? extends AbstractJiraJsonObject> previous,
                          SparseBooleanArray selection) {
        // No previous values leave the selection untouched. Matching goes by equals: previous [A,
        // C] against loaded [A, B, C] sets positions 0 and 2.
        if (previous != null) {
            for (int i = 0; i < loaded.size(); i++) {
                if (previous.contains(loaded.get(i))) {
                    selection.put(i, true);
                }
            }
        }
    }

    void showMultiChoiceDialog(List<? extends AbstractJiraJsonObject> items, SparseBooleanArray selection, int titleRes,
                               int viewId) {
        // Labels come from each item's toString. SparseBooleanArray.get gives false for positions
        // never set, so those start unchecked.
        String[] labels = new String[items.size()];
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
            checked[i] = selection.get(i);
        }
        // One listener serves both buttons and carries the items, the selection and the target
        // button.
        MultiSelectDialogListener listener = new MultiSelectDialogListener(this, items, selection, viewId);
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setMultiChoiceItems(labels, checked, new MultiChoiceListener(this, selection))
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    /**
     * The choice of a list dialog was confirmed: its button shows the picked values.
     */
    void applySelection(int fieldId, List<? extends AbstractJiraJsonObject> items, SparseBooleanArray selection) {
        // chosen returns the checked items of the dialog's list.
        List<AbstractJiraJsonObject> picked = chosen(items, selection);
        // save reads versions from these fields, so they are set here; the other criteria are read
        // from their selection at save time.
        if (fieldId == R.id.jqlf_fix_version) {
            fixVersionValues = picked;
        } else if (fieldId == R.id.jqlf_affects_version) {
            affectsVersionValues = picked;
        }
        showValues(fieldId, picked);
    }

    /**
     * Each non-zero target is shown only when it is the one at the chosen position. Example with
     * OPERATOR_SPINNER: position 2 shows the date value field, while position 0 maps to 0, which
     * matches no target, so the field is hidden.
     */
    void onSpinnerItemSelected(int position, int[] targets) {
        for (int target : targets) {
            if (target != 0) {
                findViewById(target).setVisibility(target == targets[position] ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void showPresets(View view) {
        // The dialog lists presets in enum order, and onChoiceSelected indexes the same values(),
        // so the clicked position maps back to its preset.
        FilterPreset[] presets = FilterPreset.values();
        String[] names = new String[presets.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(presets[i].nameResId);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.jqlf_presets)
                .setItems(names, new JqlFilterChoiceListener(this))
                .show();
    }

    /**
     * A preset was picked: the form takes its name, description, order and criteria.
     */
    void onChoiceSelected(int which) {
        FilterPreset preset = FilterPreset.values()[which];
        ((EditText) findViewById(R.id.jqlf_name)).setText(preset.nameResId);
        ((EditText) findViewById(R.id.jqlf_description)).setText(preset.descResId);
        // The preset's order replaces any order read from a stored filter.
        orderBy = preset.orderBy;
        fillForm(new Gson().fromJson(preset.queryJson, JsonLocalFilter2.class));
    }

    private void fillForm(JsonLocalFilter2 filter) {
        // The filter's project headers are used as they are. The other plain lists are copied, and
        // the multi-value criteria contribute only their value lists.
        projects = filter.projects;
        issueTypes = filter.issueType == null ? null : new LinkedList<JsonIssueType>(filter.issueType);
        statuses = filter.status == null ? null : new LinkedList<JsonStatus>(filter.status);
        priorities = filter.priority == null ? null : new LinkedList<AbstractJiraJsonObject>(filter.priority);
        // For an emptiness operator the value list is null, which leaves the button at its pick
        // label.
        resolutions = filter.resolution == null ? null : filter.resolution.value;
        components = filter.components == null ? null : filter.components.value;
        fixVersionValues = filter.fixVersion == null ? null : filter.fixVersion.value;
        affectsVersionValues = filter.affectsVersion == null ? null : filter.affectsVersion.value;
        // The next load of each list marks these values again.
        selectedProjects = selectedIssueTypes = statusSelection = selectedPriorities = selectedResolutions = null;
        selectedComponents = fixVersionSelection = affectsVersionSelection = null;

        // A section's check box is on exactly when the filter holds that criterion, even when its
        // list is empty.
        showList(R.id.jqlf_project_check, R.id.jqlf_project, projects);
        showList(R.id.jqlf_issue_type_check, R.id.jqlf_issue_type, issueTypes);
        showList(R.id.jqlf_status_check, R.id.jqlf_status, statuses);
        showList(R.id.jqlf_priority_check, R.id.jqlf_priority, priorities);
        // MULTI_VALUES rows come in this order: resolution, component, fix version, affects
        // version.
        showMultiValue(R.id.jqlf_resolution_check, MULTI_VALUES[0], filter.resolution);
        showMultiValue(R.id.jqlf_component_check, MULTI_VALUES[1], filter.components);
        showMultiValue(R.id.jqlf_fix_version_check, MULTI_VALUES[2], filter.fixVersion);
        showMultiValue(R.id.jqlf_affects_version_check, MULTI_VALUES[3], filter.affectsVersion);
        showItem(R.id.jqlf_assignee_check, R.id.jqlf_assignee_operator, R.id.jqlf_assignee_user, filter.assignee);
        showItem(R.id.jqlf_reporter_check, R.id.jqlf_reporter_operator, R.id.jqlf_reporter_user, filter.reporter);
        // The form holds one of the created, updated and resolved conditions.
        JsonLocalFilterItem[] dates = {filter.created, filter.updated, filter.resolved};
        JsonLocalFilterItem date = null;
        // Walks from resolved down to created, so the earliest of the three that is set wins. With
        // created and resolved both set, created is assigned last and the field spinner ends at 0.
        for (int i = dates.length - 1; i >= 0; i--) {
            if (dates[i] != null) {
                date = dates[i];
                ((Spinner) findViewById(R.id.jqlf_date_field)).setSelection(i);
            }
        }
        showItem(R.id.jqlf_date_check, R.id.jqlf_date_operator, R.id.jqlf_date_value, date);
        // A null item clears its section: check box off, spinner at 0, value empty.
        showItem(R.id.jqlf_due_check, R.id.jqlf_due_operator, R.id.jqlf_due_value, filter.dueDate);
        ((CheckBox) findViewById(R.id.jqlf_watching)).setChecked(filter.isWatching);
    }

    private void showList(int checkId, int buttonId, List<?> values) {
        ((CheckBox) findViewById(checkId)).setChecked(values != null);
        showValues(buttonId, values);
    }

    private void showValues(int buttonId, List<?> values) {
        ((Button) findViewById(buttonId)).setText(values == null || values.isEmpty()
                ? getString(R.string.jqlf_pick) : TextUtils.join(", ", values));
    }

    /**
     * Without values the operator is an emptiness test, found among the spinner's other items.
     */
    private void showMultiValue(int checkId, int[] views, JsonLocalFilterMultiValue2 multiValue) {
        ((CheckBox) findViewById(checkId)).setChecked(multiValue != null);
        Spinner operator = (Spinner) findViewById(views[0]);
        int position = 0;
        // Only an operator without values is looked up; with values the spinner stays at position
        // 0.
        if (multiValue != null && multiValue.value == null) {
            for (int i = 1; i < operator.getCount(); i++) {
                // Case is ignored, so a stored "empty" finds an item "Empty". With no match the
                // position stays 0.
                if (operator.getItemAtPosition(i).toString().equalsIgnoreCase(multiValue.operator)) {
                    position = i;
                }
            }
        }
        operator.setSelection(position);
        showValues(views[1], multiValue == null ? null : multiValue.value);
    }

    /**
     * A user item with a user name (value1) is shown at the spinner's user position, 1.
     */
    private void showItem(int checkId, int spinnerId, int valueId, JsonLocalFilterItem item) {
        ((CheckBox) findViewById(checkId)).setChecked(item != null);
        // The user fields show value1, the name; the date and due fields show value, the period.
        boolean user = valueId == R.id.jqlf_assignee_user || valueId == R.id.jqlf_reporter_user;
        ((Spinner) findViewById(spinnerId)).setSelection(item == null ? 0 : user && item.value1 != null ? 1 : item.position);
        ((EditText) findViewById(valueId)).setText(item == null ? null : user ? item.value1 : item.value);
    }

    public void save(View view) {
        try {
            // Trimmed, so a name made only of spaces counts as none.
            String name = text(R.id.jqlf_name);
            if (name.isEmpty()) {
                throw new JqlFormException(this, R.string.err_jql_save_no_name);
            }
            JsonLocalFilter2 filter = new JsonLocalFilter2();
            filter.projectKey = projectKey;
            // With a fixed project only projectKey is stored, and the project list is ignored.
            if (isChecked(R.id.jqlf_project_check) && projectKey == null) {
                filter.projects = chosen(projects, selectedProjects);
            }
            if (isChecked(R.id.jqlf_issue_type_check)) {
                filter.issueType = chosen(issueTypes, selectedIssueTypes);
            }
            if (isChecked(R.id.jqlf_status_check)) {
                filter.status = chosen(statuses, statusSelection);
            }
            if (isChecked(R.id.jqlf_priority_check)) {
                filter.priority = chosen(priorities, selectedPriorities);
            }
            // Before the list is loaded the selection is null, so chosen keeps every value the
            // filter already had.
            filter.resolution = multiValue(R.id.jqlf_resolution_check, MULTI_VALUES[0][0],
                    chosen(resolutions, selectedResolutions));
            filter.components = multiValue(R.id.jqlf_component_check, MULTI_VALUES[1][0],
                    chosen(components, selectedComponents));
            // Versions come from the fields set by applySelection or fillForm.
            filter.fixVersion = multiValue(R.id.jqlf_fix_version_check, MULTI_VALUES[2][0], fixVersionValues);
            filter.affectsVersion = multiValue(R.id.jqlf_affects_version_check, MULTI_VALUES[3][0], affectsVersionValues);
            if (isChecked(R.id.jqlf_assignee_check)) {
                filter.assignee = userItem(R.id.jqlf_assignee_operator, R.id.jqlf_assignee_user);
            }
            if (isChecked(R.id.jqlf_reporter_check)) {
                filter.reporter = userItem(R.id.jqlf_reporter_operator, R.id.jqlf_reporter_user);
            }
            if (isChecked(R.id.jqlf_date_check)) {
                JsonLocalFilterItem date = periodItem(R.id.jqlf_date_operator, R.id.jqlf_date_value);
                // Field spinner: 0 is created, 1 is updated, and any other position is resolved.
                switch (((Spinner) findViewById(R.id.jqlf_date_field)).getSelectedItemPosition()) {
                    case 0:
                        filter.created = date;
                        break;
                    case 1:
                        filter.updated = date;
                        break;
                    default:
                        filter.resolved = date;
                }
            }
            if (isChecked(R.id.jqlf_due_check)) {
                // The due date follows the same period rules as the date criterion.
                filter.dueDate = periodItem(R.id.jqlf_due_operator, R.id.jqlf_due_value);
            }
            // Watching is saved whether or not any other criterion is checked.
            filter.isWatching = isChecked(R.id.jqlf_watching);
            // Every JqlFormException is thrown before store runs, so a rejected form writes
            // nothing.
            store(name, filter);
            finish();
        } catch (JqlFormException e) {
            // The message comes from the exception's error code; no details are shown.
            showError(e.errorCode, null);
        }
    }

    private void store(String name, JsonLocalFilter2 filter) {
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        // The project column is set only when the screen was opened for a project; a key taken
        // from the stored filter does not set it.
        if (projectId > 0) {
            values.put("project_id", projectId);
        }
        values.put("name", name);
        // The description is trimmed and may be empty.
        values.put("description", text(R.id.jqlf_description));
        // The definition is kept in the url column, for editing and export.
        values.put("url", new Gson().toJson(filter));
        // The JQL is derived from the same filter object as the JSON, so the two stay in step.
        values.put("jql", new JqlBuilder().applyFilter(filter).build());
        values.put("order_by", orderBy);
        values.put("local", true);
        // filterId 0 means a new filter: insert it and keep the id for the sync below.
        if (filterId == 0) {
            filterId = ContentUris.parseId(getContentResolver().insert(FilterTable.CONTENT_URI, values));
        } else {
            getContentResolver().update(ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId), values, null, null);
        }
        // Tells the caller that a filter was saved; the row id is not passed back.
        setResult(RESULT_OK);
        // The sync is started for this filter's row id, which insert has just set when the filter
        // is new.
        SyncManager.startFilterSync(getApplicationContext(), filterId);
    }

    /**
     * Spinner position 0 takes the values, the other positions are emptiness tests named by the
     * item text, such as "Empty".
     */
    private JsonLocalFilterMultiValue2 multiValue(int checkId, int spinnerId, List<? extends AbstractJiraJsonObject> values) {
        // An unchecked criterion yields null, so it is absent from the stored filter.
        if (!isChecked(checkId)) {
            return null;
        }
        Spinner operator = (Spinner) findViewById(spinnerId);
        JsonLocalFilterMultiValue2 multiValue = new JsonLocalFilterMultiValue2();
        // The operator is the spinner's item text, stored for every position.
        multiValue.operator = operator.getSelectedItem().toString();
        // Position 0 stores the values, as an empty list when none were picked, so the criterion
        // is still kept with values. Other positions leave value null, and showMultiValue later
        // finds the operator again by its text.
        if (operator.getSelectedItemPosition() == 0) {
            multiValue.value = values == null ? new ArrayList<AbstractJiraJsonObject>() : new ArrayList<AbstractJiraJsonObject>(values);
        }
        return multiValue;
    }

    /**
     * Positions: 0 the current user, 1 the user named in the field, 2 empty, 3 not empty.
     */
    private JsonLocalFilterItem userItem(int spinnerId, int userId) throws JqlFormException {
        JsonLocalFilterItem item = new JsonLocalFilterItem();
        // Positions 0, 2 and 3 store only the position.
        item.position = ((Spinner) findViewById(spinnerId)).getSelectedItemPosition();
        // Only position 1 names a user; the other positions need no field.
        if (item.position == 1) {
            item.value1 = text(userId);
            if (item.value1.isEmpty()) {
                throw new JqlFormException(this, R.string.jqlf_err_no_user);
            }
        }
        return item;
    }

    /**
     * Position 0 needs no value; the others need a period such as "1w".
     */
    private JsonLocalFilterItem periodItem(int spinnerId, int valueId) throws JqlFormException {
        JsonLocalFilterItem item = new JsonLocalFilterItem();
        item.position = ((Spinner) findViewById(spinnerId)).getSelectedItemPosition();
        // Example: a date operator at position 1 with an empty value field aborts the save with
        // the no-period error.
        if (item.position > 0) {
            item.value = text(valueId);
            if (item.value.isEmpty()) {
                throw new JqlFormException(this, R.string.jqlf_err_no_period);
            }
        }
        return item;
    }

    /**
     * The checked items, or all of the list while it was never loaded and holds the filter's own
     * values.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> chosen(List<?> items, SparseBooleanArray selection) {
        // Never returns null, since null items give an empty list. Example: items [A, B, C] with
        // selection {1: true} give [B]; with a null selection they give [A, B, C].
        List<T> picked = new ArrayList<T>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (selection == null || selection.get(i)) {
                    picked.add((T) items.get(i));
                }
            }
        }
        return picked;
    }

    private boolean isChecked(int checkId) {
        return ((CheckBox) findViewById(checkId)).isChecked();
    }

    private String text(int viewId) {
        // Text field values are always trimmed.
        return ((EditText) findViewById(viewId)).getText().toString().trim();
    }
}
