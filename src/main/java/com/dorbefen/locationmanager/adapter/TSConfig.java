/*
 * Holds the location-tracking configuration as a process-wide singleton persisted in
 * SharedPreferences. Tunable options live in the nested Builder, which is saved as one JSON string
 * keyed by the Builder class name. A few runtime values are saved as separate preference entries:
 * the enabled and scheduler flags, the tracking mode, the odometer and the accuracy mode. Changes
 * go through Builder setters that record dirty keys; commit or updateWithJSONObject then runs
 * applyChanges, which persists, posts a ConfigChangeEvent and calls per-key listeners. JSON
 * conversion in both directions works reflectively over the Builder's non-static fields, and load
 * swaps in defaults when neither an ApplicationInfo flag check nor a meta-data signature check
 * passes.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.Sensors;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most getters read straight from the current Builder, so callers should read through them rather
 * than keep the Builder. load and resetIfInvalid can replace it with a new instance.
 */
public class TSConfig {
    public static final Float MAXIMUM_LOCATION_ACCURACY = 100.0f;

    /**
     * Tracking-mode
     */
    public static final int TRACKING_MODE_GEOFENCE = 0;
    public static final int TRACKING_MODE_LOCATION = 1;

    /**
     * Builder.setDefaults reads most of these constants when it fills a new Builder, so changing
     * one changes what a first launch, reset and resetIfInvalid produce. A few defaults are
     * resolved inline in setDefaults instead of through their constant.
     */
    public static final float DEFAULT_DISTANCE_FILTER = 10f;
    public static final int DEFAULT_DESIRED_ACCURACY = 100;

    public static final long DEFAULT_LOCATION_UPDATE_INTERVAL = 1000L * 1;
    public static final long DEFAULT_FASTEST_LOCATION_UPDATE_INTERVAL = 1000L * 10;

    public static final long DEFAULT_GEOFENCE_PROXIMITY_RADIUS = 1000L;
    public static final boolean DEFAULT_GEOFENCE_INITIAL_TRIGGER_ENTRY = true;

    public static final int DEFAULT_LOCATION_TIMEOUT = 60;
    public static final boolean DEFAULT_DISABLE_ELASTICITY = false;
    public static final float DEFAULT_ELASTICITY_MULTIPLIER = 1f;
    public static final long DEFAULT_DEFER_TIME = 0L;
    public static final int DEFAULT_STATIONARY_RADIUS = 25;
    public static final int MINIMUM_STATIONARY_RADIUS = 25;
    public static final long DEFAULT_STOP_TIMEOUT = 5L;
    public static final float DEFAULT_DESIRED_ODOMETER_ACCURACY = 100f;
    public static final boolean DEFAULT_ALLOW_IDENTICAL_LOCATIONS = false;
    public static final long DEFAULT_ACTIVITY_RECOGNITION_INTERVAL = 1000l * 10;
    public static final int DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE = 75;
    public static final String DEFAULT_TRIGGER_ACTIVITIES = StringResolver.resolve(StringDecryptor.decrypt(""));
    public static final boolean DEFAULT_DISABLE_STOP_DETECTION = false;
    public static final int DEFAULT_STOP_AFTER_ELAPSED_MINUTES = 0;
    public static final boolean DEFAULT_STOP_ON_STATIONARY = false;

    public static final int DEFAULT_MAX_DAYS_TO_PERSIST = 1;
    public static final int DEFAULT_MAX_RECORDS_TO_PERSIST = -1;
    public static final String DEFAULT_URL = "";
    public static final String DEFAULT_HTTP_METHOD = StringResolver.resolve(StringDecryptor.decrypt(""));
    public static final boolean DEFAULT_AUTO_SYNC = true;
    public static final Integer DEFAULT_AUTO_SYNC_THRESHOLD = 0;
    public static final boolean DEFAULT_BATCH_SYNC = false;
    public static final int DEFAULT_MAX_BATCH_SIZE = -1;
    public static final String DEFAULT_HTTP_ROOT_PROPERTY = StringResolver.resolve(StringDecryptor.decrypt(""));
    public static final String DEFAULT_LOCATION_TEMPLATE = "";
    public static final String DEFAULT_GEOFENCE_TEMPLATE = "";
    public static final String DEFAULT_LOCATIONS_ORDER_DIRECTION = StringResolver.resolve(StringDecryptor.decrypt(""));
    public static final int DEFAULT_HTTP_TIMEOUT = 60 * 1000;

    public static final boolean DEFAULT_DEBUG = false;
    public static final boolean DEFAULT_STOP_ON_TERMINATE = true;
    public static final boolean DEFAULT_START_ON_BOOT = false;
    public static final boolean DEFAULT_FORCE_RELOAD = false;
    public static final int DEFAULT_HEARTBEAT_INTERVAL = -1;

    public static final boolean DEFAULT_FOREGROUND_SERVICE = false;
    public static final int DEFAULT_NOTIFICATION_PRIORITY = 0;
    public static final String DEFAULT_NOTIFICATION_TITLE = "";
    public static final String DEFAULT_NOTIFICATION_TEXT = StringResolver.resolve(StringDecryptor.decrypt(""));
    public static final String DEFAULT_NOTIFICATION_COLOR = "";
    public static final String DEFAULT_NOTIFICATION_ICON = "";

    /**
     * This is one shared list object. setDefaults assigns this exact instance to every defaulted
     * Builder, so in-place edits through getSchedule also reach this constant.
     */
    public static final ArrayList<String> DEFAULT_SCHEDULE = new ArrayList<>();

    public static final int DEFAULT_LOG_LEVEL = 0;
    public static final int DEFAULT_LOG_MAX_DAYS = 3;

    private static final String TAG = StringResolver.resolve(StringDecryptor.decrypt(""));

    /**
     * The singleton is created lazily. Builder.setDefaults and Builder.commit also read it, and
     * both treat null as not created yet.
     */
    private static TSConfig instance = null;
    private static String prefsName = StringResolver.resolve(StringDecryptor.decrypt(""));
    /**
     * The unsynchronized null test is the fast path, and racing first callers fall through to the
     * synchronized createInstance, which checks again. The application context is used when
     * available, so the singleton holds the application-wide context; the passed context is used
     * only when getApplicationContext returns null.
     */
    public static TSConfig getInstance(Context context) {
        if (instance == null) {
            Context ctx = context;
            if (context.getApplicationContext() != null) {
                ctx = context.getApplicationContext();
            }
            instance = TSConfig.createInstance(ctx);
        }
        return instance;
    }

