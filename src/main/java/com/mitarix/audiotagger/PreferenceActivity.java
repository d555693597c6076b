/*
 * Binds eight check boxes to boolean entries of mSharedPreferences through three parallel arrays.
 * onCreate shows each stored value, or its default when none is stored, and onCheckedChanged
 * writes the toggled box's key and calls loadPreferences. A separate row opens
 * PermissionStorageActivity.
 */
package com.mitarix.audiotagger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;

/**
 * Settings screen opened from the drawer. Each check box writes its default-preferences key at
 * once and reloads the static flags, so every screen reads the new value.
 */
public class PreferenceActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    // Keys and defaults as loadPreferences() reads them; the check box ids carry the key names.
    private static final String[] KEYS = {"pref_Autotag", "pref_Lyrics", "pref_Gradient_Background", "pref_Checkboxes",
            "pref_autotagdialog", "pref_Player_Mode", "pref_Player_ShuffleMode", "pref_Player_RepeatMode"};
    /**
     * Entry i of KEYS, DEFAULTS and IDS belongs to one check box, so the arrays must keep the same
     * length and order; e.g. index 2, pref_Gradient_Background, defaults to true.
     */
    private static final boolean[] DEFAULTS = {false, false, true, false,
            false, false, false, true};
    private static final int[] IDS = {R.id.pref_Autotag, R.id.pref_Lyrics, R.id.pref_Gradient_Background, R.id.pref_Checkboxes,
            R.id.pref_autotagdialog, R.id.pref_Player_Mode, R.id.pref_Player_ShuffleMode, R.id.pref_Player_RepeatMode};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");
        logEvent("PreferenceActivityShown");

        for (int i = 0; i < KEYS.length; i++) {
            CheckBox checkBox = findViewById(IDS[i]);
            // The key rides on the view's tag, so one listener serves every box without a lookup
            // by id.
            checkBox.setTag(KEYS[i]);
            checkBox.setChecked(mSharedPreferences.getBoolean(KEYS[i], DEFAULTS[i]));
            // The listener is attached after setChecked, so showing the stored value writes
            // nothing back.
            checkBox.setOnCheckedChangeListener(this);
        }

        findViewById(R.id.pref_storage_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PreferenceActivity.this, PermissionStorageActivity.class));
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // apply updates the in-memory values at once, so a read right after sees the new value.
        mSharedPreferences.edit().putBoolean((String) buttonView.getTag(), isChecked).apply();
        loadPreferences();
    }
}
