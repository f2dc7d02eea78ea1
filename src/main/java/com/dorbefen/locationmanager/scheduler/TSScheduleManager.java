/*
 * Keeps one scheduler that turns the configured schedule list into a single pending wake-up. That
 * wake-up is a JobScheduler job or an AlarmManager broadcast, depending on SDK level, and it
 * carries a boolean telling the receiver whether tracking should be on or off. start() loads and
 * sorts the schedules from TSConfig, sets the scheduler flag and passes the current time and
 * tracking state to scheduleAt(). scheduleAt() picks the first matching schedule and sets a
 * trigger now, at that schedule's start or end, or searches again from the next midnight. A config
 * change that TSConfig reports as dirty clears the cached list and restarts; destroy()
 * unsubscribes from those events.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Schedules start / stop triggers for tracking according to the configured schedule.
 */
public class TSScheduleManager {



    /**
     * The same id is used to schedule and to cancel, so a newly scheduled job replaces the one
     * still pending and at most one scheduler job exists.
     */
    private static int JOB_ID = 666;
    // Singleton
    private static TSScheduleManager instance;

    private Context context;

    private SimpleDateFormat dateFormat;

    /**
     * Start-sorted cache filled by loadSchedules(); when it is empty, start() and scheduleAt()
     * reload from TSConfig, and restartSchedules() clears it to force that reload.
     */
    private List<Schedule> schedules = new ArrayList<>();
    /**
     * True only while loadSchedules() fills the list; start() returns at once while it is set.
     */
    private boolean inProgress = false;

    /**
     * TSConfig's singleton is created with the application context before the constructor and the
     * event subscriber use it; the null check is repeated inside the synchronized
     * createInstance().
     */
    public static TSScheduleManager getInstance(Context context) {
        if (instance == null) {
            TSConfig.getInstance(context.getApplicationContext());
            instance = createInstance(context);
        }
        return instance;
    }

    synchronized private static TSScheduleManager createInstance(Context context) {
        if (instance == null) {
            instance = new TSScheduleManager(context);
        }
        return instance;
    }

    public TSScheduleManager(Context context) {
        // Used only by setTrigger() to log the target time.
        dateFormat = new SimpleDateFormat(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")), Locale.US);

        // Holding the application context lets this long-lived singleton outlive whatever
        // component passed its context in.
        this.context = context.getApplicationContext();

        EventBus eventBus = EventBus.getDefault();
        // Registration is what routes ConfigChangeEvent to onConfigChange(); the isRegistered
        // check avoids the error EventBus raises on a second registration.
        if (!eventBus.isRegistered(this)) { eventBus.register(this); }
    }

    /**
     * Runs on an EventBus background thread and reacts only when TSConfig reports one particular
     * key as dirty.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        TSConfig config = TSConfig.getInstance(context);
        if (config.isDirty(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")))) {
            this.restartSchedules(event.getContext());
        }
    }

    public synchronized void start() {
        // If nothing is cached it loads, and a failed load turns the scheduler off through stop().
        // If schedules are cached and the flag is already on, it only warns, so calling start()
        // twice does not reschedule.
        if (inProgress) { return; }

        TSConfig config = TSConfig.getInstance(context);
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                this.stop();
                return;
            }
        } else {
            if (config.getSchedulerEnabled()) {
                TSLog.logger.warn(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")));
                return;
            }
        }

        config.setSchedulerEnabled(true);
        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));

        for (Schedule schedule : schedules) {
            msg.append(TSLog.boxRow(schedule.toString()));
        }
        msg.append(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")));
        TSLog.logger.info(msg.toString());

        Calendar now = Calendar.getInstance(Locale.US);
        // The config's enabled flag is taken as the current tracking state, which decides whether
        // scheduleAt() aims for a start or a stop.
        Boolean isMoving = config.getEnabled();

        scheduleAt(now, isMoving);
    }

    /**
     * Clears the flag and cancels the pending job or alarm; the cached schedules stay in memory.
     */
    public void stop() {
        TSConfig config = TSConfig.getInstance(context);

        TSLog.logger.info(TSLog.off(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
        config.setSchedulerEnabled(false);

        cancelAlarm();
    }

    // Called from onConfigChange
    public synchronized void restartSchedules(Context context) {
        TSConfig config = TSConfig.getInstance(this.context);
        // Clearing first makes the next start() reload from config; when the scheduler is off
        // nothing else happens, so it stays off.
        schedules.clear();
        if (config.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
            // The old trigger is cancelled before start() sets one from the reloaded list.
            cancelAlarm();
            config.setSchedulerEnabled(false);
            start();
        }
    }

    public synchronized void scheduleAt(Calendar now, Boolean isMoving) {

        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                this.stop();
                return;
            }
        }

        // Whole days between the evaluated time and the real clock bound the next-midnight
        // recursion. For example, starting Monday at 14:00, the midnights from Tuesday through the
        // following Monday give 0 to 6 and are searched, and the next Tuesday gives 7 and stops
        // without a trigger.
        long daysInFuture = TimeUnit.MILLISECONDS.toDays(now.getTimeInMillis() - Calendar.getInstance().getTimeInMillis());
        if (daysInFuture >= 7) {
            TSLog.logger.warn(TSLog.warn(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
            return;
        }

        // Used only in the log lines.
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))+dayOfWeek+ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
        Schedule schedule = null;
        // The list is sorted by start, so the earliest schedule whose matches(now) is true wins;
        // what counts as a match is decided by Schedule.
        for (Schedule item : schedules) {
            if (item.matches(now)) {
                schedule = item;
                break;
            }
        }
        if (schedule != null) {
            // Comparisons are strict, so a time exactly equal to start or end reaches the final
            // else and only logs a warning.
            if (now.after(schedule.start) && now.before(schedule.end)) {
                // Inside the window: start at once if not tracking, otherwise set the stop for the
                // window's end.
                if (!isMoving) {
                    // We're right in the middle of a trigger period:  start tracking.
                    TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
                    setTrigger(true, now);
                } else {
                    setTrigger(false, schedule.end);
                }
            } else if (now.before(schedule.start)) {
                // Current schedule yet to start:
                if (isMoving) {
                    // Before the window: a running tracker is stopped now; otherwise the trigger
                    // is set for the window's start.
                    TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
                    setTrigger(false, now);
                } else {
                    setTrigger(true, schedule.start);
                }
            } else if (now.after(schedule.end)) {
                if (isMoving) {
                    // We've been tracking:  time to stop.
                    TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
                    setTrigger(false, now);
                } else {
                    // Today's schedule is over:  evaluate again from midnight of the next day.
                    TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
                    // Moves to the next day at hour 0, minute 0, keeping seconds and milliseconds;
                    // the seven-day check above ends the recursion.
                    now.add(Calendar.DAY_OF_YEAR, 1);
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    scheduleAt(now, isMoving);
                }
            } else {
                TSLog.logger.warn(TSLog.warn(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
            }
        } else {
            // With no matching schedule while tracking, a stop fires immediately.
            if (isMoving) {
                TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
                setTrigger(false, now);
            } else {
                // No more scheduled for today
                TSLog.logger.debug(TSLog.calendar(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))+dayOfWeek+ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
                // Same next-midnight search as the after-end case; if nothing matches all week,
                // the seven-day check ends it with no trigger set.
                now.add(Calendar.DAY_OF_YEAR, 1);
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                scheduleAt(now, isMoving);
            }
        }
    }

    public void cancelAlarm() {
        // Mirrors the SDK split in setTrigger() so the same kind of trigger is cancelled: the job
        // by JOB_ID, or the broadcast whose intent and request code 0 match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")));
            scheduler.cancel(JOB_ID);
        } else {
            Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")));
            alarmMgr.cancel(pi);
        }
    }

    /**
     * Sets a system alarm to trigger at the specified {@link Calendar}
     */

    private void setTrigger(Boolean isMoving, Calendar calendar) {
        // The day name uses the device locale, while the date string comes from the US-locale
        // formatter.
        Locale locale = Locale.getDefault();
        TSLog.logger.info(TSLog.calendar(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))+ (isMoving ? ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")) : ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))) + ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")) + dateFormat.format(calendar.getTime())+ ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")) + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The boolean rides in the job extras here, or in the broadcast intent below, and
            // tells the receiver whether to start or stop.
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")), isMoving);

            Calendar now = Calendar.getInstance(Locale.US);
            // Past or present targets give zero delay, while a target 90 minutes ahead gives
            // 5,400,000 ms. Using that value as both minimum latency and override deadline asks
            // the job to run at that moment.
            long delay = (calendar.after(now)) ? calendar.getTimeInMillis() - now.getTimeInMillis() : 0L;
            TSLog.logger.debug(TSLog.info(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))+delay));

