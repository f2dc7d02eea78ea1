/*
 * Handles a schedule alarm broadcast: reads from the intent whether tracking should run,
 * defaulting to false. Only when the scheduler is enabled does it store that flag, start or stop
 * the service, post a ScheduleEvent with the configuration as JSON, and pass the current time to
 * TSScheduleManager.
 */
package com.dorbefen.locationmanager.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Before API 22 the schedule's alarm lands here instead of {@link ScheduleJobService}: starts or
 * stops tracking on the boolean extra that {@link TSScheduleManager} sets.
 */
public class ScheduleAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Boolean enabled = intent.getBooleanExtra(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")), false);

        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        // An application context is not an Activity, so this getInstance call never counts an
        // activity as alive.
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context.getApplicationContext(), intent);

        if (!config.getSchedulerEnabled()) {
            return;
        }
        config.setEnabled(enabled);

        if (enabled) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }
        EventBus.getDefault().post(new ScheduleEvent(enabled, config.toJson()));
        // The flag passed is the one just stored by setEnabled.
        TSScheduleManager.getInstance(context).scheduleAt(Calendar.getInstance(Locale.US), config.getEnabled());
    }
}
