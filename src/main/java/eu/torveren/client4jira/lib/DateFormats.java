package eu.torveren.client4jira.lib;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * A class that holds globally used date formats.
 */
public class DateFormats {
	/** Date only -> 2010-02-28 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/** Date with hour and minute -> 2010-02-28 12:30 */
	public static final DateFormat DATE_MINUTE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/** Date with time including seconds -> 2010-02-28 12:30:29 */
	public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** ISO 8601 date format, example: 2011-01-19T15:17:00.089+0100 */
	public static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
}
