/*
 * Checks and requests a runtime permission for the location manager, and passes a single
 * permission-dialog result to every caller that asked while the dialog was open.
 * requestPermissions answers at once through the caller's listener when the permission is already
 * granted. Otherwise it queues the listener on the UI handler, and only the first queued listener
 * starts a PermissionManager request. When that request answers, one shared callback notifies and
 * clears the static pendingListeners list and posts a LocationProviderChangeEvent on the default
 * EventBus. Every permission name is produced by StringDecryptor.decrypt followed by
 * SensorUtils$Sensors.decrypt.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.intentfilter.androidpermissions.PermissionManager;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PermissionUtil {
    public static final String firstPermission = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
    public static final String secondPermission = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));

    public static final String thirdPermission = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));

    public static final String fourthPermission = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
    /**
     * Listeners waiting on the request in flight; it grows on the UI handler and is emptied by the
     * result callback, so a size of 1 right after an add means no request is running yet.
     */
    private static List<PermissionManager.PermissionRequestListener> pendingListeners = new ArrayList<>();

    /**
     * Checks a single permission name, not the pair requested below; returns true only when the
     * platform reports PERMISSION_GRANTED.
     */
    public static boolean hasPermissions(Context context) {
        return ContextCompat.checkSelfPermission(
                context,
                SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""))) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Context context, final PermissionManager.PermissionRequestListener listener) {
        // When already granted, the listener is called synchronously on the caller's thread, and
        // no dialog or event is produced.
        if (hasPermissions(context)) {
            TSLog.logger.debug(TSLog.info(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""))));
            listener.onPermissionGranted();
            return;
        }
        TSLog.logger.info(TSLog.notice(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""))));

        // Two permission names are requested together, and the callback below gets one granted or
        // denied answer for the pair.
        final List<String> permissions = new ArrayList<>();
        permissions.add(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")));
        permissions.add(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")));

        final PermissionManager permissionManager = PermissionManager.getInstance(context);
        // Each call builds its own callback, but only the one from the call that starts the
        // request is handed to PermissionManager; callbacks built by later calls are never used.
        final PermissionManager.PermissionRequestListener callback = new PermissionManager.PermissionRequestListener() {
            @Override
            public void onPermissionGranted() {
                TSLog.logger.info(TSLog.ok(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""))));
                // Notify every listener waiting for the user's response.
                for (PermissionManager.PermissionRequestListener listener : pendingListeners) {
                    listener.onPermissionGranted();
                }
                // Clearing after notifying lets the next requestPermissions call start a new
                // request instead of joining a finished one.
                pendingListeners.clear();
                // Announce that the location provider state may have changed.
                LocationProviderChangeEvent event = new LocationProviderChangeEvent(context);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onPermissionDenied() {
                TSLog.logger.warn(TSLog.warn(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""))));
                // Notify every listener waiting for the user's response.
                for (PermissionManager.PermissionRequestListener listener : pendingListeners) {
                    listener.onPermissionDenied();
                }
                pendingListeners.clear();
                // Announce that the location provider state may have changed.
                LocationProviderChangeEvent event = new LocationProviderChangeEvent(context);
                EventBus.getDefault().post(event);
            }
        };
        // The add and the size check run on the UI handler, so queued calls are serialized; with
        // calls A then B, A makes the size 1 and starts the check, while B makes it 2 and only
        // waits.
        BackgroundGeolocation.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only the first pending listener starts the request; later ones wait for its result.
                pendingListeners.add(listener);
                if (pendingListeners.size() == 1) {
                    permissionManager.checkPermissions(permissions, callback);
                }
            }
        });
    }

}
