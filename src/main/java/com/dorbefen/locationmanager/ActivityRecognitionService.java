/*
 * Receives activity-recognition updates from Google Play services, keeps the latest accepted
 * result in shared static state and posts it on the default EventBus. startUpdates registers a
 * PendingIntent aimed at this service with the interval from TSConfig. stopUpdates removes updates
 * using a PendingIntent built by the same helper, so both calls must build matching intents. Each
 * delivered intent is handled on the IntentService worker thread, and getLastResult and
 * getLastActivity read what that handler stored.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService {
    /**
     * Start and stop share this request code, so the PendingIntent passed to removeActivityUpdates
     * matches the one that was registered.
     */
    private static final int requestCode = 0;
    /**
     * Stays null until the first accepted result; only onHandleIntent assigns it.
     */
    private static ActivityRecognitionResult lastResult;

    public static final String actionLabel1 = StringDecryptorService.decrypt(StringCipher.decrypt(""));
    public static final String actionLabel2 = StringDecryptorService.decrypt(StringCipher.decrypt(""));
    public static final String actionLabel3 = StringDecryptorService.decrypt(StringCipher.decrypt(""));
    public static final String actionLabel4 = StringDecryptorService.decrypt(StringCipher.decrypt(""));
    public static final String actionLabel5 = StringDecryptorService.decrypt(StringCipher.decrypt(""));
    public static final String actionLabel6 = StringDecryptorService.decrypt(StringCipher.decrypt(""));
    public static final String actionLabel7 = StringDecryptorService.decrypt(StringCipher.decrypt(""));
    public static final String actionLabel8 = StringDecryptorService.decrypt(StringCipher.decrypt(""));


    public static ActivityRecognitionResult getLastResult() {
        return lastResult;
    }
    /**
     * Returns null until an accepted result has arrived.
     */
    public static DetectedActivity getLastActivity() {
        return (lastResult != null) ? lastResult.getMostProbableActivity() : null;
    }

    private static final String logTag = StringDecryptorService.decrypt(StringCipher.decrypt(""));
    /**
     * Start ActivityRecognition updates, using the configured activityRecognitionInterval.
     */
    public static void startUpdates(Context context) {
        PendingIntent operation = createPendingIntent(context);
        // Play services takes this value as the detection interval in milliseconds.
        long interval = TSConfig.getInstance(context).getActivityRecognitionInterval();
        TSLog.logger.info(TSLog.on(StringDecryptorService.decrypt(StringCipher.decrypt(""))+interval));
        ActivityRecognition.getClient(context).requestActivityUpdates(interval, operation);
    }

    /**
     * Stop Activity Recognition Updates
     */
    public static void stopUpdates(Context context) {
        TSLog.logger.info(TSLog.off(StringDecryptorService.decrypt(StringCipher.decrypt(""))));
        // Removal works only because createPendingIntent rebuilds an equivalent PendingIntent
        // (same request code and component) to the one given to requestActivityUpdates.
        ActivityRecognition.getClient(context).removeActivityUpdates(createPendingIntent(context));
    }

    /**
     * With FLAG_UPDATE_CURRENT, a matching existing PendingIntent is reused and its extras
     * replaced rather than a second one being created.
     */
    private static PendingIntent createPendingIntent(Context context) {
        return PendingIntent.getService(
                context,
                requestCode,
                new Intent(context, ActivityRecognitionService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * IntentService needs a name for its worker thread, and the system instantiates the service
     * through this no-argument constructor.
     */
    public ActivityRecognitionService() {
        super(StringDecryptorService.decrypt(StringCipher.decrypt("")));
    }

    /**
     * EventBus posts a NoSubscriberEvent when an event finds no subscriber; this handler logs a
     * warning and stops the service.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(StringDecryptorService.decrypt(StringCipher.decrypt(""))));
        stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without recognition data are ignored, leaving lastResult unchanged.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // Only publish results whose most probable activity is one of these types
            switch (result.getMostProbableActivity().getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.RUNNING:
                case DetectedActivity.STILL:
                case DetectedActivity.WALKING: {
                    // For example, a STILL result replaces lastResult and is posted, while a later
                    // TILTING or UNKNOWN result is dropped and STILL remains the last activity.
                    lastResult = result;
                    EventBus.getDefault().post(result);
                    break;
                }
            }
        }
    }

    /**
     * Maps each listed DetectedActivity type to a label; any value not listed falls through to the
     * default branch.
     */
    private String getActivityName(int activityType) {
        switch (activityType) {
            case (DetectedActivity.IN_VEHICLE):
                return StringDecryptorService.decrypt(StringCipher.decrypt(""));
            case (DetectedActivity.ON_BICYCLE):
                return StringDecryptorService.decrypt(StringCipher.decrypt(""));
            case (DetectedActivity.WALKING):
                return StringDecryptorService.decrypt(StringCipher.decrypt(""));
            case (DetectedActivity.ON_FOOT):
                return StringDecryptorService.decrypt(StringCipher.decrypt(""));
            case (DetectedActivity.RUNNING):
                return StringDecryptorService.decrypt(StringCipher.decrypt(""));
            case (DetectedActivity.STILL):
                return StringDecryptorService.decrypt(StringCipher.decrypt(""));
            case (DetectedActivity.TILTING):
                return StringDecryptorService.decrypt(StringCipher.decrypt(""));
            case (DetectedActivity.UNKNOWN) :
                return StringDecryptorService.decrypt(StringCipher.decrypt(""));
            default:
                return StringDecryptorService.decrypt(StringCipher.decrypt(""));
        }
    }
}
