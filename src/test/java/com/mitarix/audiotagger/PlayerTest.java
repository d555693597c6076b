package com.mitarix.audiotagger;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.github.clans.fab.FloatingActionButton;
import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.player.MediaService;
import com.mitarix.audiotagger.player.PlayerActivity;
import com.mitarix.stubs.MediaSessionStub;
import com.mitarix.stubs.MediaStoreStub;
import com.mitarix.stubs.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player and its control from outside, from the running app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionStub.SessionShadow.class, MediaSessionStub.TransportShadow.class})
public class PlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private MediaService service;
    private PlayerActivity player;
    private ActivityController<PlayerActivity> playerController;
    /** Titles of the selected tracks, in list order. */
    private final List<String> picked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MediaStoreStub.serveSamples(tmp.getRoot());
    }

    /** The player is static: it would outlive the test, as it outlives a screen, and play on. */
    @After
    public void tearDown() {
        if (MediaService.getMediaPlayer() != null) {
            service.stopPlayback();
        }
    }

    /** Starts the app, selects the first `count` tracks and opens the player from the sheet. */
    private void openPlayer(int count) throws Exception {
        main = (MainActivity) Start.launch();
        service = main.mediaService;
        ListView list = main.findViewById(R.id.listViewTracks);
        for (int i = 0; i < list.getCount() && picked.size() < count; i++) {
            Mp3Info row = (Mp3Info) list.getItemAtPosition(i);
            if (row.getSortTitle().isEmpty()) { // not a caption row
                if (picked.isEmpty()) {
                    list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
                } else {
                    list.performItemClick(null, i, 0);
                }
                picked.add(row.getTitle());
            }
        }
        main.findViewById(R.id.btn_player).performClick();
        playerController = open(shadowOf(main).getNextStartedActivity());
        player = playerController.get();
    }

    private ActivityController<PlayerActivity> open(Intent intent) throws Exception {
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        Start.settle();
        deliverStarts();
        return screen;
    }

    /**
     * Hands the service the start commands the app sent, as the system does; Robolectric only
     * records them, and records binds among them (those carry no action).
     */
    private void deliverStarts() {
        for (Intent start : shadowOf(app).getAllStartedServices()) {
            if (start.getAction() != null) {
                service.onStartCommand(start, 0, 0);
            }
        }
        shadowOf(app).clearStartedServices();
    }

    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String current() {
        return service.getCurrentSong().getTitle();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int playIcon() {
        return shadowOf(((ImageButton) player.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId();
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void playsTheSelectedTracks() throws Exception {
        openPlayer(3);
        ListView songs = player.findViewById(R.id.listView);
        assertEquals(3, songs.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(picked.get(i), text(songs.getAdapter().getView(i, null, songs), R.id.song_title));
        }
        assertEquals(picked.get(0), current());
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.ic_pause, playIcon());
        player.findViewById(R.id.btn_next).performClick();
        play(100);
        assertEquals(picked.get(1), current());
        player.findViewById(R.id.btn_prev).performClick();
        play(100);
        assertEquals(picked.get(0), current());

        songs.performItemClick(null, 2, 0); // the demo, 4.1 s long
        play(2000);
        assertEquals(picked.get(2), current());
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        assertEquals(service.getDuration(), seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        View screen = player.getWindow().getDecorView();
        assertEquals("00:01", text(screen, R.id.txt_playingTime));
        assertEquals("00:04", text(screen, R.id.txt_duration));
        assertEquals(picked.get(2), player.getSupportActionBar().getTitle());

        player.findViewById(R.id.btn_play).performClick();
        assertFalse(service.isPlaying());
        // Home and back, then the screen turns: the song stays where it is.
        playerController.pause().stop().restart().resume();
        player = playerController.recreate().get();
        play(100);
        deliverStarts();
        assertEquals(picked.get(2), current());
        assertTrue(service.getCurrentPosition() >= 1000);
        player.findViewById(R.id.btn_play).performClick();
        assertTrue(service.isPlaying());
        // The end of the last song goes on to the first (repeat is on by default).
        play(2500);
        assertEquals(picked.get(0), current());
        assertTrue(service.isPlaying());
        // The screen turns while a song plays: it goes on, and the button shows pause.
        player = playerController.recreate().get();
        play(100);
        assertEquals(R.drawable.ic_pause, playIcon());

        // Back, outside foreground mode, stops playback and removes the notification.
        player.onBackPressed();
        assertNull(MediaService.getMediaPlayer());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void shuffleStepsBackAndNoRepeatEndsAfterTheLastSong() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_Player_ShuffleMode", true).putBoolean("pref_Player_RepeatMode", false).apply();
        openPlayer(4);
        // Each new session plays every song once, in its own shuffled order, then stops. Song 0
        // starts it and may be over before the first look.
        for (int run = 0; run < 3; run++) {
            Set<DataSource> heard = new HashSet<>(List.of(DataSource.toDataSource(service.getPlaylist().get(0).getPath())));
            for (int i = 0; i < 200; i++) {
                heard.add(shadowOf(MediaService.getMediaPlayer()).getDataSource());
                play(100);
            }
            assertEquals(4, heard.size());
            assertFalse(service.isPlaying());
            player = open(player.getIntent()).get();
        }
        ListView songs = player.findViewById(R.id.listView);
        songs.performItemClick(null, 2, 0);
        songs.performItemClick(null, 0, 0);
        songs.performItemClick(null, 3, 0);
        player.findViewById(R.id.btn_prev).performClick();
        assertEquals(picked.get(0), current());
        player.findViewById(R.id.btn_prev).performClick();
        assertEquals(picked.get(2), current());

        play(20_000); // longer than the four songs together
        assertFalse(service.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.getMediaSession().getController().getPlaybackState().getState());
        assertEquals("Play", notification().actions[1].title);
    }

    @Test
    public void controlsPlaybackFromOutside() throws Exception {
        openPlayer(2);
        MediaControllerCompat.TransportControls controls =
                new MediaControllerCompat(app, service.getMediaSession().getSessionToken()).getTransportControls();
        controls.pause();
        play(100);
        assertFalse(service.isPlaying());
        controls.play();
        play(100);
        assertTrue(service.isPlaying());
        controls.seekTo(1000);
        play(100);
        assertTrue(service.getCurrentPosition() >= 1000 && service.getCurrentPosition() < 1500);
        controls.skipToNext();
        play(100);
        assertEquals(picked.get(1), current());
        controls.skipToPrevious();
        play(100);
        assertEquals(picked.get(0), current());

        // The notification's buttons: previous, play/pause, next (the compact view), close.
        Notification notification = notification();
        assertEquals(picked.get(0), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(4, notification.actions.length);
        PendingIntent playPause = notification.actions[1].actionIntent;
        playPause.send();
        deliverStarts();
        assertFalse(service.isPlaying());
        notification().actions[2].actionIntent.send();
        deliverStarts();
        play(100);
        assertEquals(picked.get(1), current());
        notification().actions[0].actionIntent.send();
        deliverStarts();
        play(100);
        assertEquals(picked.get(0), current());

        controls.stop();
        play(100);
        assertNull(MediaService.getMediaPlayer());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A button of the removed notification, pressed late, finds nothing to play.
        playPause.send();
        deliverStarts();
        assertNull(MediaService.getMediaPlayer());
    }

    @Test
    public void closesAndComesBackFromTheFab() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_Player_Mode", true).apply();
        openPlayer(3);
        ((ListView) player.findViewById(R.id.listView)).performItemClick(null, 2, 0); // the demo, 4.1 s long
        play(100);

        // Two touches above the marker close the player; in foreground mode the music goes on.
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 0, 0));
        }
        assertTrue(player.isFinishing());
        assertTrue(service.isPlaying());
        // A browse screen that closes, and the track list turned, leave the music playing.
        main.findViewById(R.id.btn_artists).performClick();
        Robolectric.buildActivity(SortByTagActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy();
        Intent launch = main.getIntent();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Start.settle();
        assertTrue(service.isPlaying());

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        ViewGroup fab = main.findViewById(R.id.fab_player);
        assertEquals(View.VISIBLE, fab.getVisibility());
        for (int i = 0; i < fab.getChildCount(); i++) {
            if (fab.getChildAt(i) instanceof FloatingActionButton) {
                fab.getChildAt(i).performClick();
            }
        }
        ActivityController<PlayerActivity> back = open(shadowOf(main).getNextStartedActivity());
        ListView songs = back.get().findViewById(R.id.listView);
        assertEquals(3, songs.getCount());
        assertEquals(picked.get(2), current());
        assertTrue(service.isPlaying());
        assertEquals(service.getCurrentSong().getArtist(), notification().extras.getString(Notification.EXTRA_TEXT));

        // Closed from the notification, then the player is left (Home) and entered again: it
        // binds anew and asks the stopped service to continue.
        notification().actions[3].actionIntent.send();
        deliverStarts();
        assertNull(MediaService.getMediaPlayer());
        back.pause().stop().restart().resume();
        Start.settle();
        deliverStarts();
        assertEquals(3, songs.getCount());
    }

    @Test
    public void backBeforeOrAfterTheServiceConnects() throws Exception {
        openPlayer(2);
        PendingIntent next = notification().actions[2].actionIntent;
        player.onBackPressed();
        // Next, pressed late on the removed notification, finds no playlist.
        next.send();
        deliverStarts();
        assertNull(MediaService.getMediaPlayer());

        // Opened again and closed with Back before the service connects.
        ActivityController<PlayerActivity> early = Robolectric.buildActivity(PlayerActivity.class, player.getIntent()).create().start().resume();
        early.get().onBackPressed();
        early.pause().stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(early.get().serviceConnection));
    }

    @Test
    public void unreadableSongLeavesNoPlayer() throws Exception {
        openPlayer(3);
        // The second song's file can no longer be opened: the player's setDataSource throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service.getPlaylist().get(1).getPath()), new FileNotFoundException());
        player.findViewById(R.id.btn_next).performClick();
        play(100);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, service.getMediaSession().getController().getPlaybackState().getState());
        player.findViewById(R.id.btn_play).performClick();
        assertFalse(service.isPlaying());
        player.findViewById(R.id.btn_next).performClick();
        play(100);
        assertEquals(picked.get(2), current());
        assertTrue(service.isPlaying());
    }
}
