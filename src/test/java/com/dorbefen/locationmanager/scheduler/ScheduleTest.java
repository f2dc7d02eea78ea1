/*
 * Checks how Schedule parses a days-of-week or date part followed by a time range. Days are
 * numbered 1 to 7 from Sunday, so 1-7 covers the whole week and 2 is Monday. matches tests a day
 * against the days and places start and end on it. A yyyy-mm-dd date makes a one-time schedule
 * that expires once the date is past.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class ScheduleTest {
    private static Calendar day(int year, int month, int dayOfMonth) {
        Calendar day = Calendar.getInstance(Locale.US);
        // 12:30 falls inside the 09:00 to 17:30 range, so the day lies between start and end.
        day.set(year, month, dayOfMonth, 12, 30, 0);
        return day;
    }

    @Test
    public void daysOfWeekRangeMatchesEachDayAndSpansIt() {
        Schedule schedule = new Schedule("1-7 09:00-17:30");
        Calendar monday = day(2026, Calendar.DECEMBER, 14);

        assertTrue(schedule.matches(monday));
        // After matches, start and end sit on the matched day at the range's times.
        assertEquals(14, schedule.start.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, schedule.start.get(Calendar.HOUR_OF_DAY));
        assertEquals(17, schedule.end.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, schedule.end.get(Calendar.MINUTE));
        assertTrue(monday.after(schedule.start) && monday.before(schedule.end));
        // 19 December 2026 is a Saturday, day 7, still within 1-7.
        assertTrue(schedule.matches(day(2026, Calendar.DECEMBER, 19)));
        assertFalse(schedule.isOneTime());
        assertFalse(schedule.hasExpired());
    }

    @Test
    public void daysOfWeekListMatchesOnlyItsDays() {
        // 2 is Monday, and 4-5 are Wednesday and Thursday: Monday the 14th and Thursday the 17th
        // match, while Sunday the 13th and Tuesday the 15th do not.
        Schedule schedule = new Schedule("2,4-5 09:00-17:00");
        assertTrue(schedule.matches(day(2026, Calendar.DECEMBER, 14)));
        assertFalse(schedule.matches(day(2026, Calendar.DECEMBER, 13)));
        assertFalse(schedule.matches(day(2026, Calendar.DECEMBER, 15)));
        assertTrue(schedule.matches(day(2026, Calendar.DECEMBER, 17)));
    }

    @Test
    public void oneTimeDateMatchesThatDateAndExpiresAfterIt() {
        Schedule past = new Schedule("2020-01-15 09:00-17:00");
        assertTrue(past.isOneTime());
        assertTrue(past.hasExpired());
        assertTrue(past.matches(day(2020, Calendar.JANUARY, 15)));
        assertFalse(past.matches(day(2020, Calendar.JANUARY, 16)));
        // Here toString gives back the text the schedule was made from.
        assertEquals("2020-01-15 09:00-17:00", past.toString());

        // A date still ahead has not expired.
        assertFalse(new Schedule("2099-01-15 09:00-17:00").hasExpired());
    }
}
