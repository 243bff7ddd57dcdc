/*
 * Dispatches clicks on the settings screen's action entries by preference key: feedback mail,
 * community page, preferences export, three HTML help pages, and rating. The export entry builds a
 * dialog with an optional password field, and its OK and Cancel buttons go to
 * ExportConfirmListener and ExportCancelListener. The method returns true only when the key
 * matches one of these branches.
 */
package eu.torveren.client4jira;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.FrameLayout;

class SettingsClickListener implements Preference.OnPreferenceClickListener {

    final Settings settings;

    SettingsClickListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // This stays false when no branch matches, so the preference goes on with its default
        // click handling.
        boolean consumed = false;
        final Settings context = settings;
        if ("pk_listen_send_mail_to_developer".equals(preference.getKey())) {
            eu.torveren.client4jira.lib.AppUtils.sendFeedbackEmail(context);
            consumed = true;
        }
        else if ("pk_listen_gplus_community".equals(preference.getKey())) {
            eu.torveren.client4jira.lib.AppUtils.openCommunity(context);
            consumed = true;
        }
        else if ("pk_listen_prefs_export".equals(preference.getKey())) {
            // A new password field is created on each click, so text from an earlier export is
            // never carried over.
            final EditText passwordInput = new EditText(context);
            passwordInput.setHint(R.string.hint_password_optional);
            // Wrapping the field in a FrameLayout lets its layout params add side margins inside
            // the dialog's custom view area.
            final FrameLayout container = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // The margins are raw pixels, not density-independent units, so their visible width
            // changes with screen density.
            params.leftMargin = 80;
            params.rightMargin = 80;
            passwordInput.setLayoutParams(params);
            passwordInput.setSingleLine();
            container.addView(passwordInput);
            // The dialog is shown without keeping a reference to it; the password is read only
            // when OK is pressed.
            new AlertDialog.Builder(context).setTitle(R.string.ttl_preferences_export).setMessage(
                    R.string.msg_preferences_export).setView(container).setPositiveButton(android.R.string.ok,
                    new ExportConfirmListener(this, context, passwordInput)).setNegativeButton(android.R.string.cancel,
                    new ExportCancelListener(this)).setIcon(android.R.drawable.ic_menu_save).show();
            consumed = true;
        }
        else if ("pk_listen_whats_new".equals(preference.getKey())) {
            // Each help-page branch logs an analytics event and then opens HtmlDisplay; the
            // HelpPage value in the source extra selects which page appears.
            eu.torveren.client4jira.lib.AppUtils.getAnalyticsTracker().trackEvent(settings, "Interaction", "log", null);
            Intent intent = new Intent(context, HtmlDisplay.class);
            intent.putExtra("source", HelpPage.LOG);
            settings.startActivity(intent);
            consumed = true;
        }
        else if ("pk_listen_help".equals(preference.getKey())) {
            eu.torveren.client4jira.lib.AppUtils.getAnalyticsTracker().trackEvent(settings, "Interaction", "help", null);
            Intent intent = new Intent(context, HtmlDisplay.class);
            intent.putExtra("source", HelpPage.HELP_LOGIN);
            settings.startActivity(intent);
            consumed = true;
        }
        else if ("pk_listen_dev_messages".equals(preference.getKey())) {
            eu.torveren.client4jira.lib.AppUtils.getAnalyticsTracker().trackEvent(settings, "Interaction", "DevelopersMessages", null);
            Intent intent = new Intent(context, HtmlDisplay.class);
            intent.putExtra("source", HelpPage.MESSAGES);
            settings.startActivity(intent);
            consumed = true;
        }
        else if ("pk_listen_rate".equals(preference.getKey())) {
            // All rating work is left to AppUtils.markAppRated; this branch sends no analytics
            // event of its own.
            eu.torveren.client4jira.lib.AppUtils.markAppRated(context);
            consumed = true;
        }
        return consumed;
    }
}
