package eu.torveren.client4jira;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host's runner for the start and the job tests. Takes all of org.apache.http from httpclient:
 * android-all holds a few legacy classes of it (SSLSocketFactory among them) that do not fit
 * httpclient 4.5's DefaultHttpClient, so https through DefaultHttpClient (the version check, the
 * message download) fails without this.
 */
public class HttpsRunner extends RobolectricTestRunner {
    public HttpsRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Called per test method; classes that are not acquired come from the test classpath instead
     * of Robolectric's instrumented android-all.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Naming the class as well makes this configuration differ from the default one, so
        // Robolectric does not reuse the default sandbox for it.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
    }
}
