package com.mitarix.audiotagger;

import static org.junit.Assert.*;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appStarts() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MitarixApp);
        assertNotNull(MitarixApp.appContext);
        android.content.Intent i = new android.content.Intent(app, com.mitarix.audiotagger.player.MediaService.class);
        com.mitarix.audiotagger.player.MediaService svc = Robolectric.buildService(com.mitarix.audiotagger.player.MediaService.class, i).create().get();
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, com.mitarix.audiotagger.player.MediaService.class), svc.onBind(i));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a);
    }
}
