/*
 * Asks for storage access and keeps the access that is granted. onCreate starts the request
 * through the base class and finishes at once when checkForExternalSdCards returns true.
 * onActivityResult persists the returned URI grant, and for REQUEST_CLOSE_ACTIVITY it also closes
 * the screen.
 */
package com.mitarix.audiotagger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class PermissionStorageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Start the permission request process; with no memory card there is nothing to ask
        if (checkForExternalSdCards(REQUEST_CLOSE_ACTIVITY, "")) finish();
        logEvent("PermissionAskFromPreference");
    }

    @Override
    public void onActivityResult(int storage_request_code, int result_code, Intent intent) {
        // For REQUEST, it records that the user has been asked, whatever the outcome, and reloads
        // preferences before the result is handled.
        if (storage_request_code == REQUEST) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            sp.edit().putBoolean("pref_IsAskedForPermission", true).apply();
            loadPreferences();
        }

        if (storage_request_code == REQUEST ||
                storage_request_code == REQUEST_CLOSE_ACTIVITY) {

            // Request code 0 not granted: nothing more to do
            if (result_code != Activity.RESULT_OK && storage_request_code == REQUEST) {
                return;

                // Request code 1 not granted: close this screen
            } else if (result_code != Activity.RESULT_OK && storage_request_code == REQUEST_CLOSE_ACTIVITY) {
                Log.d("ztagger", "Permission closed nothing selected ExtendedStorageActivity");
                finish();
                return;
            } else {

                // If OK code received
                Uri treeUri = intent.getData();
                // Only the read and write grant bits of the returned intent are kept, since
                // takePersistableUriPermission accepts only those.
                int takeFlags = intent.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Save the access for this volume
                grantUriPermission(getPackageName(), treeUri, takeFlags);
                // Persisting the grant keeps access to this location after the app restarts.
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                Log.d("ztagger", "Permission granted");
                logEvent("PermissionGranted");

                if (storage_request_code == REQUEST_CLOSE_ACTIVITY) {
                    Log.d("ztagger", "Permission close ExtendedStorageActivity");
                    logEvent("Permission Granted");
                    finish();
                }
            }
        }


        // Only OK results and other request codes get here, because both declined cases return
        // early.
        super.onActivityResult(storage_request_code, result_code, intent);
    }


}