            JobScheduler scheduler = (JobScheduler) context.getSystemService(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")));
            // Reusing JOB_ID replaces any pending job; setPersisted(false) means it is not kept
            // across a reboot.
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, ScheduleJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setOverrideDeadline(delay)
                    .setMinimumLatency(delay)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setExtras(extras)
                    .setPersisted(false)
                    .build()
            );
        } else {
            Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
            intent.putExtra(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")), isMoving);
            // FLAG_CANCEL_CURRENT discards the earlier PendingIntent so the new boolean extra is
            // the one delivered.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")));
            // Chooses the most exact alarm call the release offers, falling back to set() on the
            // oldest ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            }
        }
    }

    /**
     * Load schedules from Config
     */
    private boolean loadSchedules() {
        TSConfig config = TSConfig.getInstance(context);
        // Entries are appended, so callers reach this only with an empty list.
        ArrayList<String> scheduleConfig = config.getSchedule();

        if (!config.hasSchedule()) {
            TSLog.logger.warn(TSLog.warn(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
            return false;
        }

        // Marks the load so start() will not act on a half-filled list.
        inProgress = true;
        for (String schedule : scheduleConfig) {
            Schedule _schedule = new Schedule(schedule);
            // Recurring schedules are always kept; one-time schedules are kept only until they
            // have expired.
            if (!_schedule.isOneTime() || !_schedule.hasExpired()) {
                schedules.add(_schedule);
            }
        }
        // Sorting by start time lets scheduleAt() take the earliest match; equal starts keep
        // config order because Collections.sort is stable.
        Collections.sort(schedules, new Comparator<Schedule>() {
            @Override
            public int compare(Schedule lhs, Schedule rhs) {
                if (lhs.start.before(rhs.start)) {
                    return -1;
                }
                if (lhs.start.after(rhs.start)) {
                    return 1;
                }
                return 0;
            }
        });
        inProgress = false;

        // False when every entry was an expired one-time schedule, which callers treat like having
        // no schedule and stop.
        return !schedules.isEmpty();
    }

    /**
     * Stops the scheduler only when config asks to stop on terminate; otherwise any pending
     * trigger is left in place. Either way it unsubscribes from config events.
     */
    public void destroy() {
        TSConfig config = TSConfig.getInstance(context);
        if (config.getStopOnTerminate()) {
            this.stop();
        }
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) { eventBus.unregister(this); }
    }
}
