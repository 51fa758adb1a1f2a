/*
 * Formats millisecond positions for display and turns a start and end time into an ffmpeg
 * duration. Times are parsed and printed in UTC, so the device's time zone never shifts the
 * result.
 */
package com.netcompss.ffwizard.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Turns clip positions and typed times into the time texts that ffmpeg takes.
 */
public class DateUtils {

	/**
	 * Shifts a date made from a millisecond position by the local time zone's offset, so that a
	 * formatter in the local zone prints the position itself, e.g. 83500 ms as 00:01:23.500.
	 */
	public static Date getTZCorrectionDate(Date date) {
		return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
	}

	/**
	 * Returns the time from start to end as HH:mm:ss.SSS, as ffmpeg's -t takes it. The times are
	 * HH:mm:ss, or HH:mm:ss.SSS as the preview gives them.
	 */
	public static String startEnd2Duration(String start, String end) throws ParseException {
		// For example, 00:00:59.750 to 01:01:01 is 3661000 - 59750 = 3601250 ms, which prints as
		// 01:00:01.250.
		long duration = toMillis(end) - toMillis(start);
		if (duration <= 0) {
			throw new ParseException("end " + end + " is not after start " + start, 0);
		}
		return utcFormat("HH:mm:ss.SSS").format(new Date(duration));
	}

	private static long toMillis(String time) throws ParseException {
		// The millisecond form is tried first; a plain HH:mm:ss fails that pattern and is parsed
		// again without milliseconds.
		try {
			return utcFormat("HH:mm:ss.SSS").parse(time).getTime();
		} catch (ParseException e) {
			return utcFormat("HH:mm:ss").parse(time).getTime();
		}
	}

	private static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Not lenient, so text such as abc or a field out of range throws ParseException instead
		// of rolling over into the next unit.
		format.setLenient(false);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
