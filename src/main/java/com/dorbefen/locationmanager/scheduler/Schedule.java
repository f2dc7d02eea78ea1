package com.dorbefen.locationmanager.scheduler;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One entry of the configured schedule: days of the week as a list or range (1 = Sunday to
 * 7 = Saturday), e.g. "1,3-5 09:00-17:00", or a one-time date, e.g. "2026-12-24 09:00-17:00",
 * then the time span in which tracking runs.
 */
public class Schedule {
    private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");

    // The time span on the day that last matched (on the date itself for a one-time schedule).
    public Calendar start;
    public Calendar end;

    private final String source;
    private final boolean oneTime;
    private final Set<Integer> daysOfWeek = new HashSet<>();
    private final int[] startTime;
    private final int[] endTime;

    public Schedule(String schedule) {
        source = schedule.trim();
        String[] parts = source.split("\\s+");
        String[] span = parts[1].split("-");
        startTime = parseTime(span[0]);
        endTime = parseTime(span[1]);

        Calendar day = Calendar.getInstance(Locale.US);
        Matcher date = DATE.matcher(parts[0]);
        oneTime = date.matches();
        if (oneTime) {
            day.set(Integer.parseInt(date.group(1)), Integer.parseInt(date.group(2)) - 1, Integer.parseInt(date.group(3)));
        } else {
            for (String item : parts[0].split(",")) {
                String[] range = item.split("-");
                for (int d = Integer.parseInt(range[0]); d <= Integer.parseInt(range[range.length - 1]); d++) {
                    daysOfWeek.add(d);
                }
            }
        }
        setDay(day);
    }

    /**
     * Whether the schedule runs on the given day; a day-of-week schedule then spans that day.
     */
    public boolean matches(Calendar day) {
        if (oneTime) {
            return day.get(Calendar.YEAR) == start.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == start.get(Calendar.DAY_OF_YEAR);
        }
        if (!daysOfWeek.contains(day.get(Calendar.DAY_OF_WEEK))) {
            return false;
        }
        setDay(day);
        return true;
    }

    public boolean isOneTime() {
        return oneTime;
    }

    public boolean hasExpired() {
        return oneTime && end.before(Calendar.getInstance(Locale.US));
    }

    @Override
    public String toString() {
        return source;
    }

    private void setDay(Calendar day) {
        start = atTime(day, startTime);
        end = atTime(day, endTime);
    }

    private static Calendar atTime(Calendar day, int[] time) {
        Calendar calendar = (Calendar) day.clone();
        calendar.set(Calendar.HOUR_OF_DAY, time[0]);
        calendar.set(Calendar.MINUTE, time[1]);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static int[] parseTime(String time) {
        String[] hourMinute = time.split(":");
        return new int[]{Integer.parseInt(hourMinute[0]), Integer.parseInt(hourMinute[1])};
    }
}
