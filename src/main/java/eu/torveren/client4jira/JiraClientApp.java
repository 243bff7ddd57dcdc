/*
 * Starts ACRA crash reporting for the app, which asks the user through a dialog before posting a
 * form report to the configured endpoint.
 */
package eu.torveren.client4jira;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        formUri = "http://reports.example/crash.php",
        mode = ReportingInteractionMode.DIALOG,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.app_name,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        reportType = HttpSender.Type.FORM,
        httpMethod = HttpSender.Method.POST,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resDialogText = R.string.crash_dialog_text,
        buildConfigClass = AppConstants.class,
        resToastText = R.string.crash_toast_text,
        resDialogEmailPrompt = R.string.crash_user_email_label
)
public class JiraClientApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // ACRA is started right after the framework's onCreate, and only then is the reporter
        // available for custom data.
        ACRA.init(this);
        // Each report carries FLAVOR set to "web".
        ACRA.getErrorReporter().putCustomData("FLAVOR", "web");
    }
}
