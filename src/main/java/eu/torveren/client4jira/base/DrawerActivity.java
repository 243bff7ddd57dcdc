/*
 * Base activity for screens that share a toolbar, an optional navigation drawer, an options menu
 * with refresh and search, progress indicators, and inline or toast messages. onCreate reads the
 * account and project ids from the intent and applies the theme and window features before
 * super.onCreate. It then inflates either the drawer layout or the plain layout, adds the
 * subclass's content and builds the drawer buttons. Boolean hooks such as usesDrawer, hasRefresh
 * and hasSearch let subclasses shape this setup. Drawer buttons are kept unique by view id and
 * routed through one shared listener to handleDrawerClick. UI changes are posted as small
 * runnables that read this activity's package-private fields.
 */
package eu.torveren.client4jira.base;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.torveren.client4jira.Outbox;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.Settings;
import eu.torveren.client4jira.analytics.CloudAnalytics;
import eu.torveren.client4jira.noop.NullTracker;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.Hint;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.Refreshable;
import eu.torveren.client4jira.lib.view.DrawerLoadTask;

public abstract class DrawerActivity extends ActionBarActivity implements
        TaskCallback {

    private final View.OnClickListener clickListener = new ClickHandler(this);

    /**
     * One shared MATCH_PARENT by WRAP_CONTENT params instance, given to every view that
     * insertDrawerView adds.
     */
    public static final LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        /**
         * Null when usesDrawer returns false; ClickHandler and closeDrawer use it directly.
         */
        DrawerLayout mDrawerLayout;
    private LinearLayout drawerContent;
    private Toolbar mToolbar;
        /**
         * Read by ProgressRunnable and HideProgressRunnable to swap a spinner action view in and
         * out. Stays null until onCreateOptionsMenu finds the item.
         */
        MenuItem refreshMenuItem;
    MenuItem reloadIssueMenuItem;
        /**
         * Assigned in onCreate; its session runs from onStart to onStop.
         */
        public AnalyticsTracker provider;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Taken from the launching intent's extras, 0 when the extra is absent.
     */
    protected long accountId;
    protected long projectId;


    /**
     * A non-null value is inflated into main_content during onCreate; null means the subclass adds
     * no content layout.
     */
    protected Integer getContentLayoutRes() {
        return null;
    }

    /**
     * By default the refresh menu appears only in subclasses that implement Refreshable.
     */
    protected boolean hasRefresh() {
        return this instanceof Refreshable;
    }

    protected boolean showBackButton() {
        return true;
    }

    protected boolean hasReloadIssue() {
        return false;
    }

    protected boolean hasSearch() {
        return false;
    }

    protected boolean hasViewMenu() {
        return true;
    }

    protected boolean usesDrawer() {
        return true;
    }

    protected boolean homeAsUp() {
        return false;
    }

    protected boolean supportsTopButtons() {
        return true;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JiraLog.debug("Flavor: ", "web");
    if ("web".equals("google")) {
      provider = new CloudAnalytics();
    } else {
        provider = new NullTracker();
      }
        accountId = getIntent().getLongExtra("account_id", 0);
        projectId = getIntent().getLongExtra("project_id", 0);
        // The theme and the indeterminate-progress feature are set before super.onCreate and
        // setContentView. requestWindowFeature throws once content has been added.
        final boolean darkTheme = AppUtils.isDarkTheme(this);
        setTheme(AppUtils.getThemeResId(this));

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        final Window window = getWindow();
        // The split action bar is requested unless the user chose buttons on top. Subclasses can
        // turn this off through supportsTopButtons.
        if (supportsTopButtons()
                && !getSharedPreferences().getBoolean(
                getString(R.string.pk_ui_buttons_on_top), false)) {
            window.setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        }
        super.onCreate(savedInstanceState);

        if (usesDrawer()) {
            setContentView(darkTheme ? R.layout.drawer_dark : R.layout.drawer);
        } else {
            setContentView(R.layout.main_no_drawer);
        }

        // Subclass content goes inside main_content of whichever layout was just set.
        final Integer layout = getContentLayoutRes();
        if (layout != null) {
            getLayoutInflater().inflate(layout,
                    (ViewGroup) findViewById(R.id.main_content), true);
        }

        // Starts with progress hidden. runOnUiThread runs the runnable at once, because onCreate
        // is already on the UI thread, and the menu items are still null here.
        hideProgress();

        mToolbar = (Toolbar) findViewById(R.id.app_toolbar);
        if (usesDrawer()) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerContent = (LinearLayout) findViewById(R.id.drawer_content);
            // The toggle links the toolbar's home icon to the drawer and makes the options menu
            // rebuild when the drawer opens or closes.
            drawerToggle = new DrawerToggle(this, this, mDrawerLayout, mToolbar,
                    R.string.drawer_open, R.string.drawer_close);

            mDrawerLayout.setDrawerListener(drawerToggle);

            // Order matters. First come the back button, the load task and the View menu, then the
            // subclass hook, then outbox and settings. This leaves outbox and settings as the last
            // children, where insertDrawerButton expects them.
            setupDrawer();
            onDrawerReady();
            setupDrawerExtras();
        }

        // With a toolbar in the layout, it becomes the support action bar and shows the up arrow
        // only when homeAsUp returns true. Without one, the built-in action bar always gets home
        // and up enabled.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            if (homeAsUp()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    private void setupDrawer() {
        addBackButton();
        startLoadTask();
        addViewMenu();
    }

    private void setupDrawerExtras() {
        final SharedPreferences prefs = getSharedPreferences();
        // Outbox and settings are appended last; insertDrawerButton and updateDefaultAppButton
        // count back from them.
        addOutboxButton();
        addSettingsButton();
        if (!TextUtils.isEmpty("")
                && !prefs.getBoolean(getString(R.string.pk_rated), false)) {
            final int countLaunches = prefs.getInt(
                    getString(R.string.pk_count_launch), 0);
            if (countLaunches > 15) { // Show rate button if launched more than count
                addThemedDrawerButton(R.id.m_rate_app, R.string.rate_app,
                        R.attr.ic_action_good);
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle is null when usesDrawer is false, so this callback and
        // onConfigurationChanged check it first.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Hook that runs after the base drawer buttons and before outbox and settings, so buttons
     * appended here appear above those two.
     */
    protected void onDrawerReady() {
    }

    @SuppressWarnings({"deprecation", "WeakerAccess", "ObsoleteSdkInt"})
    protected Button createDrawerButton(int id, int string, int res) {
        final Button button = new Button(this, null,
                android.R.attr.borderlessButtonStyle);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        button.setId(id);
        button.setText(string);
        button.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
        button.setOnClickListener(clickListener);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        return button;
    }

    /**
     * Appends only when no view with this id is in the drawer yet. Does nothing when there is no
     * drawer.
     */
    public void addDrawerButton(final int id, final int string, final int res) {
        if (isButtonMissing(id)) {
            drawerContent.addView(createDrawerButton(id, string, res),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void insertDrawerButton(final int id, final int string,
                                   final int res) {
        if (isButtonMissing(id)) {
            // Inserts above the trailing outbox and settings buttons. For example, with children
            // back, view, frame, outbox and settings the count is 5, so pos is 3 and the new
            // button lands just before outbox.
            int pos = drawerContent.getChildCount() - 2;
            // The rate button comes after settings, so one more slot is skipped when it exists.
            if (!isButtonMissing(R.id.m_rate_app)) {
                pos -= 1;
            }

            final Button button = createDrawerButton(id, string, res);
            insertDrawerView(pos, button);
        }
    }


    @SuppressWarnings("deprecation")
    public void addThemedDrawerButton(final int id, final int string,
                                      final int attr) {
        // Resolves the theme attribute to a drawable id. If the attribute is not set the id is 0,
        // and the button gets no icon. The TypedArray is recycled right after it is read.
        final TypedArray ta = getTheme().obtainStyledAttributes(new int[]{attr});
        int res = ta.getResourceId(0, 0);
        ta.recycle();

        if (isButtonMissing(id)) {
            drawerContent.addView(createDrawerButton(id, string, res),
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void insertDrawerView(final int pos, final View view) {
        if (isButtonMissing(view.getId())) {
            // pos counts the children of drawerContent, and the view gets the shared full-width
            // params.
            drawerContent.addView(view, pos, fullWidthParams);
        }
    }

    @Override
    @SuppressWarnings({"ConstantConditions", "ConstantIfStatement"})
    public boolean onCreateOptionsMenu(final Menu menu) {
        JiraLog.debug("Create options");
        if (hasRefresh()) {
            getMenuInflater().inflate(R.menu.m_reload, menu);
            refreshMenuItem = menu.findItem(R.id.m_reload);
        }

        // Only looks the item up. m_reload_issue must already be in the menu, for example inflated
        // by a subclass before it calls super, or findItem returns null.
        if (hasReloadIssue()) {
            reloadIssueMenuItem = menu.findItem(R.id.m_reload_issue);
        }

        if (hasSearch()) {
            getMenuInflater().inflate(R.menu.search, menu);
            // The SearchView is the action view of the search item. The searchable info comes from
            // the manifest entry for this component.
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));

            final SearchManager searchManager = (SearchManager) getSystemService(
                    Context.SEARCH_SERVICE);
            final SearchableInfo searchInfo = searchManager
                    .getSearchableInfo(getComponentName());

            if (searchView != null) {
                searchView.setSearchableInfo(searchInfo);
                searchView.setIconifiedByDefault(true);
                searchView.setQueryRefinementEnabled(true);
                searchView.setQueryHint(getString(R.string.search_hint));
                searchView.setSubmitButtonEnabled(true);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Passes true, which ProgressRunnable treats as the reload-issue spinner case.
     */
    public void showProgress() {
        setProgressVisible(true);
    }

    /**
     * Posts to the UI thread, so background tasks may call it. false puts a spinner on the refresh
     * item and true on the reload-issue item. When the chosen item is null, the window's
     * indeterminate progress bar is shown instead.
     */
    public void setProgressVisible(boolean b) {
        JiraLog.debug("SHOW PROGRESS");
        if (isProgressEnabled()) {
            runOnUiThread(new ProgressRunnable(this, b));
        }
    }

    /**
     * Clears every indicator that setProgressVisible can show, plus the swipe-refresh state of the
     * "list" fragment.
     */
    public void hideProgress() {
        if (isProgressEnabled()) {
            runOnUiThread(new HideProgressRunnable(this));
        }
    }

    /**
     * Null views are ignored, so callers can pass a findViewById result directly. The hiding is
     * posted, so it happens after this method returns.
     */
    public void dismissMessage(final View v) {
        if (v != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new DismissMessageRunnable(this, v));
        }
    }

    public void showToastMessage(final TextView view, final int string) {
        showMessageView(view, string, null);
    }

    /**
     * With a view, the message is shown in it on the main looper; without one, a toast on the main
     * thread is used.
     */
    public void showMessageView(final TextView view, final int string,
                                final String details) {
        if (view != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new ShowMessageRunnable(this, view, string, details));
        } else {
            JiraLog.debug("DISPLAY TOAST MESSAGE");
            AppUtils.showToastOnMain(getApplicationContext(), string, details);
        }
    }

    @Override
    public void onTaskSucceeded() {
        dismissMessage(findViewById(R.id.msg_error_inline));
    }

    public void showErrorMessageResource(int resId) {
        showError(resId, null);
    }

    @Override
    public void showError(final int resId, final String details) {
        final SharedPreferences prefs = getSharedPreferences();
        // The persistent-errors preference, off by default, chooses between the inline msg_error
        // panel and a toast. If the layout has no msg_error, showMessageView falls back to a
        // toast.
        if (prefs.getBoolean(getString(R.string.pk_ui_persistent_errors), false)) {
            showMessageView((TextView) findViewById(R.id.msg_error), resId,
                    details);
        } else {
            AppUtils.showToastOnMain(this, resId, details);
        }
    }

    public void showHint(final Hint hint) {
        final SharedPreferences prefs = getSharedPreferences();
        final String hintKey = hint.name();
        // Shows only when hints are enabled in general and this hint was never dismissed; both
        // default to true. The enum name becomes the view's tag, so DismissMessageRunnable can
        // record the dismissal under the same key.
        if (prefs.getBoolean(getString(R.string.pk_ui_show_hints), true)
                && prefs.getBoolean("SHOW_HINT_" + hintKey, true)) {
            final TextView view = (TextView) findViewById(R.id.msg_hint);
            if (view != null) {
                view.setTag(hintKey);
                showToastMessage(view, hint.textRes);
            }
        }
    }

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session follows the visible lifetime of the activity, closed in onStop.
        provider.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        provider.stopSession(this);
    }

    @SuppressWarnings({"NullableProblems", "UnusedDeclaration"})
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle is asked first, so it gets the home icon when a drawer exists.
        // Otherwise home finishes the activity.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.m_reload:
                if (this instanceof Refreshable) {
                    ((Refreshable) this).refresh();
                    return true;
                }
                // No break here. If this activity cannot refresh intentionally
                // falls to default to let super handle it
            default:
                // Subclasses handle their own items through handleMenuItem; items it returns false
                // for go to the framework.
                final boolean result = handleMenuItem(item.getItemId());
                if (!result) {
                    return super.onOptionsItemSelected(item);
                } else {
                    return result;
                }
        }
    }

    protected boolean handleMenuItem(int id) {
        return false;
    }

    protected void addSettingsButton() {
        addDrawerButton(R.id.m_settings, R.string.m_settings,
                android.R.drawable.ic_menu_preferences);
    }

    protected void addOutboxButton() {
        addDrawerButton(R.id.m_outbox, R.string.m_outbox,
                android.R.drawable.ic_menu_upload);
    }

    protected void addBackButton() {
        // The back button is added unless the subclass or the sliding-menu-back preference turns
        // it off; the preference defaults to on.
        if (showBackButton()
                && getSharedPreferences().getBoolean(
                getString(R.string.pk_ui_sliding_menu_back_enabled),
                true)) {
            addDrawerButton(R.id.back, R.string.back, R.drawable.ic_menu_back);
        }
    }

    @SuppressWarnings({"deprecation", "ObsoleteSdkInt"})
    protected void addViewMenu() {
        // Adds an expandable View button, followed by a hidden, indented frame of issue-list
        // buttons that handleDrawerClick shows and hides. The starred entry is left out when
        // starred issues are treated as watched.
        if (hasViewMenu() && isButtonMissing(R.id.menu_view)) {
            addExpandableButton(R.id.menu_view, R.string.view,
                    android.R.drawable.ic_menu_directions);

            final LinearLayout frame = new LinearLayout(this);
            frame.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so this indent of 32 does not scale with screen density.
            parms.setMargins(32, 0, 0, 0);
            frame.setLayoutParams(parms);
            frame.setId(R.id.menu_view_frame);
            frame.setVisibility(View.GONE);

            frame.addView(createDrawerButton(R.id.m_view_watched,
                    R.string.m_watched_issues, android.R.drawable.ic_menu_view));
            final SharedPreferences prefs = getSharedPreferences();
            if (!prefs
                    .getBoolean(
                            getString(R.string.pk_jira_starred_is_watched),
                            false)) {
                frame.addView(createDrawerButton(R.id.m_view_starred,
                        R.string.starred_issues, R.drawable.ic_menu_star));
            }
            frame.addView(createDrawerButton(R.id.m_view_tracked,
                    R.string.m_issue_tracked, R.drawable.ic_menu_recent_history));
            frame.addView(createDrawerButton(R.id.m_view_changed,
                    R.string.unread_issues, R.drawable.ic_menu_goto));
            frame.addView(createDrawerButton(R.id.m_view_discussed,
                    R.string.discussed_issues,
                    R.drawable.ic_menu_start_conversation));
            drawerContent.addView(frame);
        }
    }

    public void addDefaultAppButton() {
        updateDefaultAppButton(false);
    }

    /**
     * When insert is true, the button is placed the same way insertDrawerButton places one;
     * otherwise it is appended. If the button already exists, or there is no drawer, nothing is
     * added and an error is logged.
     */
    public void updateDefaultAppButton(boolean insert) {
        if (isButtonMissing(R.id.m_app_default)) {
            if (insert) {
                int pos = drawerContent.getChildCount() - 2;
                if (!isButtonMissing(R.id.m_rate_app)) {
                    pos -= 1;
                }
                insertDrawerView(pos,
                        createDrawerButton(R.id.m_app_default,
                                        R.string.m_app_default, R.drawable.ic_menu_goto)
                );
            } else {
                addDrawerButton(R.id.m_app_default, R.string.m_app_default,
                        R.drawable.ic_menu_goto);
            }
        } else {
            JiraLog.error("Too soon populating drawer");
        }
    }

    private boolean isButtonMissing(int id) {
        // Returns false when there is no drawer, so each add and insert method guarded by it does
        // nothing in that case.
        return drawerContent != null && drawerContent.findViewById(id) == null;
    }

    protected void addExpandableButton(final int id, final int text,
                                       final int res) {
        if (isButtonMissing(id)) {
            final Button button = createDrawerButton(id, text, res);
            // Shows an expand arrow at the right edge; handleDrawerClick swaps it for a collapse
            // arrow while the frame is open.
            button.setCompoundDrawablesWithIntrinsicBounds(res, 0,
                    R.drawable.ic_action_expand, 0);
            button.setOnClickListener(clickListener);
            drawerContent.addView(button);
        }
    }

    protected boolean handleDrawerClick(View view) {
        // Returns true only for actions after which ClickHandler should close the drawer. Toggling
        // the View frame, and any unknown id, return false, so the drawer stays open. Subclasses
        // can override this to handle their own ids.
        boolean handled = false;
        switch (view.getId()) {
            case R.id.m_settings:
                startActivity(new Intent(this, Settings.class));
                handled = true;
                break;
            case R.id.m_outbox:
                startActivity(new Intent(this, Outbox.class));
                handled = true;
                break;
            case R.id.m_rate_app:
                AppUtils.markAppRated(this);
                handled = true;
                break;
            case R.id.back:
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case R.id.menu_view:
                // The frame exists whenever menu_view does, because addViewMenu adds both
                // together.
                final View frame = findViewById(R.id.menu_view_frame);
                frame.setVisibility(frame.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE);
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(
                        android.R.drawable.ic_menu_directions,
                        0,
                        frame.getVisibility() == View.VISIBLE ? R.drawable.ic_action_collapse
                                : R.drawable.ic_action_expand, 0);
                break;
        }
        return handled;
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawers();
    }

    @SuppressWarnings("deprecation")
    private void startLoadTask() {
        new DrawerLoadTask(this).execute();
    }

    public long getAccountId() {
        return accountId;
    }

    public long getProjectId() {
        return projectId;
    }

    /**
     * Called on the main thread after a hint's dismissal has been saved; tag is the hint's enum
     * name.
     */
    protected void onHintDismissed(String tag) {
    }

    public void setReloadIssueMenuItem(MenuItem reloadIssueMenuItem) {
        this.reloadIssueMenuItem = reloadIssueMenuItem;
    }

    protected boolean isProgressEnabled() {
        return true;
    }

    @Override
    public void setTitle(final CharSequence title) {
        // The toolbar's title is set separately from the activity's, so both are updated.
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
        super.setTitle(title);
    }

    @Override
    public void setTitle(final int titleId) {
        if (mToolbar != null) {
            mToolbar.setTitle(titleId);
        }
        super.setTitle(titleId);
    }

    public void setSubtitle(final CharSequence subtitle) {
        // Without a toolbar, the subtitle goes to the support action bar.
        if (mToolbar != null) {
            mToolbar.setSubtitle(subtitle);
        } else {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    public void setSubtitle(final int subtitleId) {
        if (mToolbar != null) {
            mToolbar.setSubtitle(subtitleId);
        } else {
            getSupportActionBar().setSubtitle(subtitleId);
        }
    }
}
