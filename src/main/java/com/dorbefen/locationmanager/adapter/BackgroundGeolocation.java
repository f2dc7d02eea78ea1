package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.database.LocationDAO;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * The library's entry point for the app: starts and stops tracking and tells the services whether
 * the app's activities are alive.
 */
public class BackgroundGeolocation implements Application.ActivityLifecycleCallbacks {
    private static BackgroundGeolocation instance = null;
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static LocationDAO locationDAO = null;

    private final Context context;
    private int activeActivities = 0;
    /** The activity that made this instance, counted when it was made, until it is destroyed. */
    private Activity makingActivity = null;

    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
            if (context instanceof Activity) {
                // Its creation was dispatched before the callbacks were registered, or comes next: count it once.
                instance.makingActivity = (Activity) context;
                instance.activeActivities++;
            }
        }
        return instance;
    }

    public static Handler getUiHandler() {
        return uiHandler;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static synchronized LocationDAO getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new LocationDAO(context.getApplicationContext());
        }
        return locationDAO;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Whether an activity of the app is alive.
     */
    public boolean isMainActivityActive() {
        return activeActivities > 0;
    }

    public void startOnSchedule() {
        context.startService(new Intent(context, BackgroundGeolocationService.class));
    }

    public void stopOnSchedule() {
        context.stopService(new Intent(context, BackgroundGeolocationService.class));
    }

    /**
     * Asks the service to change to the moving or the stationary state.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        EventBus.getDefault().post(new ChangePaceTask(isMoving, callback));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity != makingActivity) {
            activeActivities++;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == makingActivity) {
            makingActivity = null;
        }
        activeActivities--;
        if (activeActivities == 0) {
            EventBus.getDefault().post(new ActivityDestroyed());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * A change to the moving or stationary state, handled by {@link BackgroundGeolocationService}.
     */
    public static class ChangePaceTask {
        private final boolean isMoving;
        private final TSCallback callback;

        public ChangePaceTask(boolean isMoving, TSCallback callback) {
            this.isMoving = isMoving;
            this.callback = callback;
        }

        public boolean isMoving() {
            return isMoving;
        }

        public TSCallback getCallback() {
            return callback;
        }
    }

    /**
     * Posted when the app's last activity is destroyed.
     */
    public static class ActivityDestroyed {
    }
}