    /**
     * If a second thread passes the null test in getInstance, it waits here and then returns the
     * first thread's instance instead of building another. The field is assigned only after the
     * constructor returns, so code running inside the constructor still sees instance as null.
     */
    synchronized private static TSConfig createInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context);
        }
        return instance;
    }

    private Context context;
    /**
     * Callbacks are keyed by the exact key string that notifyListeners receives, which for Builder
     * options is the key their setters pass to markDirty. Several callbacks per key are kept in
     * registration order.
     */
    private Map<String, ArrayList<OnChangeCallback>> listeners = new HashMap<>();

    /**
     * This runtime state is kept outside the Builder. Each value has its own preference entry
     * written through saveValue and read back individually in load, so Builder resets and
     * resetIfInvalid leave these values untouched.
     */
    private Boolean enabled;
    private Integer trackingMode;
    private Boolean schedulerEnabled;
    private Boolean headless;

    private Float odometer;
    private Boolean firstBoot;
    private Boolean accuracyNative;

    /**
     * Holds builder.triggerActivities parsed into DetectedActivity type codes, cached so
     * hasTriggerActivity does not re-parse. The constructor fills it, and applyChanges refreshes
     * it when the trigger-activity key is dirty.
     */
    private ArrayList<Integer> triggerActivityTypes;

    /**
     * Holds the current configuration values. load and resetIfInvalid replace it wholesale, while
     * Builder setters, resetAll and a few TSConfig methods edit it in place.
     */
    private Builder builder;

    public TSConfig(Context context) {
        this.context = context;
        // These values stay in effect only when load finds no stored Builder. Otherwise load
        // overwrites them from their separate preference entries.
        this.firstBoot = true;
        this.enabled = false;
        this.schedulerEnabled = false;
        this.trackingMode = TRACKING_MODE_LOCATION;
        this.odometer = 0f;
        this.accuracyNative = false;
        Settings.load(context);
        this.load();
        // load assigns builder on every path, so the trigger-activity list is parsed from
        // whichever Builder ended up in place: stored, default or reset by the integrity check.
        if (builder != null) {
            triggerActivityTypes = parseActivities(builder.triggerActivities);
        }
    }

    /**
     * Updates Configuration with {@link Builder} instance
     *
     * @return {@link Builder}
     */
    public Builder updateWithBuilder() {
        // Clears the dirty list and hands back the live Builder. Setters called on it change what
        // the getters return at once, but nothing is persisted or announced until commit is
        // called.
        return builder.clearDirty();
    }

    /**
     * Updates the Configuration with a JSONObject.
     *
     * @param config {@link JSONObject}
     */
    public void updateWithJSONObject(JSONObject config) {
        // applyJson first clears earlier dirty marks, so applyChanges persists and notifies only
        // for setters invoked while applying this JSON. If none of them saw a change, applyChanges
        // returns without doing anything.
        builder.applyJson(config);
        applyChanges();
    }

    /**
     * Converts the currently loaded config to a {@link JSONObject}.
     *
     * @return {@link JSONObject}
     */
    public JSONObject toJson() {
        // Starts from the Builder's reflective JSON and adds the runtime state the Builder does
        // not hold. A JSONException on one put skips the remaining puts, and the partly filled
        // object is still returned.
        JSONObject json = builder.toJsonObject();
        try {
            json.put(StringResolver.resolve(StringDecryptor.decrypt("")), getEnabled().booleanValue());
            json.put(StringResolver.resolve(StringDecryptor.decrypt("")), getSchedulerEnabled().booleanValue());
            json.put(StringResolver.resolve(StringDecryptor.decrypt("")), headless);
            json.put(StringResolver.resolve(StringDecryptor.decrypt("")), getTrackingMode());
            json.put(StringResolver.resolve(StringDecryptor.decrypt("")), getOdometer().doubleValue());
            json.put(StringResolver.resolve(StringDecryptor.decrypt("")), this.firstBoot);
        } catch (JSONException e) {
            TSLog.logger.error(e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Binds a listener for config-change by field-name
     *
     * @param name     Field name
     * @param callback {@link OnChangeCallback}
     */
    public void onChange(String name, OnChangeCallback callback) {
        // Registering the same callback twice under one name keeps both entries, so it runs twice
        // per change.
        if (!listeners.containsKey(name)) {
            listeners.put(name, new ArrayList<OnChangeCallback>());
        }
        listeners.get(name).add(callback);
    }

    /**
     * Drops the callbacks for every key. Later changes are still persisted and still post the
     * EventBus event.
     */
    public void removeListeners() {
        listeners.clear();
    }

    /**
     * Returns whether the field {@link String} field-name is dirty
     *
     * @param fieldName {@link String}
     * @return Boolean
     */
    public boolean isDirty(String fieldName) {
        // applyChanges does not clear the dirty marks, so this keeps returning true after a
        // commit. It changes only when the next updateWithBuilder or updateWithJSONObject starts a
        // new round.
        return builder.dirtyFields.contains(fieldName);
    }


    /**
     * Resets all config values to defaults.
     */
    public void reset() {
        // resetAll pushes each default through its setter and then commits. Runtime state such as
        // enabled, tracking mode and the odometer is left as it is.
        this.builder.resetAll();
    }


    /**
     * @property boolean isFirstBoot
     * <p>
     * True unless a stored config was loaded.
     */
    public Boolean isFirstBoot() {
        return firstBoot;
    }

    /**
     * @property boolean enabled
     * <p>
     * Your on/off switch.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        // A value is written and announced only when it differs from the current one. The
        // preference write comes before the callbacks, so a callback that reads preferences sees
        // the new value.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            saveValue(StringResolver.resolve(StringDecryptor.decrypt("")), enabled);
            notifyListeners(StringResolver.resolve(StringDecryptor.decrypt("")));
        }
    }

    /**
     * @property integer trackingMode
     * <p>
     * Tracking mode.
     */
    public Integer getTrackingMode() {
        return trackingMode;
    }

    /**
     * Unlike setEnabled, a tracking-mode change is persisted but notifies no listeners.
     */
    public void setTrackingMode(Integer trackingMode) {
        if (!this.trackingMode.equals(trackingMode)) {
            this.trackingMode = trackingMode;
            saveValue(StringResolver.resolve(StringDecryptor.decrypt("")), trackingMode);
        }
    }
    /**
     * Any stored mode other than TRACKING_MODE_LOCATION, including geofence mode, makes this
     * false.
     */
    public boolean isLocationTrackingMode() {
        return trackingMode.intValue() == TRACKING_MODE_LOCATION;
    }

    /**
     * @property boolean schedulerEnabled
     * <p>
     * Enlables/disabled config.schedule
     */
    public Boolean getSchedulerEnabled() {
        return schedulerEnabled;
    }

    public void setSchedulerEnabled(Boolean schedulerEnabled) {
        if (this.schedulerEnabled != schedulerEnabled) {
            this.schedulerEnabled = schedulerEnabled;
            saveValue(StringResolver.resolve(StringDecryptor.decrypt("")), schedulerEnabled);
        }
    }

    /**
     * @property Float odometer
     * <p>
     * The value of the Odometer
     */
    public Float getOdometer() {
        return this.odometer;
    }

    public void setOdometer(Float odometer) {
        if (!this.odometer.equals(odometer)) {
            this.odometer = odometer;
            saveValue(StringResolver.resolve(StringDecryptor.decrypt("")), odometer);
        }
    }

    /**
     * @param value
     * @return Float
     */
    public Float incrementOdometer(Float value) {
        // Adds the distance, saves the new total on every call and returns it. For example, a
        // stored 120.5 plus 30.0 leaves 150.5 in both the field and preferences. No listeners are
        // notified.
        this.odometer += value;
        saveValue(StringResolver.resolve(StringDecryptor.decrypt("")), this.odometer);
        return this.odometer;
    }

    /**
     * @property boolean
     * <p>
     * Enable to use CLLocationAccuracy numbers:
     * kCLLocationAccuracyBest               = 0,
     * kCLLocationAccuracyNearestTenMeters   = 10,
     * kCLLocationAccuracyHundredMeters      = 100,
     * kCLLocationAccuracyKilometer          = 1000,
     * kCLLocationAccuracyThreeKilometers    = 3000,
     */
    public void useCLLocationAccuracy(Boolean value) {
        // On a real change, the flag is saved and desiredAccuracy is reset to its matching
        // default: 0 in native mode, or DEFAULT_DESIRED_ACCURACY (100) otherwise. The Builder
        // field is assigned directly, so it is not marked dirty and reaches storage only on the
        // next persist.
        if (this.accuracyNative != value) {
            saveValue(StringResolver.resolve(StringDecryptor.decrypt("")), value);
            builder.desiredAccuracy = value ? 0 : DEFAULT_DESIRED_ACCURACY;
        }
        // This assignment runs even when the value did not change. translateDesiredAccuracy and
        // Builder.setDefaults read this flag.
        this.accuracyNative = value;
    }


    // PUBLIC GETTERS -- Delegates to [builder]
    public Boolean getIsMoving() {
        return this.builder.isMoving;
    }

    /**
     * Writes the Builder field directly and persists the whole Builder. No dirty mark is set, so
     * neither listeners nor the ConfigChangeEvent are triggered.
     */
    public void setIsMoving(Boolean isMoving) {
        builder.isMoving = isMoving;
        this.persist();
    }

    public Float getDistanceFilter() {
        return this.builder.distanceFilter;
    }

    /**
     * Returns the elasticity-adjusted distance filter for the given speed
     *
     * @param speed
     * @return Float
     */
    public float calculateDistanceFilter(float speed) {
        // A speed of zero or below, or disabled elasticity, returns the configured filter
        // unchanged.
        if ((speed <= 0f) || getDisableElasticity()) {
            return this.builder.distanceFilter;
        }
        // The expression reduces to speed/5 rounded half-up to a whole number. For a speed of 12:
        // 12/5 + 0.5 = 2.9, floored to 2, and 5*2/5 = 2. Any speed below 2.5 rounds to 0 and
        // yields the plain filter.
        float roundedSpeed = (float) (5.0 * Math.floor(speed / 5.0 + 0.5) / 5.0);

        if (roundedSpeed < 0.0f) {
            roundedSpeed = 0.0f;
        }
        // The result grows linearly with the rounded speed. With a filter of 10, a multiplier of 1
        // and a speed of 12 (rounded to 2), it is 10 + 10*1*2 = 30.
        return this.builder.distanceFilter + (this.builder.distanceFilter * this.builder.elasticityMultiplier * roundedSpeed);
    }

    public Integer getDesiredAccuracy() {
        // The stored value goes through translateDesiredAccuracy, so in native mode callers
        // receive a location-request priority constant rather than the stored number.
        return this.translateDesiredAccuracy(this.builder.desiredAccuracy);
    }

    public Float getDesiredOdometerAccuracy() {
        return this.builder.desiredOdometerAccuracy;
    }

    public Long getLocationUpdateInterval() {
        return this.builder.locationUpdateInterval;
    }

    public Long getFastestLocationUpdateInterval() {
        return this.builder.fastestLocationUpdateInterval;
    }

    public Integer getLocationTimeout() {
        return this.builder.locationTimeout;
    }

    public Long getDeferTime() {
        return builder.deferTime;
    }

    public Boolean getDisableElasticity() {
        return builder.disableElasticity;
    }

    public Float getElasticityMultiplier() {
        return builder.elasticityMultiplier;
    }

    public Boolean getAllowIdenticalLocations() { return builder.allowIdenticalLocations; }
    public Long getActivityRecognitionInterval() {
        return builder.activityRecognitionInterval;
    }
    public Integer getMinimumActivityRecognitionConfidence() {
        return builder.minimumActivityRecognitionConfidence;
    }

    public String getTriggerActivities() {
        return builder.triggerActivities;
    }
    public boolean hasTriggerActivity(int activityType) {
        // Checks the cached list from parseActivities, so it reflects triggerActivities only as of
        // construction or the last applyChanges that saw that key dirty. Setter calls that have
        // not been committed are not reflected.
        return triggerActivityTypes.contains(activityType);
    }
    public Boolean getDisableStopDetection() {
        return builder.disableStopDetection;
    }

    public Boolean getStopOnStationary() {
        return builder.stopOnStationary;
    }
    public Integer getStationaryRadius() {
        return builder.stationaryRadius;
    }

    public Long getStopTimeout() {
        return this.builder.stopTimeout;
    }

    public Boolean getPersist() {
        return this.builder.persist;
    }

    public Integer getMaxDaysToPersist() {
        return this.builder.maxDaysToPersist;
    }

    public Integer getMaxRecordsToPersist() {
        return this.builder.maxRecordsToPersist;
    }

    public String getUrl() {
        return builder.url;
    }
    public boolean hasUrl() {
        // A null URL and an empty URL both count as no URL.
        return builder.url != null && !builder.url.isEmpty();
    }

    public String getMethod() {
        return builder.method;
    }

    public Boolean getAutoSync() {
        return builder.autoSync;
    }

    public Integer getAutoSyncThreshold() {
        return builder.autoSyncThreshold;
    }

    public Boolean getBatchSync() {
        return builder.batchSync;
    }

    public Integer getMaxBatchSize() {
        return builder.maxBatchSize;
    }

    public JSONObject getParams() {
        return builder.params;
    }

    public JSONObject getHeaders() {
        return builder.headers;
    }

    public JSONObject getExtras() {
        return builder.extras;
    }
    public String getHttpRootProperty() { return builder.httpRootProperty; }

    public boolean hasLocationTemplate() {
        // Expects a non-null template. The Builder's template setters turn null into an empty
        // string, which reads here as no template.
        return !builder.locationTemplate.isEmpty();
    }

    public String getLocationTemplate() { return builder.locationTemplate; }

    public boolean hasGeofenceTemplate() {
        return !builder.geofenceTemplate.isEmpty();
    }

    public String getGeofenceTemplate() {
        return builder.geofenceTemplate;
    }

    public String getLocationsOrderDirection() {
        return builder.locationsOrderDirection;
    }
    public Integer getHttpTimeout() { return builder.httpTimeout; }

    public Long getGeofenceProximityRadius() { return builder.geofenceProximityRadius; }
    public Boolean getGeofenceInitialTriggerEntry() { return builder.geofenceInitialTriggerEntry; }

    public Boolean getStopOnTerminate() {
        return this.builder.stopOnTerminate;
    }

    public Boolean getStartOnBoot() {
        return builder.startOnBoot;
    }
    public Integer getStopAfterElapsedMinutes() { return this.builder.stopAfterElapsedMinutes; }

    public Boolean getForceReloadOnLocationChange() { return this.builder.forceReloadOnLocationChange; }
    public Boolean getForceReloadOnMotionChange() {
        return this.builder.forceReloadOnMotionChange;
    }
    public Boolean getForceReloadOnGeofence() {
        return this.builder.forceReloadOnGeofence;
    }
    public Boolean getForceReloadOnBoot() {
        return this.builder.forceReloadOnBoot;
    }
    public Boolean getForceReloadOnHeartbeat() {
        return this.builder.forceReloadOnHeartbeat;
    }
    public Boolean getForceReloadOnSchedule() {
        return this.builder.forceReloadOnSchedule;
    }
    public Integer getHeartbeatInterval() { return this.builder.heartbeatInterval; }

    public Boolean getForegroundService() {
        // From Android O on, this getter forces the Builder value to true in memory without
        // marking it dirty. The stored JSON picks this up only when something later persists the
        // Builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.foregroundService = true;
        }
        return builder.foregroundService;
    }
    public Integer getNotificationPriority(){ return this.builder.notificationPriority; }
    public String getNotificationTitle() { return this.builder.notificationTitle; }
    public String getNotificationText() { return this.builder.notificationText; }
    public String getNotificationColor() { return this.builder.notificationColor; }
    public String getNotificationSmallIcon() {
        return this.builder.notificationSmallIcon;
    }
    public String getNotificationLargeIcon() { return this.builder.notificationLargeIcon; }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getSchedule() {
        return builder.schedule;
    }
    public boolean hasSchedule() { return builder.schedule.size() > 0; }

    public String getHeadlessJobService() {
        return builder.headlessJobService;
    }
    public boolean hasHeadlessJobService() {
        return !builder.headlessJobService.isEmpty();
    }
    public Boolean getEnableHeadless() {
        return this.builder.enableHeadless;
    }

    public Boolean getDebug() {
        return builder.debug;
    }
    public Integer getLogLevel() { return this.builder.logLevel; }
    public Integer getLogMaxDays() { return this.builder.logMaxDays; }

    /**
     * Loads the Configuration from SharedPreferences.
     */
    public void load() {
        // Opens the same private preferences file that persist and saveValue write to.
        SharedPreferences settings = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // No stored Builder means this is a first launch. Defaults are created and persisted at
        // once, and the separately stored runtime values are not read, so the constructor's
        // fallbacks stay in effect.
        if (!settings.contains(Builder.class.getName())) {
            this.firstBoot=true;
            this.builder = new Builder();
            TSLog.setLogLevel(getLogLevel());
            TSLog.setMaxHistory(getLogMaxDays());
            this.persist();
            return;
        }
        // Each runtime value has its own entry. A missing entry falls back to off, location
        // tracking mode or a zero odometer.
        this.accuracyNative = settings.getBoolean(StringResolver.resolve(StringDecryptor.decrypt("")), false);
        this.enabled = settings.getBoolean(StringResolver.resolve(StringDecryptor.decrypt("")), false);
        this.schedulerEnabled = settings.getBoolean(StringResolver.resolve(StringDecryptor.decrypt("")), false);
        this.trackingMode = settings.getInt(StringResolver.resolve(StringDecryptor.decrypt("")), TRACKING_MODE_LOCATION);
        this.odometer = settings.getFloat(StringResolver.resolve(StringDecryptor.decrypt("")), 0);

        String configString = settings.getString(Builder.class.getName(), null);
        if (configString != null) {
            // firstBoot stays true unless the stored JSON parses. An unparsable string is logged,
            // and defaults are created and persisted over it.
            this.firstBoot=true;
            try {
                JSONObject config = new JSONObject(configString);
                this.builder = new Builder(config);
                this.firstBoot = false;
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                builder = new Builder();
                this.persist();
            }
        } else {
            this.builder = new Builder();
            this.persist();
        }
        // Logging limits come from whichever Builder is now in place, and are set before the
        // config and sensor details are printed.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogMaxDays());
        this.print();
        Sensors.getInstance(context).print();

        // This runs last, after printing, so the logged dump shows the stored values even when the
        // check then replaces them with defaults.
        resetIfInvalid();
    }

    /**
     * Applies changes to the Configuration and notifies listeners.
     */
    private void applyChanges() {
        // With nothing dirty there is nothing to persist or announce, which makes a commit with
        // unchanged values do nothing.
        if (builder.dirtyFields.isEmpty()) { return; }
        // When their keys are dirty, logging settings are pushed to TSLog immediately, before the
        // Builder is persisted.
        if (this.isDirty(StringResolver.resolve(StringDecryptor.decrypt("")))) {
            TSLog.setLogLevel(builder.logLevel);
        }
        if (this.isDirty(StringResolver.resolve(StringDecryptor.decrypt("")))) {
            TSLog.setMaxHistory(builder.logMaxDays);
        }

        // Persisting comes before the event and the callbacks, so a handler that reads preferences
        // sees the new values.
        this.persist();
        // The event carries only the context, so subscribers must read the changed values from the
        // config itself.
        EventBus.getDefault().post(new ConfigChangeEvent(context));

        // Walks dirty keys in the order they were first marked. The trigger-activity cache is
        // rebuilt before that key's own listeners run, so they see the new parsed list.
        for (String key : builder.dirtyFields) {
            if (key.equalsIgnoreCase(StringResolver.resolve(StringDecryptor.decrypt("")))) {
                this.triggerActivityTypes = parseActivities(builder.triggerActivities);
            }
            notifyListeners(key);
        }
    }

    /**
     * Builds one info-level log entry from a header, the full config JSON indented two spaces, and
     * the sensor description.
     */
    public void print() {
        StringBuilder text = new StringBuilder();
        text.append(TSLog.header(StringResolver.resolve(StringDecryptor.decrypt(""))));
        try {
            text.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        text.append(Sensors.getInstance(context).print());
        TSLog.logger.info(text.toString());
    }

    /**
     * Persists Config to SharedPreferences.
     */
    private void persist() {
        TSLog.logger.debug(StringResolver.resolve(StringDecryptor.decrypt("")));
        // Writes the whole Builder as one JSON string under the Builder class name, which load
        // also uses to tell a first launch from a returning one. apply updates the in-memory
        // preferences at once and writes to disk in the background.
        SharedPreferences.Editor settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        settings.putString(Builder.class.getName(), builder.toJsonObject().toString());
        settings.apply();
    }

    /**
     * Saves an individual config-value to the database.
     *
     * @param field {@link String}
     * @param value {@link Object}
     */
    private void saveValue(String field, Object value) {
        SharedPreferences.Editor settings = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        // The branch is chosen by the value's exact runtime class. A value of any other type, Long
        // included, reaches the last branch, which only logs and stores nothing. The value must
        // not be null, because getClass is called on it.
        Class clazz = value.getClass();
        if (clazz == Boolean.class) {
            settings.putBoolean(field, (Boolean) value);
        } else if (clazz == String.class) {
            settings.putString(field, (String) value);
        } else if (clazz == Double.class) {
            // Stored as raw long bits; read back with Double.longBitsToDouble.
            settings.putLong(field, Double.doubleToRawLongBits((Double) value));
        } else if (clazz == Integer.class) {
            settings.putInt(field, (Integer) value);
        } else if (clazz == Float.class) {
            settings.putFloat(field, (Float) value);
        } else {
            TSLog.logger.error(TSLog.error(StringResolver.resolve(StringDecryptor.decrypt("")) + clazz.getName()));
        }
        settings.apply();
    }

    private ArrayList<Integer> parseActivities(String csv) {
        ArrayList<Integer> result = new ArrayList<>();
        // The CSV is first stripped with a resolved pattern and then split on a resolved
        // separator. Each piece is matched case-insensitively against five activity names.
        List<String> activities = Arrays.asList(csv.replaceAll(StringResolver.resolve(StringDecryptor.decrypt("")), "").split(StringResolver.resolve(StringDecryptor.decrypt(""))));
        for (String key : activities) {
            if (key.equalsIgnoreCase(StringResolver.resolve(StringDecryptor.decrypt("")))) {
                result.add(DetectedActivity.IN_VEHICLE);
            } else if (key.equalsIgnoreCase(StringResolver.resolve(StringDecryptor.decrypt("")))) {
                result.add(DetectedActivity.ON_BICYCLE);
            } else if (key.equalsIgnoreCase(StringResolver.resolve(StringDecryptor.decrypt("")))) {
                result.add(DetectedActivity.ON_FOOT);
            } else if (key.equalsIgnoreCase(StringResolver.resolve(StringDecryptor.decrypt("")))) {
                result.add(DetectedActivity.RUNNING);
            }else if (key.equalsIgnoreCase(StringResolver.resolve(StringDecryptor.decrypt("")))) {
                result.add(DetectedActivity.WALKING);
            } else {
                // An unrecognised name is logged and skipped, so a list with one bad entry still
                // yields the valid ones. Repeated names produce repeated codes.
                TSLog.logger.warn(TSLog.error(StringResolver.resolve(StringDecryptor.decrypt("")) + key));
            }
        }
        return result;
    }

    /**
     * Notify a listener of a config-change
     *
     * @param key {@link String}
     */
    private void notifyListeners(String key) {
        // Lookup is by exact, case-sensitive key. Callbacks run synchronously on the caller's
        // thread, in registration order.
        if (listeners.containsKey(key)) {
            for (OnChangeCallback callback : listeners.get(key)) {
                callback.onChange();
            }
        }
    }

    /**
     * The callback carries no value, so it has to read the new value back through the TSConfig
     * getters.
     */
    public interface OnChangeCallback {
        void onChange();
    }

    // Translates CLLocationAccuracy values to location-request priorities when useCLLocationAccuracy is enabled
    public Integer translateDesiredAccuracy(Integer desiredAccuracy) {
        TSLog.logger.debug(StringResolver.resolve(StringDecryptor.decrypt("")) + accuracyNative + StringResolver.resolve(StringDecryptor.decrypt("")) + desiredAccuracy);
        // When accuracyNative is false, the stored value is returned untouched.
        if (!this.accuracyNative) {
            return desiredAccuracy;
        }
        Integer accuracy;
        // Exact values map to priorities: 1000 and 3000 to passive, 100 to low power, 10 to
        // balanced, and 0, -1 and -2 to high accuracy. Any other value, such as 50, falls to
        // balanced.
        switch (desiredAccuracy) {
            case 1000:
            case 3000:
                accuracy = Priority.PRIORITY_PASSIVE;
                break;
            case 100:
                accuracy = Priority.PRIORITY_LOW_POWER;
                break;
            case 10:
                accuracy = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 0:
            case -1:
            case -2:
                accuracy = Priority.PRIORITY_HIGH_ACCURACY;
                break;
            default:
                accuracy = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        return accuracy;
    }

    /**
     * Config integrity check.
     * Resets the config to defaults unless the checked ApplicationInfo flag is set
     * or the signature in the application's meta-data matches the package hash.
     */
    private void resetIfInvalid() {
        // When both checks fail, a default Builder is swapped in and persisted over the stored
        // JSON. No listeners are notified, no event is posted, and runtime values such as enabled
        // are kept.
        if (!hasFlagSet() && !verifySignature()) {
            this.builder = new Builder();
            this.persist();
        }
    }

    private boolean verifySignature() {
        // The digest input is the running package's own name followed by two resolved strings.
        String calledFromPackage = this.context.getPackageName();
        String signature = readSignature();
        if (signature == null) {
            return false;
        }

        try {
            String key = calledFromPackage + StringResolver.resolve(StringDecryptor.decrypt("")) + StringResolver.resolve(StringDecryptor.decrypt(""));
            // The algorithm name and charset are resolved at run time. An unknown name or charset
            // throws, and the catch below reports that as failure.
            MessageDigest md = MessageDigest.getInstance(StringResolver.resolve(StringDecryptor.decrypt("")));
            byte[] digest = md.digest(key.getBytes(StringResolver.resolve(StringDecryptor.decrypt(""))));
            // The digest is read as a non-negative BigInteger and formatted with a pattern whose
            // width term is twice the digest length, which is two characters per byte. The
            // comparison with the meta-data value ignores case.
            String checksum = String.format(StringResolver.resolve(StringDecryptor.decrypt("")) + digest.length * 2 + StringResolver.resolve(StringDecryptor.decrypt("")), new BigInteger(1, digest));
            return (checksum.equalsIgnoreCase(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the signature from the application's meta-data.
     *
     * @return String signature
     */
    private String readSignature() {
        try {
            // ApplicationInfo includes meta-data only when it is requested with GET_META_DATA. A
            // missing bundle or package yields null, which verifySignature treats as failure.
            ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle == null) {
                return null;
            }
            // Bundle.getString returns null when the key is absent or not mapped to a string, and
            // verifySignature then fails.
            return bundle.getString(StringResolver.resolve(StringDecryptor.decrypt("")));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private boolean hasFlagSet() {
        String packageName = this.context.getPackageName();
        try {
            try {
                // Looks up a static int constant on ApplicationInfo by a resolved name; for a
                // static field, getInt ignores its object argument. The constant is ANDed with
                // this package's flags, so any shared bit counts as set.
                Field flagField = ApplicationInfo.class.getDeclaredField(StringResolver.resolve(StringDecryptor.decrypt("")));
                int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags & flagField.getInt(flagField);
                if (flags != 0) {
                    return true;
                }
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            // A field that is missing or inaccessible is logged, and the flag then counts as not
            // set.
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Holds every tunable option with its default. Setters return this for chaining and record
     * changed keys, while reflection over the non-static fields drives JSON load, save and reset.
     * A new option therefore needs a field, a public setter that the name-based lookup can find,
     * and a getter on TSConfig.
     */
    public static class Builder {
        /**
         * isConfigField skips names in this set, so those fields are never read from JSON, written
         * to JSON or reset.
         */
        private static final Set<String> IGNORED_FIELDS = new HashSet<>(Arrays.asList(new String[]{
                StringResolver.resolve(StringDecryptor.decrypt(""))
        }));
        /**
         * Lists config keys changed since the last clear, in first-change order and without
         * duplicates. TSConfig.isDirty and applyChanges read it.
         */
        private ArrayList<String> dirtyFields = new ArrayList<>();

        private Boolean isMoving;
        private Float distanceFilter;
        private Integer desiredAccuracy;
        private Float desiredOdometerAccuracy;
        private Long locationUpdateInterval;
        private Long fastestLocationUpdateInterval;
        private Integer locationTimeout;
        private Long deferTime;
        private Boolean disableElasticity;
        private Float elasticityMultiplier;
        private Boolean allowIdenticalLocations;

        private Long activityRecognitionInterval;
        private Integer minimumActivityRecognitionConfidence;
        private String triggerActivities;
        private Boolean disableStopDetection;

        private Integer stationaryRadius;
        private Long stopTimeout;
        private Boolean stopOnStationary;
        private Boolean persist;
        private Integer maxDaysToPersist;
        private Integer maxRecordsToPersist;
        private String url;
        private String method;
        private Boolean autoSync;
        private Integer autoSyncThreshold;
        private Boolean batchSync;
        private Integer maxBatchSize;
        private JSONObject params;
        private JSONObject headers;
        private JSONObject extras;
        private String httpRootProperty;
        private String locationTemplate;
        private String geofenceTemplate;
        private String locationsOrderDirection;
        private Integer httpTimeout;

        private Long geofenceProximityRadius;
        private Boolean geofenceInitialTriggerEntry;

        private Boolean stopOnTerminate;
        private Boolean startOnBoot;
        private Integer stopAfterElapsedMinutes;
        private Boolean forceReloadOnLocationChange;
        private Boolean forceReloadOnMotionChange;

        private Boolean forceReloadOnGeofence;
        private Boolean forceReloadOnBoot;
        private Boolean forceReloadOnHeartbeat;
        private Boolean forceReloadOnSchedule;
        private Integer heartbeatInterval;

        private Boolean foregroundService;
        private Integer notificationPriority;
        private String notificationTitle;
        private String notificationText;
        private String notificationColor;
        private String notificationSmallIcon;
        private String notificationLargeIcon;

        private ArrayList<String> schedule;

        private String headlessJobService;
        private Boolean enableHeadless;
        private Boolean debug;
        private Integer logLevel;
        private Integer logMaxDays;


        public Builder() {
            setDefaults();
        }

        /**
         * Restores a stored Builder by setting fields through reflection, bypassing the setters,
         * so loading marks nothing dirty. A key missing from config keeps the default set first. A
         * JSONException from a wrongly typed value is logged and leaves that field at its default.
         */
        public Builder(JSONObject config) {
            setDefaults();
            for (Field f : getClass().getDeclaredFields()) {
                String fieldName = f.getName();
                Class fieldType = f.getType();
                if (!config.has(fieldName) || !isConfigField(f)) {
                    continue;
                }
                try {
                    if (fieldType == Boolean.class) {
                        f.set(this, config.getBoolean(fieldName));
                    } else if (fieldType == Long.class) {
                        f.set(this, config.getLong(fieldName));
                    } else if (fieldType == Integer.class) {
                        f.set(this, config.getInt(fieldName));
                    } else if (fieldType == Float.class) {
                        // JSON numbers are read as double and narrowed to float, so a stored 10.0
                        // becomes 10f.
                        f.set(this, (float) config.getDouble(fieldName));
                    } else if (fieldType == Double.class) {
                        f.set(this, config.getDouble(fieldName));
                    } else if (fieldType == JSONObject.class) {
                        f.set(this, config.getJSONObject(fieldName));
                    } else if (fieldType == JSONArray.class) {
                        f.set(this, config.getJSONArray(fieldName));
                    } else if (fieldType == ArrayList.class) {
                        // When the field name matches the resolved name, the array's entries are
                        // copied as strings into a new list assigned to schedule. Any other
                        // ArrayList field keeps its default.
                        if (fieldName.equalsIgnoreCase(StringResolver.resolve(StringDecryptor.decrypt("")))) {
                            JSONArray scheduleArray = config.getJSONArray(fieldName);
                            schedule = new ArrayList();
                            for (int i = 0; i < scheduleArray.length(); i++) {
                                String entry = scheduleArray.getString(i);
                                schedule.add(entry);
                            }
                        }
                    } else {
                        // Every type not matched above, String fields included, takes the raw JSON
                        // value.
                        f.set(this, config.get(fieldName));
                    }
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (IllegalAccessException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
        }

        /**
         * Each Builder gets fresh JSONObjects for params, headers and extras, while schedule
         * reuses the shared DEFAULT_SCHEDULE list.
         */
        private void setDefaults() {
            // Set defaults.
            distanceFilter = DEFAULT_DISTANCE_FILTER;

            desiredAccuracy = DEFAULT_DESIRED_ACCURACY;
            // When the singleton already exists in native-accuracy mode, the default accuracy is 0
            // instead of DEFAULT_DESIRED_ACCURACY. During the singleton's own construction,
            // instance is still null, so the plain default applies.
            if ((TSConfig.instance != null) && TSConfig.instance.accuracyNative) {
                desiredAccuracy = 0;
            }

            desiredOdometerAccuracy = DEFAULT_DESIRED_ODOMETER_ACCURACY;
            locationUpdateInterval = DEFAULT_LOCATION_UPDATE_INTERVAL;
            fastestLocationUpdateInterval = DEFAULT_FASTEST_LOCATION_UPDATE_INTERVAL;
            locationTimeout = DEFAULT_LOCATION_TIMEOUT;

            deferTime = DEFAULT_DEFER_TIME;

            disableElasticity = DEFAULT_DISABLE_ELASTICITY;
            elasticityMultiplier = DEFAULT_ELASTICITY_MULTIPLIER;

            allowIdenticalLocations = DEFAULT_ALLOW_IDENTICAL_LOCATIONS;
            isMoving = false;

            activityRecognitionInterval = DEFAULT_ACTIVITY_RECOGNITION_INTERVAL;
            minimumActivityRecognitionConfidence = DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE;
            triggerActivities = StringResolver.resolve(StringDecryptor.decrypt(""));
            disableStopDetection = DEFAULT_DISABLE_STOP_DETECTION;

            stationaryRadius = DEFAULT_STATIONARY_RADIUS;
            stopTimeout = DEFAULT_STOP_TIMEOUT;
            stopOnStationary = DEFAULT_STOP_ON_STATIONARY;

            persist = true;
            maxDaysToPersist = DEFAULT_MAX_DAYS_TO_PERSIST;
            maxRecordsToPersist = DEFAULT_MAX_RECORDS_TO_PERSIST;

            url = DEFAULT_URL;
            method = StringResolver.resolve(StringDecryptor.decrypt(""));
            autoSync = DEFAULT_AUTO_SYNC;
            autoSyncThreshold = DEFAULT_AUTO_SYNC_THRESHOLD;
            batchSync = DEFAULT_BATCH_SYNC;
            maxBatchSize = DEFAULT_MAX_BATCH_SIZE;
            params = new JSONObject();
            headers = new JSONObject();
            extras = new JSONObject();
            httpRootProperty = StringResolver.resolve(StringDecryptor.decrypt(""));
            locationTemplate = DEFAULT_LOCATION_TEMPLATE;
            geofenceTemplate = DEFAULT_GEOFENCE_TEMPLATE;
            locationsOrderDirection = StringResolver.resolve(StringDecryptor.decrypt(""));
            httpTimeout = DEFAULT_HTTP_TIMEOUT;

            geofenceProximityRadius = DEFAULT_GEOFENCE_PROXIMITY_RADIUS;
            geofenceInitialTriggerEntry = DEFAULT_GEOFENCE_INITIAL_TRIGGER_ENTRY;

            stopOnTerminate = DEFAULT_STOP_ON_TERMINATE;
            startOnBoot = DEFAULT_START_ON_BOOT;
            stopAfterElapsedMinutes = DEFAULT_STOP_AFTER_ELAPSED_MINUTES;
            forceReloadOnLocationChange = DEFAULT_FORCE_RELOAD;
            forceReloadOnMotionChange = DEFAULT_FORCE_RELOAD;

            forceReloadOnGeofence = DEFAULT_FORCE_RELOAD;
            forceReloadOnBoot = DEFAULT_FORCE_RELOAD;
            forceReloadOnHeartbeat = DEFAULT_FORCE_RELOAD;
            forceReloadOnSchedule = DEFAULT_FORCE_RELOAD;
            heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;

            foregroundService = DEFAULT_FOREGROUND_SERVICE;
            notificationPriority = DEFAULT_NOTIFICATION_PRIORITY;
            notificationTitle = DEFAULT_NOTIFICATION_TITLE;
            notificationText = StringResolver.resolve(StringDecryptor.decrypt(""));
            notificationColor = DEFAULT_NOTIFICATION_COLOR;
            notificationSmallIcon = DEFAULT_NOTIFICATION_ICON;
            notificationLargeIcon = DEFAULT_NOTIFICATION_ICON;

            schedule = DEFAULT_SCHEDULE;

            headlessJobService = "";
            enableHeadless = false;
            debug = DEFAULT_DEBUG;
            logLevel = DEFAULT_LOG_LEVEL;
            logMaxDays = DEFAULT_LOG_MAX_DAYS;
        }


        /**
         * Returns this so updateWithBuilder can hand the Builder straight to the caller for
         * chained setters.
         */
        private Builder clearDirty() {
            dirtyFields.clear();
            return this;
        }

        /**
         * Commits the config builder.
         */
        public void commit() {
            // Does nothing before the singleton exists. Otherwise applyChanges works on the
            // singleton's current Builder, not necessarily on the Builder commit was called on.
            if (TSConfig.instance != null) {
                TSConfig.instance.applyChanges();
            }
        }

        /**
         * Resets all config values to defaults.
         */
        private void resetAll() {
            // A throwaway Builder supplies the default value of every field.
            Builder builder = new Builder();
            for(Field f : getClass().getDeclaredFields()) {
                if (!isConfigField(f)) { continue; }
                String fieldName = f.getName();
                try {
                    // The setter name is a resolved prefix plus the field name with its first
                    // letter upper-cased. getMethod finds only a public setter whose parameter
                    // type equals the field's declared type; otherwise it throws, and the error is
                    // logged.
                    String setterName = StringResolver.resolve(StringDecryptor.decrypt("")) + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                    Method setter = getClass().getMethod(setterName, f.getType());
                    Object value = f.get(builder);
                    // Null defaults are skipped. Setters mark only real changes and the dirty list
                    // is not cleared first, so the commit covers fields that differed from their
                    // defaults plus any marks left from an earlier round.
                    if (value != null) {
                        setter.invoke(this, value);
                    }
                } catch (NoSuchMethodException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (IllegalAccessException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (InvocationTargetException e) {

                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
            // Reached through TSConfig.reset, this Builder is the singleton's current one, so
            // commit persists and announces the reset values.
            commit();
        }

        /**
         * Reflectively set each member of builder by the name of each key
         * in passed-in {@link JSONObject}
         *
         * @param config {@link JSONObject}
         */
        private void applyJson(JSONObject config) {
            // Clearing first limits the next applyChanges to keys touched while applying this
            // JSON.
            dirtyFields.clear();
            for (Field f : getClass().getDeclaredFields()) {
                String fieldName = f.getName();
                if (!config.has(fieldName) || !isConfigField(f)) { continue; }

                try {
                    String setterName = StringResolver.resolve(StringDecryptor.decrypt("")) + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                    // Values go through the public setters, unlike the JSONObject constructor, so
                    // each change gets its dirty mark.
                    Method setter = getClass().getMethod(setterName, f.getType());
                    if (f.getType() == Boolean.class) {
                        setter.invoke(this, config.getBoolean(fieldName));
                    } else if (f.getType() == Long.class) {
                        setter.invoke(this, config.getLong(fieldName));
                    } else if (f.getType() == Integer.class) {
                        setter.invoke(this, config.getInt(fieldName));
                    } else if (f.getType() == Float.class) {
                        setter.invoke(this, (float) config.getDouble(fieldName));
                    } else if (f.getType() == Double.class) {
                        setter.invoke(this, config.getDouble(fieldName));
                    } else if (f.getType() == String.class) {
                        setter.invoke(this, config.getString(fieldName));
                    } else if (f.getType() == JSONObject.class) {
                        setter.invoke(this, config.getJSONObject(fieldName));
                    } else if (f.getType() == JSONArray.class) {
                        setter.invoke(this, config.getJSONArray(fieldName));
                    } else if (f.getType() == ArrayList.class) {
                        // A list field uses the JSONArray overload instead, since JSON holds
                        // arrays; setSchedule(JSONArray) is the only setter here that takes one.
                        setter = getClass().getMethod(setterName, JSONArray.class);
                        setter.invoke(this, config.getJSONArray(fieldName));
                    } else {
                        setter.invoke(this, config.get(fieldName));
                    }
                } catch (JSONException e) {
                    // Each failure is logged for its field and the loop moves on, so one bad key
                    // does not stop the others from being applied.
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (NoSuchMethodException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (IllegalAccessException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                } catch (InvocationTargetException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
        }


        /**
         * Adds field name to list of dirty fields (fields whose values have changed)
         *
         * @param key {@link String}
         */
        private void markDirty(String key) {
            // Keeps each key once, at the position of its first change.
            if (dirtyFields.contains(key)) {
                return;
            }
            dirtyFields.add(key);
        }

        public Builder setIsMoving(Boolean isMoving) {
            this.isMoving = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), isMoving, this.isMoving);
            return this;
        }

        public Builder setDistanceFilter(Float distanceFilter) {
            this.distanceFilter = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), distanceFilter, this.distanceFilter);
            return this;
        }

        public Builder setDesiredAccuracy(Integer desiredAccuracy) {
            this.desiredAccuracy = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), desiredAccuracy, this.desiredAccuracy);
            return this;
        }

        public Builder setDesiredOdometerAccuracy(Float desiredAccuracy) {
            this.desiredOdometerAccuracy = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), desiredAccuracy, this.desiredOdometerAccuracy);
            return this;
        }

        public Builder setLocationUpdateInterval(Long value) {
            this.locationUpdateInterval = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.locationUpdateInterval);
            return this;
        }

        public Builder setFastestLocationUpdateInterval(Long value) {
            this.fastestLocationUpdateInterval = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.fastestLocationUpdateInterval);
            return this;
        }

        public Builder setLocationTimeout(Integer value) {
            this.locationTimeout = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.locationTimeout);
            return this;
        }
        public Builder setDeferTime(Long value) {
            this.deferTime = update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.deferTime);
            return this;
        }
        public Builder setDisableElasticity(Boolean value) {
            this.disableElasticity = update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.disableElasticity);
            return this;
        }
        public Builder setElasticityMultiplier(Float value) {
            this.elasticityMultiplier = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.elasticityMultiplier);
            return this;
        }

        public Builder setAllowIdenticalLocations(Boolean value) {
            this.allowIdenticalLocations = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.allowIdenticalLocations);
            return this;
        }

        public Builder setActivityRecognitionInterval(Long value) {
            this.activityRecognitionInterval = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.activityRecognitionInterval);
            return this;
        }

        public Builder setMinimumActivityRecognitionConfidence(Integer value) {
            this.minimumActivityRecognitionConfidence = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.minimumActivityRecognitionConfidence);
            return this;
        }

        public Builder setTriggerActivities(String value) {
            this.triggerActivities = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.triggerActivities);
            return this;
        }

        public Builder setDisableStopDetection(Boolean value) {
            this.disableStopDetection = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.disableStopDetection);
            return this;
        }

        public Builder setStationaryRadius(Integer value) {
            this.stationaryRadius = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.stationaryRadius);
            return this;
        }

        public Builder setStopTimeout(Long value) {
            this.stopTimeout = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.stopTimeout);
            return this;
        }
        public Builder setStopOnStationary(Boolean value) {
            this.stopOnStationary = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.stopOnStationary);
            return this;
        }
        public Builder setPersist(Boolean value) {
            this.persist = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.persist);
            return this;
        }
        public Builder setMaxDaysToPersist(Integer maxDays) {
            this.maxDaysToPersist = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), maxDays, this.maxDaysToPersist);
            return this;
        }

        public Builder setMaxRecordsToPersist(Integer maxRecords) {
            this.maxRecordsToPersist = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), maxRecords, this.maxRecordsToPersist);
            return this;
        }

        public Builder setUrl(String url) {
            this.url = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), url, this.url);
            return this;
        }

        public Builder setMethod(String method) {
            this.method = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), method, this.method);
            return this;
        }

        public Builder setAutoSync(Boolean value) {
            this.autoSync = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.autoSync);
            return this;
        }
        public Builder setAutoSyncThreshold(Integer value) {
            this.autoSyncThreshold = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.autoSyncThreshold);
            return this;
        }
        public Builder setBatchSync(Boolean value) {
            this.batchSync = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.batchSync);
            return this;
        }
        public Builder setMaxBatchSize(Integer value) {
            this.maxBatchSize = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.maxBatchSize);
            return this;
        }
        public Builder setParams(JSONObject params) {
            // Null is replaced by an empty object so getParams never returns null after this
            // setter.
            if (params == null) { params = new JSONObject(); }
            this.params = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), params, this.params);
            return this;
        }

        public Builder setHeader(String name, String value) {
            if (headers == null) { headers = new JSONObject(); }
            try {
                // Adds or overwrites one header on the existing object in place, and marks the
                // headers key dirty even when the value is unchanged.
                headers.put(name, value);
                markDirty(StringResolver.resolve(StringDecryptor.decrypt("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            return this;
        }
        public Builder setHeaders(JSONObject headers) {
            if (headers == null) { headers = new JSONObject(); }
            this.headers = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), headers, this.headers);
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            if (extras == null) { extras = new JSONObject(); }
            this.extras = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), extras, this.extras);
            return this;
        }

        public Builder setHttpRootProperty(String value) {
            this.httpRootProperty = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.httpRootProperty);
            return this;
        }

        public Builder setLocationTemplate(String value) {
            // Null becomes an empty string, which hasLocationTemplate reads as no template.
            if (value == null) { value = ""; }
            this.locationTemplate = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.locationTemplate);
            return this;
        }

        public Builder setGeofenceTemplate(String value) {
            // Null becomes an empty string, which hasGeofenceTemplate reads as no template.
            if (value == null) { value = ""; }
            this.geofenceTemplate = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.geofenceTemplate);
            return this;
        }

        public Builder setLocationsOrderDirection(String value) {
            this.locationsOrderDirection = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.locationsOrderDirection);
            return this;
        }

        public Builder setHttpTimeout(Integer value) {
            this.httpTimeout = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.httpTimeout);
            return this;
        }

        public Builder setGeofenceProximityRadius(Long value) {
            this.geofenceProximityRadius = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.geofenceProximityRadius);
            return this;
        }

        public Builder setGeofenceInitialTriggerEntry(Boolean value) {
            this.geofenceInitialTriggerEntry = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.geofenceInitialTriggerEntry);
            return this;
        }

        public Builder setStopOnTerminate(Boolean value) {
            this.stopOnTerminate = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.stopOnTerminate);
            return this;
        }

        public Builder setStartOnBoot(Boolean value) {
            this.startOnBoot = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.startOnBoot);
            return this;
        }

        public Builder setStopAfterElapsedMinutes(Integer value) {
            this.stopAfterElapsedMinutes = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.stopAfterElapsedMinutes);
            return this;
        }

        public Builder setForceReloadOnLocationChange(Boolean value) {
            this.forceReloadOnLocationChange = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.forceReloadOnLocationChange);
            return this;
        }

        public Builder setForceReloadOnMotionChange(Boolean value) {
            this.forceReloadOnMotionChange = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.forceReloadOnMotionChange);
            return this;
        }

        public Builder setForceReloadOnGeofence(Boolean value) {
            this.forceReloadOnGeofence = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.forceReloadOnGeofence);
            return this;
        }

        public Builder setForceReloadOnBoot(Boolean value) {
            this.forceReloadOnBoot = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.forceReloadOnBoot);
            return this;
        }

        public Builder setForceReloadOnHeartbeat(Boolean value) {
            this.forceReloadOnHeartbeat = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.forceReloadOnHeartbeat);
            return this;
        }

        public Builder setForceReloadOnSchedule(Boolean value) {
            this.forceReloadOnSchedule = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.forceReloadOnSchedule);
            return this;
        }
        public Builder setHeartbeatInterval(Integer value) {
            this.heartbeatInterval = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.heartbeatInterval);
            return this;
        }

        public Builder setForegroundService(Boolean foregroundService) {
            this.foregroundService = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), foregroundService, this.foregroundService);
            return this;
        }
        public Builder setNotificationPriority(Integer value) {
            this.notificationPriority = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.notificationPriority);
            return this;
        }
        public Builder setNotificationTitle(String value) {
            this.notificationTitle = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.notificationTitle);
            return this;
        }
        public Builder setNotificationText(String value) {
            this.notificationText = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.notificationText);
            return this;
        }
        public Builder setNotificationColor(String value) {
            this.notificationColor = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.notificationColor);
            return this;
        }
        public Builder setNotificationSmallIcon(String drawable) {
            this.notificationSmallIcon = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), drawable, this.notificationSmallIcon);
            return this;
        }
        public Builder setNotificationLargeIcon(String drawable) {
            this.notificationLargeIcon = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), drawable, this.notificationLargeIcon);
            return this;
        }

        /**
         * Stores the given list object itself, not a copy.
         */
        public Builder setSchedule(ArrayList<String> value) {
            this.schedule = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.schedule);
            return this;
        }
        /**
         * Entries are read with getString and passed to the list overload, so dirty tracking works
         * the same as for setSchedule(ArrayList).
         */
        public Builder setSchedule(JSONArray schedule) throws JSONException {
            ArrayList<String> scheduleArray = new ArrayList<String>();
            for(int i = 0;i<schedule.length();i++) {
                scheduleArray.add(schedule.getString(i));
            }
            return setSchedule(scheduleArray);
        }
        public Builder setEnableHeadless(Boolean value) {
            this.enableHeadless = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.enableHeadless);
            return this;
        }

        public Builder setHeadlessJobService(String clazz) {
            this.headlessJobService = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), clazz, this.headlessJobService);
            return this;
        }

        public Builder setDebug(Boolean debug) {
            this.debug = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), debug, this.debug);
            return this;
        }

        public Builder setLogLevel(Integer value) {
            this.logLevel = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), value, this.logLevel);
            return this;
        }

        public Builder setLogMaxDays(Integer logMaxDays) {
            this.logMaxDays = this.update(StringResolver.resolve(StringDecryptor.decrypt("")), logMaxDays, this.logMaxDays);
            return this;
        }

        /**
         * Each update overload only decides whether to mark the key dirty and returns the value to
         * store. Callers assign the result back to the field.
         */
        private Boolean update(String key, Boolean newValue, Boolean oldValue) {
            if (newValue != oldValue) {
                markDirty(key);
            }
            return newValue;
        }

        /**
         * newValue must not be null, since equals is called on it. The same holds for the numeric
         * and JSON overloads below.
         */
        private String update(String key, String newValue, String oldValue) {
            if (!newValue.equals(oldValue)) {
                markDirty(key);
            }
            return newValue;
        }

        private Integer update(String key, Integer newValue, Integer oldValue) {
            if (!newValue.equals(oldValue)) {
                this.markDirty(key);
            }
            return newValue;
        }

        private Long update(String key, Long newValue, Long oldValue) {
            if (!newValue.equals(oldValue)) {
                this.markDirty(key);
            }
            return newValue;
        }

        private Double update(String key, Double newValue, Double oldValue) {
            if (!newValue.equals(oldValue)) {
                this.markDirty(key);
            }
            return newValue;
        }

        private Float update(String key, Float newValue, Float oldValue) {
            if (!newValue.equals(oldValue)) {
                this.markDirty(key);
            }
            return newValue;
        }

        /**
         * JSONObject does not override equals, so a different instance with identical contents
         * still counts as a change and marks the key dirty.
         */
        private JSONObject update(String key, JSONObject newValue, JSONObject oldValue) {
            if (!newValue.equals(oldValue)) {
                this.markDirty(key);
            }
            return newValue;
        }

        private JSONArray update(String key, JSONArray newValue, JSONArray oldValue) {
            if (!newValue.equals(oldValue)) {
                this.markDirty(key);
            }
            return newValue;
        }

        /**
         * Unlike the other overloads, this one accepts null: the old list is kept but the key is
         * still marked dirty. ArrayList equality is element by element, so an equal copy marks
         * nothing.
         */
        private ArrayList<String> update(String key, ArrayList<String> newValue, ArrayList<String> oldValue) {
            if (newValue == null || !newValue.equals(oldValue)) {
                if (newValue == null) { newValue = oldValue; }
                markDirty(key);
            }
            return newValue;
        }

        /**
         * Serialises every config field under its Java field name, the same key the JSONObject
         * constructor and applyJson look for, so the output round-trips through persist and load.
         */
        private JSONObject toJsonObject () {
            JSONObject json = new JSONObject();
            try {
                // The try block wraps the whole loop, so one failing field ends serialisation and
                // the fields written so far are returned.
                for(Field f : getClass().getDeclaredFields()) {
                    if (!isConfigField(f)) {
                        continue;
                    }
                    String key = f.getName();
                    Object value = f.get(this);
                    // Null fields are left out, and on load they keep their defaults.
                    if (value == null) { continue; }
                    // Among list fields, only the one matching the resolved name is written, as a
                    // JSONArray of its strings. Any other ArrayList is dropped.
                    if (f.getType() == ArrayList.class) {
                        if (key.equalsIgnoreCase(StringResolver.resolve(StringDecryptor.decrypt("")))) {
                            JSONArray scheduleArray = new JSONArray();
                            for(String schedule : this.schedule) {
                                scheduleArray.put(schedule);
                            }
                            json.put(key, scheduleArray);
                        }
                    }
                    else if (f.getType() == Integer.class) {
                        json.put(key, ((Integer) value).intValue());
                    } else if (f.getType() == Long.class) {
                        json.put(key, ((Long) value).longValue());
                    } else if (f.getType() == Double.class) {
                        json.put(key, ((Double) value).doubleValue());
                    } else if (f.getType() == Float.class) {
                        // Floats are widened to double for storage, and the JSONObject constructor
                        // narrows them back. For example, 10f is written as 10.0.
                        json.put(key, ((Float) value).doubleValue());
                    } else {
                        json.put(key, value);
                    }
                }
            } catch (JSONException e) {
                TSLog.logger.error(e.getMessage());
            } catch (IllegalAccessException e) {
                TSLog.logger.error(e.getMessage());
            }
            return json;
        }

        /**
         * Excludes names in IGNORED_FIELDS and every static field, so the constants and
         * IGNORED_FIELDS itself never appear in JSON or in resets.
         */
        private boolean isConfigField(Field f) {
            return !IGNORED_FIELDS.contains(f.getName()) && !Modifier.isStatic(f.getModifiers());
        }
    }
}
