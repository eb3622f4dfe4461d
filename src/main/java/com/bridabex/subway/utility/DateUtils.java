/*
 * Parses and formats date strings in a few ISO-8601-like layouts and does small Calendar
 * arithmetic. Parsing reuses two lazily created static SimpleDateFormat instances whose pattern is
 * reset on every call, while formatting builds a fresh instance each time.
 */
package com.bridabex.subway.utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {

	private static SimpleDateFormat isoFormat = null;
	private static SimpleDateFormat shortFormat = null;

	public static Date parseIso8601DateTime(String dateTimeStr) {
		Date v = null;

		if (dateTimeStr == null || dateTimeStr.equals(""))
			return null;

		if (isoFormat == null) {
			isoFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(
					DateFormat.LONG, DateFormat.LONG, Locale.US);
		}

		SimpleDateFormat sdf = isoFormat;
		// The shared instance keeps whatever the previous call left, including a local time zone
		// from the fallback branch, so the calendar and the GMT zone are set again before each
		// first attempt.
		sdf.setCalendar(new GregorianCalendar());
		TimeZone tz = TimeZone.getTimeZone("GMT");
		sdf.setTimeZone(tz);

		String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
		sdf.applyPattern(pattern);

		try {
			v = sdf.parse(dateTimeStr);
		} catch (Exception ex) {
			// Ignored; the fallback patterns below are tried next.
		}

		// If the offset pattern fails, text ending in Z is retried with Z as a literal and read as
		// GMT. Any other text is retried as local time in the T form, such as 2015-03-04T10:20:30,
		// then in the space form, such as 2015-03-04 10:20:30. Null is returned if every attempt
		// fails.
		if (v == null) {

			if (dateTimeStr.endsWith("Z")) {
				pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
				sdf.applyPattern(pattern);
				try {
					v = sdf.parse(dateTimeStr);
				} catch (Exception e) {
					Logger.logError("Error calling DateHelper.parseISO8601DateTime Method params: " + Arrays.asList(dateTimeStr).toString(), e);
				}
			} else {
				pattern = "yyyy-MM-dd'T'HH:mm:ss";
				TimeZone tzl = TimeZone.getDefault();
				sdf.setTimeZone(tzl);
				sdf.applyPattern(pattern);

				try {
					v = sdf.parse(dateTimeStr);
				} catch (Exception e) {
					Logger.logError("Error calling DateHelper.parseISO8601DateTime Method params: " + Arrays.asList(dateTimeStr).toString(), e);
				}

				if (v == null) {
					pattern = "yyyy-MM-dd HH:mm:ss";
					TimeZone tzl2 = TimeZone.getDefault();
					sdf.setTimeZone(tzl2);
					sdf.applyPattern(pattern);
					
					try {
						v = sdf.parse(dateTimeStr);
					} catch (Exception e) {
						Logger.logError("Error calling DateHelper.parseISO8601DateTime Method params: " + Arrays.asList(dateTimeStr).toString(), e);
					}
				}

			}

		}
		return v;
	}


	public static Date parseShortDate(String longStr) {
		Date v = null;
		if (longStr==null || longStr.equals(""))
			return null;
		
		if (shortFormat==null)
			shortFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

		SimpleDateFormat sdf = shortFormat;
		
		String pattern = "yyyy-MM-dd";
		// Reads only the date, so 2015-03-04 becomes midnight of that day in the instance's time
		// zone.
		sdf.applyPattern(pattern);
		
		try {
			v = sdf.parse(longStr);
		} catch (Exception e) {
			Logger.logError("Error calling DateHelper.parseShortDate Method params: " + Arrays.asList(longStr).toString(), e);
		}

		return v;
	}
	
	
	public static String formatIso8601(Date val) {
		if (val==null)
			return "";
		String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
		// Uses the default time zone, so the output carries a numeric offset such as +0100 and has
		// the same pattern parseIso8601DateTime tries first.
		SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateTimeInstance();
		sdf.applyPattern(pattern);
		return sdf.format(val);
	}

	public static Date truncateToDay(Date date, Calendar cal) {
		// Mutates the caller's calendar, leaving it at midnight of that day in the calendar's own
		// time zone.
		cal.setTime( date );
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	public static Date nowPlusSeconds(int seconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());

		cal.add(Calendar.SECOND, seconds);
		Date date = cal.getTime();

		return date;
	}
}
