package com.mitarix.audiotagger;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mitarix.audiotagger.util.UtilBasic;

/**
 * The application: keeps the context and the analytics handle that the screens and the static
 * web helpers use before any particular screen exists.
 */
public class MitarixApp extends Application {

    public static Context appContext;
    public static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        FirebaseApp.initializeApp(this);
        UtilBasic.trackActivities(this);
    }
}
