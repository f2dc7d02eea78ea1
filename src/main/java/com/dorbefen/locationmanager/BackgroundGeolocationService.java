/*
 * Runs the location-tracking engine as an Android service and keeps a moving/stationary state for
 * it. Each start command first checks a license, then registers on the EventBus, may promote
 * itself to the foreground, starts geofencing and activity recognition, and applies an initial
 * motion state from config. Activity-recognition and location results then drive the state. A
 * still activity while moving arms a stop-timeout alarm, a position beyond the stationary radius
 * cancels that alarm, and its expiry switches to stationary. Motion changes stop location updates,
 * turn the heartbeat alarm on or off and request a current position, whose callback completes the
 * change. The state lives in instance fields shared by EventBus threads, and onDestroy releases
 * receivers, alarms and managers.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopDetectionEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.TSMotionChangeRequest;
import com.dorbefen.locationmanager.location.TSProviderChangeRequest;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.LogCodes;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.Sensors;
import com.dorbefen.locationmanager.util.PermissionUtil;
import com.dorbefen.locationmanager.util.SensorUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundGeolocationService extends Service {


    /**
     * Id under which the foreground notification is posted by startForeground and re-posted by
     * onConfigChange; both must use this same value so an update replaces the shown notification
     * instead of adding a second one.
     */
    public static final int SERVICE_NOTIFICATION_ID         = 9942585;

    public static final String EXTRA_KEY                    = StringDecryptorService.onBind(StringCipher.onReceive(""));
    public static final String EXTRA_KEY_ALT                = StringDecryptorService.onBind(StringCipher.onReceive(""));

    private static final String START_LOG_MESSAGE           = StringDecryptorService.onBind(StringCipher.onReceive(""));
    private static final String STOP_LOG_MESSAGE            = StringDecryptorService.onBind(StringCipher.onReceive(""));
    private static final String NOTIFICATION_CHANNEL_SUFFIX = StringDecryptorService.onBind(StringCipher.onReceive(""));
    private static final String LOCATION_ACTION             = StringDecryptorService.onBind(StringCipher.onReceive(""));

    /**
     * Static handle set in onStartCommand and cleared first thing in releaseResources, so
     * isRunning reports true only between a start and the teardown in onDestroy.
     */
    private static BackgroundGeolocationService instance = null;
    /**
     * Set by verifyLicense once the digest algorithm has been obtained, before the hash is
     * computed or compared.
     */
    private boolean settingsValidated = false;

    private Integer pendingInterval = null;

    /**
     * Latest activity result, stored only after the settings check passes; MotionChangeCallback
     * re-runs it after a moving-state position arrives.
     */
    private ActivityRecognitionResult lastActivityResult;

    // The motion state of the service; null until it has been determined.
    private Boolean movingState = null;
    /**
     * True between startForegroundMode and stopForegroundMode; onConfigChange compares it with the
     * configured value to decide whether a toggle is needed.
     */
    private Boolean foregroundActive = false;
    /**
     * Set true only in onStopTimeout when config asks to stop on stationary; once set,
     * MotionChangeCallback disables tracking and stops the service after the next stationary
     * position.
     */
    private Boolean stopOnStationary = false;
    /**
     * True while a motion-change position request is outstanding and cleared by both
     * MotionChangeCallback branches; onLocationProviderChange re-applies the state while it is
     * still set.
     */
    private Boolean motionChangePending = false;
    /**
     * Alarm target of the running stop-timeout; kept so cancelStopTimeout and onStopTimeout can
     * cancel exactly this alarm.
     */
    private PendingIntent stopTimeoutIntent = null;
    /**
     * Start time of the stop-timeout in wall-clock milliseconds; 0 means no timer runs, and
     * onActivityRecognitionResult uses that to decide between arming, watching and cancelling.
     */
    private long stopTimeoutStartMillis = 0;
    /**
     * Reference position for stop detection, captured when the stop-timeout is armed; it is
     * non-null only while that timer runs, which is how onLocationResult knows to measure
     * distance.
     */
    private Location stationaryLocation = null;
    /**
     * Deadline derived from stopAfterElapsedMinutes; null means no deadline, and
     * isStopTimeoutExpired compares the current time against it.
     */
    private java.sql.Date stopTimeDate;
    /**
     * Outstanding provider-change position request, cancelled before a new one replaces it.
     */
    private TSProviderChangeRequest providerChangeRequest;
    /**
     * Outstanding motion-change position request, cancelled in applyMotionState before a new one
     * replaces it.
     */
    private TSMotionChangeRequest motionChangeRequest;
    /**
     * Position delivered for the last stationary motion change; set back to null when a
     * moving-state position arrives.
     */
    private Location lastLocation = null;
    /**
     * Start intent from the latest onStartCommand, reused by getBackgroundGeolocation to obtain
     * the adapter.
     */
    private Intent currentIntent;
    /**
     * If set, its queued callbacks and messages are removed in onDestroy.
     */
    private Handler handler = null;

    /**
     * Receivers created on each start; the previous pair is unregistered before new ones are
     * registered, and releaseResources unregisters the current pair.
     */
    private BroadcastReceiver powerSaveReceiver;
    private BroadcastReceiver connectivityReceiver;

    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The adapter singleton is obtained with this start intent before config is read.
        Context context = getApplicationContext();
        BackgroundGeolocation.getInstance(context, intent);
        TSConfig config = TSConfig.getInstance(context);

        // Marked running before the license check; a failed check calls stopSelf, and the
        // resulting onDestroy clears the handle again through releaseResources.
        instance = this;

        // The substituted intent carries one boolean extra set to true, so later code that reads
        // currentIntent never sees null.
        if (intent == null) {
            // A null intent means the system restarted the service: substitute a flagged empty intent.
            intent = new Intent();
            intent.putExtra(StringDecryptorService.onBind(StringCipher.onReceive("")), true);
        }
        currentIntent = intent;

        // When the application carries the flag tested by hasApplicationFlag, the license key is
        // not checked at all.
        boolean verifiedLicense = hasApplicationFlag(context);
        // If the application flag is not set, verify the license key.
        if (!verifiedLicense) {
            verifiedLicense = verifyLicense(context);
        }
        // Evaluate licence.
        if (!verifiedLicense) {
            // A failed check sets the log level to 0, tells listeners through StartedEvent(false),
            // stops the service and returns START_NOT_STICKY so the system does not restart it.
            TSLog.setLogLevel(0);
            EventBus.getDefault().post(new StartedEvent(false));
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // License is verified, resume.
        TSLog.logger.info(TSLog.header(StringDecryptorService.onBind(StringCipher.onReceive(""))));

        // EventBus
        EventBus bus = EventBus.getDefault();
        // Synchronizing on the shared bus makes check-and-register one step, so repeated start
        // commands never register this service twice, which EventBus rejects with an exception.
        synchronized (bus) {
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
        }
        // Promote to foreground-service
        if (config.getForegroundService()) {
            startForegroundMode();
        }
        // Marks tracking enabled; applyMotionState refuses to act unless this flag is set, so it
        // has to come before the setMotionState call below.
        config.setEnabled(true);

        // Reset moving/stationary state:  we don't know our current state.
        movingState = null;
        // Geofencing is started on every start command, after the motion state has been reset to
        // unknown.
        TSGeofenceManager.getInstance(this).start();

        // Kick-off ActivityRecognition.
        startActivityRecognition();

        // Set initial moving state
        setMotionState(config.getIsMoving());

        // stopAfterElapsedMinutes config
        int stopAfter = config.getStopAfterElapsedMinutes();
        // The value is in minutes: 30 gives a deadline 30 × 60 × 1000 = 1,800,000 ms from now; 0
        // or less leaves any earlier deadline as it was.
        if (stopAfter > 0) {
            stopTimeDate = new java.sql.Date(System.currentTimeMillis() + (stopAfter * 60 * 1000));
        }

        // StartedEvent(true) is posted only after registration, foreground mode and the initial
        // motion state have been set up.
        EventBus.getDefault().post(new StartedEvent(true));

        // Setup power-save and connectivity change receivers, in place of those of an earlier start.
        if (powerSaveReceiver != null) { unregisterReceiver(powerSaveReceiver); }
        if (connectivityReceiver != null) { unregisterReceiver(connectivityReceiver); }
        // The power-save receiver is registered only from API 21, where onPowerSaveChanged can
        // call PowerManager.isPowerSaveMode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            powerSaveReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPowerSaveChanged(intent);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(StringDecryptorService.onBind(StringCipher.onReceive("")));

            registerReceiver(powerSaveReceiver, filter);
        }
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(StringDecryptorService.onBind(StringCipher.onReceive("")));
        registerReceiver(connectivityReceiver, filter);

        // START_STICKY lets the system restart the service after it is killed, arriving with the
        // null intent handled above; with stopOnTerminate set it is not restarted.
        return (config.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }
    /**
     * Starts activity-recognition updates with the application context; called on every start
     * command and from onMotionStarted.
     */
    private void startActivityRecognition() {
        Context context = getApplicationContext();
        ActivityRecognitionService.startUpdates(context);
    }
    /**
     * Counterpart of startActivityRecognition, called from releaseResources during onDestroy.
     */
    private void stopActivityRecognition() {
        Context context = getApplicationContext();
        ActivityRecognitionService.stopUpdates(context);
    }

    /**
     * The flag is recorded before promotion so onConfigChange sees the current mode; the
     * notification itself comes from buildNotification.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundMode() {
        TSLog.logger.info(TSLog.ok(StringDecryptorService.onBind(StringCipher.onReceive(""))));
        foregroundActive = true;
        startForeground(SERVICE_NOTIFICATION_ID, buildNotification());
    }

    /**
     * stopForeground(true) also removes the notification shown by startForegroundMode.
     */
    private void stopForegroundMode() {
        TSLog.logger.info(TSLog.off(StringDecryptorService.onBind(StringCipher.onReceive(""))));
        foregroundActive = false;
        stopForeground(true);
    }

    /**
     * Assembles the persistent notification from config: a title falling back to the app label,
     * text, small and large icons, an optional color, and a tap action that opens the app's launch
     * activity.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification() {
        Context context = getApplicationContext();
        TSConfig config = TSConfig.getInstance(context);
        PackageManager pm = getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras on each rebuild,
        // so repeated rebuilds from onConfigChange do not pile up intents.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        /**
         * Build NotificationBuilder
         */
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If Android O, put this Service in a new Notification Channel.
            try {
                // The channel id is the package name followed by a constant suffix, so every
                // rebuild targets the same channel.
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getPackageName() + StringDecryptorService.onBind(StringCipher.onReceive("")));
            } catch (NoSuchMethodError e) {
                // Fall back when the channel-aware constructor is unavailable.
                notificationBuilder = new NotificationCompat.Builder(this);
            }
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        notificationBuilder.setPriority(config.getNotificationPriority());
        // setOnlyAlertOnce keeps the repeated nm.notify calls from onConfigChange from alerting
        // the user again for the same id.
        notificationBuilder.setOnlyAlertOnce(true);
        // Disable sound on the persistent foreground-service notification.
        notificationBuilder.setSound(null);

        String notificationTitle    = config.getNotificationTitle();
        String notificationColor    = config.getNotificationColor();

        // An empty configured title falls back to the application's label resource.
        if (notificationTitle.isEmpty()) { notificationTitle = context.getString(appInfo.labelRes); }

        notificationBuilder.setContentTitle(notificationTitle);
        notificationBuilder.setContentText(config.getNotificationText());
        notificationBuilder.setSmallIcon(getSmallIconResId());

        String largeIcon = config.getNotificationLargeIcon();
        if (!largeIcon.isEmpty()) {
            // The large icon is resolved by resource name through getIdentifier; a null bitmap is
            // logged as a warning instead of being set.
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(largeIcon, null, context.getPackageName()));
            if (largeIconBitmap != null) {
                notificationBuilder.setLargeIcon(largeIconBitmap);
            } else {
                TSLog.logger.warn(StringDecryptorService.onBind(StringCipher.onReceive("")) + largeIcon);
            }
        }

        // Support Android 5+ colored notification-icon.
        if (!notificationColor.isEmpty() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            // Color.parseColor expects a form such as #RRGGBB and throws IllegalArgumentException
            // for text it cannot parse.
            notificationBuilder.setColor(Color.parseColor(notificationColor));
        }
        notificationBuilder.setContentIntent(contentIntent);

        Notification notification;
        // Notification.Builder.build() exists from API 16; older releases use getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.build();
        } else {
            notification = notificationBuilder.getNotification();
        }
        // These flags make the notification ongoing and non-dismissable for as long as the service
        // stays in the foreground.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
        return notification;
    }

    /**
     * A missing or unknown small-icon name leaves the id at 0, and the application icon is
     * returned instead, so the notification always gets a resolvable small icon.
     */
    private int getSmallIconResId() {
        Context context = getApplicationContext();
        String smallIcon = TSConfig.getInstance(context).getNotificationSmallIcon();
        int smallIconResId = 0;
        if (!smallIcon.isEmpty()) {
            smallIconResId = context.getResources().getIdentifier(smallIcon, null, context.getPackageName());
        }
        // Fall back to the application icon.
        return (smallIconResId > 0) ? smallIconResId : context.getApplicationInfo().icon;
    }

    /**
     * Schedules the stop-timeout alarm, remembering the last good location as the stationary location.
     */
    private void scheduleStopTimeout() {
        TSLog.logger.info(TSLog.notice(StringDecryptorService.onBind(StringCipher.onReceive(""))));

        // Any earlier alarm is cancelled first; cancelStopTimeout also clears stationaryLocation,
        // so it has to run before the new stationary location is captured below.
        cancelStopTimeout();
        // Broadcast start of stop-timeout.
        EventBus.getDefault().post(new StopDetectionEvent());

        // Without a last good location, stationaryLocation stays null and onLocationResult will
        // not measure distance during this timer.
        Location lastLocation = TSLocationManager.getInstance(this).getLastGoodLocation();
        if (lastLocation != null) {
            stationaryLocation = lastLocation;
        }

        LogCodes.emit(34, TSConfig.getInstance(this).getDebug());

        // The start time doubles as the timer-running flag: non-zero from here until
        // cancelStopTimeout or onStopTimeout resets it.
        stopTimeoutStartMillis = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stopTimeoutStartMillis);
        // The timeout is in minutes: a start at time T with a timeout of 5 puts the alarm at T +
        // 300,000 ms.
        calendar.add(Calendar.MINUTE, TSConfig.getInstance(this).getStopTimeout().intValue());

        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(StringDecryptorService.onBind(StringCipher.onReceive("")));

        // FLAG_CANCEL_CURRENT discards any existing PendingIntent with this request code, so there
        // is only one live stop-timeout target at a time.
        stopTimeoutIntent = PendingIntent.getService(this, LocationService.STOP_TIMEOUT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecryptorService.onBind(StringCipher.onReceive("")));
        // From API 23 setExactAndAllowWhileIdle still fires in Doze; API 19 to 22 uses setExact
        // because set became inexact there; older releases use set, which is exact on them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    /**
     * Cancels a running stop-timeout alarm and clears the stationary location.
     */
    private void cancelStopTimeout() {
        // The alarm is cancelled only when a timer is armed, but the stationary location and start
        // time are reset on every call.
        if (stopTimeoutStartMillis > 0 && stopTimeoutIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecryptorService.onBind(StringCipher.onReceive("")));
            alarmManager.cancel(stopTimeoutIntent);
            stopTimeoutIntent = null;
            TSLog.logger.debug("");

            // Code 33 is emitted only when an armed timer is cancelled while in the moving state.
            if (hasMovingState()) {
                LogCodes.emit(33, TSConfig.getInstance(this).getDebug());
            }
        }
        stationaryLocation = null;
        stopTimeoutStartMillis = 0;
    }

    /**
     * Builds an equal PendingIntent each time, with the same component, action and request code,
     * so one made later can cancel an alarm set with an earlier one.
     */
    private PendingIntent getHeartbeatIntent() {
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(StringDecryptorService.onBind(StringCipher.onReceive("")));
        return PendingIntent.getService(getApplicationContext(), LocationService.HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Cancels the repeating heartbeat alarm; safe to call when none is set, as AlarmManager
     * ignores an unmatched cancel.
     */
    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(StringDecryptorService.onBind(StringCipher.onReceive(""))));

        AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecryptorService.onBind(StringCipher.onReceive("")));
        PendingIntent intent = getHeartbeatIntent();
        alarmManager.cancel(intent);
    }

    /**
     * The delay is in seconds and serves as both the first-fire offset and the repeat interval: 60
     * fires first in 60 s and then every 60,000 ms.
     */
    private void startHeartbeat(Integer delay) {
        TSConfig config = TSConfig.getInstance(this);

        // A non-positive configured interval returns without touching any alarm that is already
        // set.
        if (config.getHeartbeatInterval() <= 0) { return; }

        // The existing alarm is cancelled first so only one repeating heartbeat is ever scheduled.
        cancelHeartbeat();

        TSLog.logger.info(TSLog.on(StringDecryptorService.onBind(StringCipher.onReceive("")) + delay + StringDecryptorService.onBind(StringCipher.onReceive(""))));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delay);

        AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecryptorService.onBind(StringCipher.onReceive("")));
        PendingIntent intent = getHeartbeatIntent();
        // On API 19 and later the system treats setRepeating as inexact, so heartbeats can drift
        // from the nominal interval.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), delay * 1000, intent);
    }

    /**
     * Runs on a background thread for each config change and acts only on the keys reported dirty.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        TSConfig config = TSConfig.getInstance(this);

        // Foreground mode is switched on or off here only below API 26.
        if (config.isDirty(StringDecryptorService.onBind(StringCipher.onReceive(""))) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            boolean enabled = config.getForegroundService();
            if (enabled && !foregroundActive) {
                startForegroundMode();
            } else if (!enabled && foregroundActive) {
                stopForegroundMode();
            }
        }
        // When foreground mode is on and any of six dirty keys changed, the notification is
        // rebuilt and re-posted under the same id, replacing the shown one.
        if (config.getForegroundService() && (
            config.isDirty(StringDecryptorService.onBind(StringCipher.onReceive(""))) ||
            config.isDirty(StringDecryptorService.onBind(StringCipher.onReceive(""))) ||
            config.isDirty(StringDecryptorService.onBind(StringCipher.onReceive(""))) ||
            config.isDirty(StringDecryptorService.onBind(StringCipher.onReceive(""))) ||
            config.isDirty(StringDecryptorService.onBind(StringCipher.onReceive(""))) ||
            config.isDirty(StringDecryptorService.onBind(StringCipher.onReceive(""))))) {

            NotificationManager nm = (NotificationManager) getSystemService(StringDecryptorService.onBind(StringCipher.onReceive("")));
            nm.notify(SERVICE_NOTIFICATION_ID, buildNotification());
        }

        // Heartbeat changes are applied only while stationary; while moving, the next switch to
        // stationary starts the heartbeat through applyMotionState with the current interval.
        if (config.isDirty(StringDecryptorService.onBind(StringCipher.onReceive(""))) && !config.getIsMoving()) {
            int interval = config.getHeartbeatInterval();
            if (interval > 0) {
                startHeartbeat(interval);
            } else {
                cancelHeartbeat();
            }
        }

        // Recomputes the stopAfterElapsedMinutes deadline from now, or clears it when the value is
        // 0 or less.
        if (config.isDirty(StringDecryptorService.onBind(StringCipher.onReceive("")))) {
            int stopAfter = config.getStopAfterElapsedMinutes();
            if (stopAfter > 0) {
                stopTimeDate = new java.sql.Date(System.currentTimeMillis() + (stopAfter * 60 * 1000));
            } else {
                stopTimeDate = null;
            }
        }

    }

    /**
     * Fired when the stop-timeout alarm expires: clears the stop-timeout state and changes to the stationary state.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        TSLog.logger.debug(TSLog.notice(StringDecryptorService.onBind(StringCipher.onReceive(""))));

        // Clears the same fields as cancelStopTimeout, but without its guard or log codes, since
        // the alarm has already fired.
        AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecryptorService.onBind(StringCipher.onReceive("")));
        if (stopTimeoutIntent != null) {
            alarmManager.cancel(stopTimeoutIntent);
        }
        stopTimeoutIntent = null;
        stopTimeoutStartMillis = 0;
        stationaryLocation = null;

        if (TSConfig.getInstance(this).getStopOnStationary()) {
            stopOnStationary = true;
        }

        // Switching to stationary starts the heartbeat and requests a stationary position, whose
        // callback performs the stop when stopOnStationary is set.
        setMotionState(false);
    }

    /**
     * Each heartbeat also enforces the stopAfterElapsedMinutes deadline, so it applies even while
     * no locations or activities arrive.
     */
    @Subscribe
    public void onHeartbeat(HeartbeatEvent event) {
        if (isStopTimeoutExpired()) {
            stopTracking();
        }
    }

    private void stopService() {
        stopSelf();
    }

    private void resetState() {
    }

    /**
     * An unknown (null) motion state counts as not moving.
     */
    private boolean hasMovingState() {
        return ((movingState != null) && movingState);
    }

    private void onMotionStarted(Bundle bundle) {
        TSLog.logger.info(TSLog.header(StringDecryptorService.onBind(StringCipher.onReceive(""))));

        resetState();

        startActivityRecognition();

        if (TSConfig.getInstance(this).getIsMoving()) {
        }
    }

    /**
     * Persists the stationary state in config and stops the service.
     */
    private void onMotionStopped(Bundle bundle) {
        TSLog.logger.info(TSLog.off(StringDecryptorService.onBind(StringCipher.onReceive(""))));

        TSConfig.getInstance(this).setIsMoving(false);

        stopSelf();
    }

    /**
     * Posts the motion state carried by the given bundle on the EventBus.
     */
    private void broadcastMotionState(Bundle event) {
        Boolean isMoving = event.getBoolean(StringDecryptorService.onBind(StringCipher.onReceive("")));

        Bundle ev = new Bundle();
        ev.putString(StringDecryptorService.onBind(StringCipher.onReceive("")), StringDecryptorService.onBind(StringCipher.onReceive("")));
        ev.putBoolean(StringDecryptorService.onBind(StringCipher.onReceive("")), isMoving);
        ev.putBoolean(StringDecryptorService.onBind(StringCipher.onReceive("")), true);

        EventBus.getDefault().post(ev);

        // A false value also runs onMotionStopped, which stops the service.
        if (!isMoving) {
            TSLog.logger.info(TSLog.off(StringDecryptorService.onBind(StringCipher.onReceive("")) + event));
            onMotionStopped(event);
        } else {
            TSLog.logger.info(TSLog.on(StringDecryptorService.onBind(StringCipher.onReceive("")) + event));
        }
    }

    /**
     * Handle onProviderChange
     */
    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        if (event.isEnabled() && event.isPermissionGranted()) {
            TSLocationManager locationManager = TSLocationManager.getInstance(this);

            // Cancel previous request
            if (providerChangeRequest != null) {
                locationManager.cancelRequest(providerChangeRequest);
            }
            providerChangeRequest = new TSProviderChangeRequest.Builder(getApplicationContext()).build();
            locationManager.getCurrentPosition(providerChangeRequest);

            // The state is re-applied from config when it is unknown, no stationary position is
            // recorded, or a motion change is still pending; lastLocation is null while moving, so
            // in the moving state this branch is always taken.
            if ((movingState == null) || (lastLocation == null) || (motionChangePending)) {
                setMotionState(TSConfig.getInstance(this).getIsMoving());
            }
        }
    }

    /**
     * While a stop-timeout is running, cancels it once a location lies beyond the stationary radius.
     */
    @Subscribe(threadMode=ThreadMode.ASYNC)
    public void onLocationResult(LocationResult result) {
        if (isStopTimeoutExpired()) {
            stopTracking();
            return;
        }
        // If not waiting on a stop-timeout, ignore.
        Location stationaryLocation = this.stationaryLocation;
        if (stationaryLocation == null) { return; }

        Location location = result.getLastLocation();

        // Calculate moving distance.
        float distance = (location.distanceTo(stationaryLocation) - stationaryLocation.getAccuracy()) - location.getAccuracy();
        TSLog.logger.info(TSLog.info(StringDecryptorService.onBind(StringCipher.onReceive("")) + distance));
        // Are we moving?
        if (distance > TSConfig.getInstance(this).getStationaryRadius()) {
            cancelStopTimeout();
        }
    }

    /**
     * Turns each activity result into a motion decision: initialize when unknown, enforce the stop
     * deadline, arm or watch the stop-timeout, and otherwise switch state when confidence is high
     * enough.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult activityRecognitionResult) {
        TSConfig config = TSConfig.getInstance(this);

        // Results are dropped while settings are invalid, before the result is stored as the
        // latest.
        if (!Settings.isValid(getApplicationContext())) {
            return;
        }

        DetectedActivity activity = activityRecognitionResult.getMostProbableActivity();
        lastActivityResult = activityRecognitionResult;

        // While the motion state is unknown, initialize it from the config.
        if (movingState == null) {
            setMotionState(config.getIsMoving());
            return;
        }

        String activityName = SensorUtils.activityTypeToName(activity.getType());
        int confidence = activity.getConfidence();
        TSLog.logger.debug(activityName + StringDecryptorService.onBind(StringCipher.onReceive("")) + confidence + StringDecryptorService.onBind(StringCipher.onReceive("")));

        if (isStopTimeoutExpired()) {
            stopTracking();
            return;
        }
        // When the main activity is no longer active and stopOnTerminate is set, the service stops
        // itself.
        if (!getBackgroundGeolocation().isMainActivityActive() && config.getStopOnTerminate()) {
            stopSelf();
            return;
        }

        boolean isMoving = hasMovingState();
        // Whether this activity type is one of the configured trigger activities that mean moving.
        boolean isMovingActivity = config.hasTriggerActivity(activity.getType());

        // Determine if we should change the moving state.
        int switchedToMoving = (!isMoving && isMovingActivity) ? 1 : 0;
        int switchedToStill = (isMoving && !isMovingActivity) ? 1 : 0;
        int heartbeatOnStationary = 0;

        if (config.getDisableStopDetection() && isMoving && !isMovingActivity) {
            // stopDetection config disabled.  If we're currently moving and this isn't a moving-activity, just ignore this event.
            return;
        }
        long stopTimeout = config.getStopTimeout();
        // If moving to stationary and stop-timeout is configured, schedule that timer.
        if ((switchedToStill != 0) && (stopTimeout > 0) && (stopTimeoutStartMillis == 0)) {
            TSLog.logger.info(TSLog.notice(StringDecryptorService.onBind(StringCipher.onReceive("")) + stopTimeout + StringDecryptorService.onBind(StringCipher.onReceive(""))));
            scheduleStopTimeout();
            return;
        }
        // While the stop-timer runs, change to stationary once the stop-timeout has elapsed.
        else if (!isMovingActivity && (stopTimeoutStartMillis > 0)) {
            // A timer started 5 min 30 s ago gives 330,000 ms, which toMinutes truncates to 5;
            // with a stopTimeout of 5 the state switches to stationary without waiting for the
            // alarm.
            long timeout = System.currentTimeMillis() - stopTimeoutStartMillis;
            // convert to minutes
            long minutes = TimeUnit.MILLISECONDS.toMinutes(timeout);
            TSLog.logger.debug(TSLog.info(StringDecryptorService.onBind(StringCipher.onReceive("")) + stopTimeout + StringDecryptorService.onBind(StringCipher.onReceive("")) + minutes));
            if (minutes >= stopTimeout) {
                cancelStopTimeout();
                setMotionState(false);
            }
            return;
        } else {
            // Any other case, such as a trigger activity or no timer running, drops a running
            // stop-timeout.
            cancelStopTimeout();
        }
        // Handle these events:
        if (switchedToMoving != 0 || switchedToStill != 0 || heartbeatOnStationary != 0) {
            // Handle missing ActivityRecognition sensors when a moving-trigger activity is detected.
            if (!Sensors.getInstance(this).hasAllActivityRecognitionSensors() && isMovingActivity && (activity.getType() != DetectedActivity.ON_FOOT)) {
                TSLog.logger.info(TSLog.warn(StringDecryptorService.onBind(StringCipher.onReceive(""))));
                if (config.getDebug()) {
                    LogCodes.emit(25, config.getDebug());
                }
                // Force high confidence.
                confidence = 100;
            }

            // Below the configured minimum confidence the result is ignored and the state stays as
            // it was.
            if (confidence >= config.getMinimumActivityRecognitionConfidence()) {
                setMotionState(isMovingActivity);
            }
        }
    }

    /**
     * Applies a state change with no pace-change task to report to.
     */
    private void setMotionState(Boolean isMoving) {
        applyMotionState(isMoving, null);
    }

    /**
     * Shared state switch for setMotionState and onChangePaceTask: stops updates, drops the
     * stop-timeout, swaps the heartbeat, then requests a current position tagged as a motion
     * change.
     */
    private void applyMotionState(Boolean isMoving, @Nullable BackgroundGeolocation.ChangePaceTask changePaceTask) {
        TSConfig config = TSConfig.getInstance(this);

        // While tracking is disabled or settings are invalid no change is made and a pace task
        // callback is not invoked.
        if (!config.getEnabled() || !Settings.isValid(getApplicationContext())) { return; }

        if ((movingState == isMoving) && motionChangePending) {
            return;
        }
        TSLocationManager locationManager = TSLocationManager.getInstance(this);
        // Location updates and the stop-timeout are ended on every switch that passes the checks
        // above.
        locationManager.stopUpdatingLocation();
        cancelStopTimeout();

        // The heartbeat runs only while stationary.
        if (isMoving) {
            cancelHeartbeat();
        } else {
            startHeartbeat(config.getHeartbeatInterval());
        }

        // Permission must be granted before location-updates are engaged.
        if (!PermissionUtil.hasPermissions(this)) { return; }

        // Without permission the heartbeat change above still happens, but movingState and config
        // are left unchanged.
        motionChangePending = true;

        TSLog.logger.info(TSLog.notice(StringDecryptorService.onBind(StringCipher.onReceive("")) + movingState + StringDecryptorService.onBind(StringCipher.onReceive("")) + isMoving));

        // Cancel previous TSMotionChangeRequest
        if (motionChangeRequest != null) {
            locationManager.cancelRequest(motionChangeRequest);
        }

        // The state is committed to the field and to config before the position arrives;
        // MotionChangeCallback reads config to tell which state that position belongs to.
        movingState = isMoving;
        config.setIsMoving(isMoving);

        motionChangeRequest = new TSMotionChangeRequest.Builder(getApplicationContext())
                .setCallback(new MotionChangeCallback(changePaceTask))
                .build();
        locationManager.getCurrentPosition(motionChangeRequest);
    }

    /**
     * Whether the time configured by stopAfterElapsedMinutes has passed.
     */
    private boolean isStopTimeoutExpired() {
        if (stopTimeDate != null) {
            // Date.after is strict, so at the exact deadline the time has not yet expired.
            return (new java.sql.Date(System.currentTimeMillis()).after(stopTimeDate));
        }
        return false;
    }


    /**
     * Disables tracking and stops the service.
     */
    private void stopTracking() {
        TSLog.logger.debug(TSLog.notice(StringDecryptorService.onBind(StringCipher.onReceive(""))));

        TSConfig config = TSConfig.getInstance(this);

        // Clearing the deadline first keeps later heartbeats and results from calling stopTracking
        // again.
        stopTimeDate = null;
        // Disabled and stationary are persisted, so applyMotionState refuses further changes until
        // a new start sets enabled again.
        config.setEnabled(false);
        config.setIsMoving(false);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Runs a requested pace change on a background thread and passes the task along so
     * MotionChangeCallback can report success or failure to its callback.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        applyMotionState(task.isMoving(), task);
    }

    /**
     * Reads the current mode from PowerManager instead of the broadcast extras, then logs it and
     * posts it on the EventBus.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onPowerSaveChanged(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(StringDecryptorService.onBind(StringCipher.onReceive("")));
        Boolean isPowerSaveMode = powerManager.isPowerSaveMode();

        String msg = (isPowerSaveMode) ? TSLog.on(StringDecryptorService.onBind(StringCipher.onReceive(""))) : TSLog.off(StringDecryptorService.onBind(StringCipher.onReceive("")));
        TSLog.logger.info(msg);

        EventBus.getDefault().post(new PowerSaveModeChangeEvent(isPowerSaveMode));
    }

    /**
     * Completes one motion change when its position request succeeds or fails, reporting to the
     * optional pace-change task.
     */
    private class MotionChangeCallback implements TSLocationCallback {
        private BackgroundGeolocation.ChangePaceTask changePaceTask;

        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.changePaceTask = task;
        }

        @Override
        public void onLocation(TSLocation tsLocation) {
            TSConfig config = TSConfig.getInstance(getApplicationContext());
            // Clearing the pending flag first lets the next motion change proceed.
            motionChangePending = false;

            if (changePaceTask != null) {
                changePaceTask.getCallback().onSuccess();
            }

            // A stationary position is kept as lastLocation; a moving one clears it.
            if (!config.getIsMoving()) {
                lastLocation = tsLocation.getLocation();
            } else {
                lastLocation = null;

                if (lastActivityResult != null) {
                    int activityType = lastActivityResult.getMostProbableActivity().getType();
                    if (!config.hasTriggerActivity(activityType)) {
                        // The last detected activity is not a trigger activity: re-evaluate it.
                        onActivityRecognitionResult(lastActivityResult);
                    }
                }
            }

            // Only after a stationary position, and only once onStopTimeout has set
            // stopOnStationary, is tracking disabled and the service stopped.
            if (stopOnStationary && !config.getIsMoving()) {
                TSLog.logger.info(TSLog.off(StringDecryptorService.onBind(StringCipher.onReceive(""))));
                config.setEnabled(false);
                config.setIsMoving(false);
                stopSelf();
            }
        }

        @Override
        public void onError(Integer errorCode) {
            // On error the state returns to unknown, so the next activity result or provider
            // change initializes it again from config.
            movingState = null;
            motionChangePending = false;

            if (changePaceTask != null) {
                changePaceTask.getCallback().onFailure(StringDecryptorService.onBind(StringCipher.onReceive("")));
            }
        }
    }

    /**
     * getExtras returns null when the broadcast carries none; the event is posted either way.
     */
    private void onConnectivityChanged(Intent intent) {
        Bundle bundle = intent.getExtras();
        EventBus.getDefault().post(new ConnectivityChangeEvent(bundle));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        // Logged at header level when the app's activity reports destruction.
        TSLog.logger.debug(TSLog.header(StringDecryptorService.onBind(StringCipher.onReceive(""))));

        // Cancel the stop-timeout and heartbeat alarms.
        cancelStopTimeout();
        cancelHeartbeat();
    }

    /**
     * Obtains the adapter with the intent from the latest start command.
     */
    private BackgroundGeolocation getBackgroundGeolocation() {
        return BackgroundGeolocation.getInstance(this, currentIntent);
    }

    @Override
    public void onDestroy() {
        // Removes the notification before the rest of the teardown runs.
        stopForeground(true);

        if (Settings.isValid(getApplicationContext())) {
            TSLog.logger.debug(TSLog.header(StringDecryptorService.onBind(StringCipher.onReceive(""))));
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // The handler is cleared before resources are released.
        releaseResources();

        super.onDestroy();
    }

    private void releaseResources() {
        // Cleared first so isRunning reports false during the rest of the teardown.
        instance = null;

        EventBus bus = EventBus.getDefault();
        // Uses the same lock as registration in onStartCommand, so check-and-unregister cannot
        // interleave with a concurrent register.
        synchronized (bus) {
            if (bus.isRegistered(this)) {
                bus.unregister(this);
            }
        }
        if (powerSaveReceiver != null) {
            TSLog.logger.debug(TSLog.off(StringDecryptorService.onBind(StringCipher.onReceive("")) + powerSaveReceiver));
            unregisterReceiver(powerSaveReceiver);
        }
        if (connectivityReceiver != null) {
            TSLog.logger.debug(TSLog.off(StringDecryptorService.onBind(StringCipher.onReceive("")) + connectivityReceiver));
            unregisterReceiver(connectivityReceiver);
        }
        // Activity recognition, location and geofencing are stopped after the receivers are
        // unregistered.
        stopActivityRecognition();
        TSLocationManager.getInstance(this).stop();
        TSGeofenceManager.getInstance(this).stop();

        // The stop-timeout and heartbeat alarms are cancelled last, so none is left scheduled
        // after the service is gone.
        cancelStopTimeout();
        cancelHeartbeat();
    }

    /**
     * License verification: compares a hash of the package name against the key from the application's meta-data.
     */
    private boolean verifyLicense(Context context) {
        String packageName = context.getPackageName();
        String licenseKey = getLicenseKey(context);
        MessageDigest md;
        try {
            // A missing digest algorithm posts a SettingsFailureEvent and fails the check.
            md = MessageDigest.getInstance(StringDecryptorService.onBind(StringCipher.onReceive("")));
        } catch (NoSuchAlgorithmException e) {
            postSettingsFailure(StringDecryptorService.onBind(StringCipher.onReceive("")), packageName);
            return false;
        }
        settingsValidated = true;
        byte[] digest;
        try {
            // The digest covers the package name joined with two constant strings, encoded with a
            // named charset; an unsupported charset logs, posts a failure and fails the check.
            digest = md.digest((packageName + StringDecryptorService.onBind(StringCipher.onReceive("")) + StringDecryptorService.onBind(StringCipher.onReceive(""))).getBytes(StringDecryptorService.onBind(StringCipher.onReceive(""))));
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(StringDecryptorService.onBind(StringCipher.onReceive(""))));
            postSettingsFailure(StringDecryptorService.onBind(StringCipher.onReceive("")), packageName);
            return false;
        }
        // The width passed to the format is digest.length × 2, for example 64 for a 32-byte
        // digest, and BigInteger(1, digest) reads the bytes as a non-negative number.
        String hash = String.format(StringDecryptorService.onBind(StringCipher.onReceive("")) + (digest.length*2) + StringDecryptorService.onBind(StringCipher.onReceive("")), new BigInteger(1, digest));
        // The comparison ignores case, and a null key from getLicenseKey compares unequal, so a
        // missing key fails here.
        if (hash.equalsIgnoreCase(licenseKey)) {
            return true;
        } else {
            postSettingsFailure(StringDecryptorService.onBind(StringCipher.onReceive("")), packageName);
            return false;
        }
    }
    /**
     * Reads the key from the application's manifest meta-data; a missing key or package posts a
     * SettingsFailureEvent and returns null.
     */
    private String getLicenseKey(Context context) {
        String licenseKey = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            Bundle bundle = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            licenseKey = bundle.getString(StringDecryptorService.onBind(StringCipher.onReceive("")));
            if (licenseKey == null) {
                postSettingsFailure(StringDecryptorService.onBind(StringCipher.onReceive("")), StringDecryptorService.onBind(StringCipher.onReceive("")));
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            postSettingsFailure(StringDecryptorService.onBind(StringCipher.onReceive("")), StringDecryptorService.onBind(StringCipher.onReceive("")) + context.getPackageName());
            return null;
        }
        return licenseKey;
    }
    /**
     * Reports a settings or license problem to EventBus listeners as a code and message pair.
     */
    private static void postSettingsFailure(String code, String message) {
        EventBus.getDefault().post(new SettingsFailureEvent(code, message));
    }

    /**
     * Tests whether the application's flags contain the flag read reflectively from ApplicationInfo.
     */
    private boolean hasApplicationFlag(Context context) {
        String packageName = context.getPackageName();

        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                Class cls = ApplicationInfo.class;
                // The field is looked up by name at run time on ApplicationInfo.
                Field f = cls.getDeclaredField(StringDecryptorService.onBind(StringCipher.onReceive("")));

                int flags = f.getInt(f);
                // Any shared bit between the application's flags and the field's value counts as
                // set.
                return ( (info.flags & flags) != 0);
            } catch (NoSuchFieldException e) {
                // A failed lookup is logged and counts as not set, which sends onStartCommand on
                // to verifyLicense.
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
