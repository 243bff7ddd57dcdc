/*
 * Static wrapper over android.util.Log that writes under the tag JIRAC, with tagged variants
 * writing under JIRAC/<tag>. Verbose and debug output is gated by constant false flags, so those
 * calls currently log nothing. Info and warn log only when Log.isLoggable allows the base tag, and
 * error always logs.
 */
package eu.torveren.client4jira.lib;

import android.util.Log;

/**
 * Class checking if debug or verbose are enabled. If so then logs debug mesages or verbose messages
 * 
 * 
 */
public class JiraLog {
	private static final String TAG = "JIRAC";
	@SuppressWarnings("all")
	private static final boolean verboseEnabled = false;
	@SuppressWarnings("all")
	private static final boolean debugEnabled = false;

	/**
	 * The caller still builds the varargs array, even though the false flag skips joining and
	 * logging.
	 */
	public static void verbose(final Object... messages) {
		if (verboseEnabled) {
			Log.v(TAG, joinObjects(messages));
		}
	}

	public static void verboseTagged(final String tag, final Object... messages) {
		if (verboseEnabled) {
			Log.v(TAG + "/" + tag, joinObjects(messages));
		}
	}

	public static void debug(final Object... messages) {
		if (debugEnabled) {
			Log.d(TAG, joinObjects(messages));
		}
	}

	public static void debugTagged(final String tag, final Object... messages) {
		if (debugEnabled) {
			Log.d(TAG + "/" + tag, joinObjects(messages));
		}
	}

	public static void info(final Object... messages) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, joinObjects(messages));
		}
	}

	public static void warn(final Object... messages) {
		if (Log.isLoggable(TAG, Log.WARN)) {
			Log.w(TAG, joinObjects(messages));
		}
	}

	/**
	 * Loggability is checked for the base tag, not for the combined JIRAC/<tag> that is written.
	 */
	public static void warnTagged(final String tag, final Object... messages) {
		if (Log.isLoggable(TAG, Log.WARN)) {
			Log.w(TAG + "/" + tag, joinObjects(messages));
		}
	}

	public static void error(final Object... messages) {
		Log.e(TAG, joinObjects(messages));
	}

	public static void errorTagged(final String tag, final Object... messages) {
		Log.e(TAG + "/" + tag, joinObjects(messages));
	}

	public static void errorWithThrowable(final String message, final Throwable throwable) {
		Log.e(TAG, message, throwable);
	}

	public static void logThrowable(final Throwable throwable) {
		Log.e(TAG, "Oh, crap!", throwable);
	}

	/**
	 * Concatenates without separators through StringBuilder.append, so ("id=", 5, null) gives
	 * "id=5null" and no arguments give an empty string.
	 */
	private synchronized final static String joinObjects(final Object[] objects) {
		StringBuilder stringBuilder = new StringBuilder();
		for (final Object object : objects) {
			stringBuilder.append(object);
		}
		return stringBuilder.toString();
	}
}
