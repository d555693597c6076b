/*
 * Shows the About screen: a toolbar with an up arrow titled "About", and a text line built from
 * the app version that UtilBasic.getAppVersion returns; creating it logs the AboutUsActivityShown
 * event.
 */
package com.mitarix.audiotagger;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mitarix.audiotagger.util.UtilBasic;

/**
 * Static info screen opened from the drawer: the app's name and version.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The layout's toolbar becomes the action bar, so the getSupportActionBar calls below
        // configure it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("About");
        logEvent("AboutUsActivityShown");

        TextView version = findViewById(R.id.about_version);
        version.setText("Version " + UtilBasic.getAppVersion(this));
    }
}
