/*
 * Runs as a scheduled Android job that switches location tracking on or off: it reads a boolean
 * extra from the job parameters, saves it as the enabled flag in the shared config, starts or
 * stops tracking to match, posts a ScheduleEvent on the default EventBus and has TSScheduleManager
 * schedule from the current time. If the config's scheduler is off, it logs a warning and ends the
 * job before touching the flag.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
public class ScheduleJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // The extra's key comes from decrypt; getBoolean returns false when that key is absent.
        Boolean enabled = jobParameters.getExtras()
                .getBoolean(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare("")));
        TSLog.logger.debug("");

        TSConfig config = TSConfig.getInstance(getApplicationContext());
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getApplicationContext(), new Intent());

        if (!config.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))));
            stopSelf();
            jobFinished(jobParameters, false);
            return true;
        }

        TSLog.logger.info(TSLog.header(ScheduleJobService$ScheduleJobService.decrypt(EncodedStrings.compare(""))
                + enabled));
        config.setEnabled(enabled);

        if (enabled) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }

        ScheduleEvent event = new ScheduleEvent(enabled, config.toJson());
        EventBus.getDefault().post(event);
        TSScheduleManager.getInstance(this).scheduleAt(Calendar.getInstance(Locale.US), config.getEnabled());

        // Signal that the job is complete without asking for a reschedule.
        jobFinished(jobParameters, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        TSLog.logger.debug("");
        // Returning true asks the system to reschedule the job once stopped.
        return true;
    }
}
