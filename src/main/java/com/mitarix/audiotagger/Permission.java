/*
 * Checks runtime permissions and, if needed, requests them, reporting a single yes or no to a
 * Callback. request() answers at once when all are granted. Otherwise it registers a receiver and
 * starts PermissionActivity, which broadcasts back once the system prompt closes. The receiver
 * rechecks the grants itself, and the result is posted to the Handler of the thread that called
 * request(). A denial is remembered in askAgain, so a later request() on the same instance reports
 * false without prompting.
 */
package com.mitarix.audiotagger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;

public class Permission {

    private Context context;
    private String[] permissions;
    private Callback callback;
    private boolean askAgain = true;
    private Handler handler;
    private final PermissionResultReceiver receiver = new PermissionResultReceiver();

    public Permission() {
    }

    public Permission(Context context, String[] permissions, Callback callback) {
        this.context = context;
        this.permissions = permissions;
        this.callback = callback;
    }

    public static void request(final Context context, final String[] permissions, final Callback callback) {
        new Permission(context, permissions, callback).request();
    }

    /**
     * True only if every permission is granted; an empty array gives true.
     */
    public boolean permissionsGranted() {
        boolean verified = true;
        for (String permission : permissions) {
            verified &= ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return verified;
    }

    public void request() {

        // Binds the callback to the caller's looper, so request must run on a thread that has one.
        handler = new Handler(Looper.myLooper());

        if (permissionsGranted()) {
            notifyPermissionResult(true);

        } else if (askAgain) {
            IntentFilter filter = new IntentFilter(PermissionActivity.PERMISSION_RESULT);
            // From API 33 a receiver for an app's own broadcast is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            Intent permissionActivity = new Intent(context, PermissionActivity.class);
            permissionActivity.putExtra(PermissionActivity.PERMISSIONS, permissions);
            // The new-task flag is needed because the context may not be an activity.
            permissionActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(permissionActivity);

        } else {
            notifyPermissionResult(false);
        }
    }

    private class PermissionResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (context != null) {
                context.unregisterReceiver(receiver);
            }

            // Only a broadcast carrying the same permission array counts. The grant state is
            // rechecked here rather than read from the broadcast.
            if (Arrays.equals(intent.getStringArrayExtra(PermissionActivity.PERMISSIONS), permissions)) {
                askAgain = permissionsGranted();
                notifyPermissionResult(askAgain);
            }
        }
    }

    private void notifyPermissionResult(final boolean permissionResult) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPermissionResult(permissionResult);
            }
        });
    }

    public interface Callback {
        void onPermissionResult(boolean permissionResult);
    }
}
