// The start: the host's part of starting the app under Robolectric; see the class comment.
package com.mitarix.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mitarix.audiotagger.R;
import com.mitarix.audiotagger.player.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the host's part of starting the app as a phone does, under Robolectric. The
 * media stand-in serves the music folder named by -Dfolder (a copy of the sample folder when none
 * is named), the server stand-ins run, the launcher activity of the manifest starts, the user
 * allows the permission it asks for, and what the screen shows is printed.
 * Run: mvn -q test -Dtest=Start [-Dfolder=/path/to/music]
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("folder", "");
        if (folder.isEmpty()) {
            MediaStoreStub.serveSamples(Files.createTempDirectory("music").toFile());
        } else {
            MediaStoreStub.serve(new File(folder));
        }
        StubServers.start();
        Activity activity = launch();

        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        System.out.println(bar.getTitle() + " | " + bar.getSubtitle());
        ListView list = activity.findViewById(R.id.listViewTracks);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<CharSequence> texts = new ArrayList<>();
            collectTexts(list.getAdapter().getView(i, null, list), texts);
            System.out.println("  " + String.join(" | ", texts));
        }
    }

    /**
     * Starts the launcher activity of the manifest, answers its permission request as a user who
     * allows it, and lets the work that follows finish. The screens bind the player service: as
     * the system does, it is created and its binder handed to them.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent(app, MediaService.class);
        MediaService player = Robolectric.buildService(MediaService.class, service).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), player.onBind(service));
        // PlayerActivity binds again, with these actions, from its onServiceConnected. The system
        // hands a connection that is already bound no second onServiceConnected; Robolectric would.
        shadowOf(app).declareActionUnbindable("ACTION_PLAY_NEW_PLAYLIST");
        shadowOf(app).declareActionUnbindable("ACTION_PLAY_CONTINUE");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            settle();
        }
        return activity;
    }

    /**
     * Runs the main looper until the app's background jobs (JobRunner threads) have ended and
     * nothing that is due is left to run, for at most ten seconds.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!jobsRunning() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private static boolean jobsRunning() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> "JobRunner".equals(t.getName()) && t.isAlive());
    }

    private static void collectTexts(View view, List<CharSequence> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
