package com.intentfilter.androidpermissions;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Collection;

/**
 * Stand-in for the permission-request library, which no registry serves: where that library shows
 * the system permission dialog, this one answers at once from the permissions the app holds.
 * Granted when the app holds every permission asked for, else denied.
 */
public class PermissionManager {
    private final Context context;

    public static PermissionManager getInstance(Context context) {
        return new PermissionManager(context.getApplicationContext());
    }

    private PermissionManager(Context context) {
        this.context = context;
    }

    public void checkPermissions(Collection<String> permissions, PermissionRequestListener listener) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionDenied();
                return;
            }
        }
        listener.onPermissionGranted();
    }

    public interface PermissionRequestListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
