/*
 * Converts dates to and from one fixed text format and checks whether a stored timestamp has
 * lapsed.
 */
package jp.co.sollevel.miraitb.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	private static final String DATE_FORMAT = "yyyy/MM/dd'T'HH:mm:ss:SSSZ";

	public static Date dateFromString(String date) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		return sdf.parse(date);
	}

	/**
	 * Returns date1 minus date2 in milliseconds, not hours.
	 */
	public static long differenceHour(Date date1, Date date2) {
		return (date1.getTime() - date2.getTime());
	}

	/**
	 * True when the parsed time is now or later, or more than 86,400,000 ms (24 hours) before now.
	 * Unparseable text gives false.
	 */
	public static boolean expiration(String strDate) {
		boolean ret = false;
		try {
			Date date = dateFromString(strDate);
			Date now = new Date();
			long dif = differenceHour(now, date);

			if (0 >= dif || dif > 24 * 60 * 60 * 1000)
				ret = true;
		} catch (ParseException e) {
			ret = false;
		}

		return ret;
	}

	public static String stringFromDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		return sdf.format(date);
	}
}
