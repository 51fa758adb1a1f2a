/*
 * Checks DateUtils against fixed numbers. It runs the zone correction in two zones on opposite
 * sides of UTC, durations built from both time forms, and the two inputs that startEnd2Duration
 * refuses.
 */
package com.netcompss.ffwizard;

import static org.junit.Assert.assertEquals;

import com.netcompss.ffwizard.utils.DateUtils;

import org.junit.Test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The time rules that the previews and SegmentWiz's -t rest on.
 */
public class DateUtilsTest {

	@Test
	public void aPositionFormatsAsElapsedTimeInAnyZone() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// Asia/Shanghai is ahead of UTC and America/New_York is behind it, so both signs of
			// the offset are covered.
			for (String id : new String[] { "Asia/Shanghai", "America/New_York" }) {
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				Date corrected = DateUtils.getTZCorrectionDate(new Date(83500));
				assertEquals(id, "00:01:23.500", new SimpleDateFormat("HH:mm:ss.SSS").format(corrected));
			}
		} finally {
			// The default zone is process-wide, so it is restored for later tests.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void durationIsEndMinusStartInEitherForm() throws ParseException {
		assertEquals("00:00:10.000", DateUtils.startEnd2Duration("00:00:00", "00:00:10"));
		// A millisecond start is mixed with a plain end: 3661000 - 59750 = 3601250 ms.
		assertEquals("01:00:01.250", DateUtils.startEnd2Duration("00:00:59.750", "01:01:01"));
	}

	@Test(expected = ParseException.class)
	public void anEndBeforeTheStartIsRefused() throws ParseException {
		// An end before the start gives a negative duration and is refused.
		DateUtils.startEnd2Duration("00:00:05", "00:00:02");
	}

	@Test(expected = ParseException.class)
	public void aTimeThatIsNoTimeIsRefused() throws ParseException {
		DateUtils.startEnd2Duration("abc", "00:00:02");
	}
}
