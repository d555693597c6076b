package com.mitarix.audiotagger;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.mitarix.audiotagger.player.MediaService;

public abstract class BaseMusicActivity extends AppCompatActivity {
    protected MediaService mediaService;
    protected boolean isServiceBound = false;

    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Service connected, cast to MusicBinder
            MediaService.MusicBinder binder = (MediaService.MusicBinder) service;
            mediaService = binder.getService();
            isServiceBound = true;
            // Call the callback method to notify subclasses that the service is ready
            onMediaServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceBound = false;
            mediaService = null;
            // Call the callback method to notify subclasses that the service is disconnected
            onMediaServiceDisconnected();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the MediaService
        Intent intent = new Intent(this, MediaService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the MediaService, as onStart bound it whether or not it has connected
        unbindService(serviceConnection);
        isServiceBound = false;
    }

    // Callback method that subclasses should implement to handle the service connection
    protected abstract void onMediaServiceConnected();

    // Callback method that subclasses should implement to handle the service disconnection
    protected abstract void onMediaServiceDisconnected();
}
