/*
 * Gives the Android account framework the binder of an AuthenticatorImpl built when the service is
 * created.
 */
package eu.torveren.client4jira.provider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binder service for Android Authenticator framework.
 */
public class JiraAuthenticatorService extends Service {
    private AuthenticatorImpl authenticator;

    public JiraAuthenticatorService() {
    }

    @Override
    public void onCreate() {
        // onCreate runs before onBind, so onBind never sees a null authenticator.
        authenticator = new AuthenticatorImpl(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
