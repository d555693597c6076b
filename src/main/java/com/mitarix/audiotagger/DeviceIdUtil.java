package com.mitarix.audiotagger;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Provides an ID for the device. The Android ID is read but the returned value is a random UUID.
 */
public class DeviceIdUtil {

    Context context;

    DeviceIdUtil(Context _context) {
        this.context = _context;
    }


    /**
     * A new random UUID is returned on every call, so repeated calls never agree.
     */
    public String getAndroidDeviceId() {

        Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return UUID.randomUUID().toString();
    }
}
