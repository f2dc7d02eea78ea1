/*
 * Runs ScheduleJobService.onStartJob with hand-built JobParameters whose extras ask for tracking
 * to start. With the scheduler enabled, the job enables the config, starts
 * BackgroundGeolocationService and posts a ScheduleEvent before failing with a
 * NullPointerException. With the scheduler disabled, the job only stops itself and changes
 * nothing.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.FreshLibrary;
import com.dorbefen.locationmanager.adapter.TSConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobServiceTest extends FreshLibrary {
    /**
     * The job's only input is one boolean extra; the other constructor arguments are null, zero or
     * false.
     */
    private static JobParameters jobStarting(boolean enabled) {
        PersistableBundle extras = new PersistableBundle();
        // The extra's name is hidden, "" at run time.
        extras.putBoolean("", enabled);
        return new JobParameters(null, null, 0, extras, null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void scheduledStartEnablesAndStartsTheService() {
        TSConfig config = TSConfig.getInstance(app);
        // Without this flag the job stops at once, as the second test shows.
        config.setSchedulerEnabled(true);
        ScheduleJobService service = Robolectric.buildService(ScheduleJobService.class).create().get();

        // The job then schedules the next trigger through the JobScheduler, a system service under
        // a hidden name: getSystemService("") returns null and the run stops there.
        assertThrows(NullPointerException.class, () -> service.onStartJob(jobStarting(true)));

        // The work before the failure has already been done: the config is enabled, a service
        // start is requested, and one ScheduleEvent with enabled true is posted.
        assertTrue(config.getEnabled());
        assertEquals(BackgroundGeolocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, posted(ScheduleEvent.class).size());
        assertTrue(posted(ScheduleEvent.class).get(0).enabled);
    }

    @Test
    public void jobWithSchedulerDisabledOnlyStops() {
        ScheduleJobService service = Robolectric.buildService(ScheduleJobService.class).create().get();

        // onStartJob returns true even though it does no scheduling work on this path.
        assertTrue(service.onStartJob(jobStarting(true)));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(TSConfig.getInstance(app).getEnabled());
        // No service start was requested and no event was posted.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(posted(ScheduleEvent.class).isEmpty());
    }
}
