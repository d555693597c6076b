/*
 * Shows the system permission prompt for the names passed in the PERMISSIONS extra. When the user
 * answers, it broadcasts PERMISSION_RESULT carrying the same names and closes, leaving
 * Permission's receiver to match the names and check the grants.
 */
package com.mitarix.audiotagger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public class PermissionActivity extends Activity {

    private static final int MY_PERMISSIONS_REQUEST = 1;
    public static final String PERMISSIONS = "PERMISSIONS";
    public static final String PERMISSION_RESULT = "com.mitarix.android.PERMISSION_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(PERMISSIONS), MY_PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored and leave the activity open.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                Intent result = new Intent(PERMISSION_RESULT);
                result.putExtra(PERMISSIONS, getIntent().getStringArrayExtra(PERMISSIONS));
                sendBroadcast(result);
                finish();
                break;
        }
    }
}
