/*
 * Shows a list of tracks and drives their playback through a media service held by the base
 * activity. onCreate builds songList from the library and the file list passed in the intent, then
 * wires the seek bar, the button row that hides on scroll, and the FAB menu. Once the service
 * connects, startMediaPlayback either starts a new playlist or continues the one already running.
 * A handler runnable polls the service every second to move the seek bar, and it is stopped on
 * pause, on destroy and while the user drags. Static fields keep state across instances of this
 * screen.
 */
package com.mitarix.audiotagger.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionMenu;
import com.mitarix.audiotagger.BaseActivity;
import com.mitarix.audiotagger.Mp3Activity;
import com.mitarix.audiotagger.R;
import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.model.MusicProvider;
import com.mitarix.audiotagger.util.UtilBasic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PlayerActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Intent extra keys. MP3LIST carries the files to play, read as a List in getPlayerSongList,
     * and PLAYERACTIONBARTITLE carries the text stored in actionBarTitle.
     */
    public final static String MP3LIST = "MP3LIST";
    public final static String PLAYERACTIONBARTITLE = "PLAYERACTIONBARTITLE";
    public final static String CALLEDFROMACTIVTY = "CALLEDFROMACTIVTY";
    public final static String SORTINGFILTERSTRING = "SORTFILTER";

    /**
     * Set in onCreate to the most recently created screen, so getInstance returns null until a
     * first onCreate has run.
     */
    static PlayerActivity instance;
    private static boolean isCheckedShuffle = false;
    private static boolean isCheckedRepeat = false;

    MusicProvider provider;
    /**
     * Built in initFabMenu, which cancels the previous animator before making a new one, so
     * repeated calls leave only the newest animator driving the FAB icon.
     */
    ValueAnimator valueAnimator = null;

    /**
     * Replaced with a new list in each onCreate and filled by getPlayerSongList. The adapter holds
     * this same list object, so the entries added later are the rows shown.
     */
    public static ArrayList<PlayerSongInfo> songList = new ArrayList<>();
    /**
     * Holds the list returned by mediaService.getPlaylist() after shuffle has been applied.
     * getPlayingSongId searches it by path.
     */
    public static List<PlayerSongInfo> sortedSongList = new ArrayList<>();
    /**
     * Zeroed when a new session starts and incremented on each continue. Shuffle is sent again
     * only while it is 0, which means only on the first continue after a new session.
     */
    static int countSongPlayed = 0;
    public static ArrayList<PlayerSongInfo> playlist = new ArrayList<>();
    /**
     * Each touch event above the player marker counts, not only taps. A plain tap sends a down and
     * an up event, which together reach 2.
     */
    static int touchCounter = 0;      //counter to avoid err double press in show/hide playerview

    Context context;
    ListView songView;
    List<Mp3Info> tracklist = new ArrayList<>();
    PlayerAdapter adapter;
    String actionBarTitle;
    Handler handler;
    Runnable updateSeekBarRunnable;

    public static PlayerActivity getInstance() {
        return instance;
    }

    /**
     * Playback starts only from here, because startMediaPlayback uses mediaService without
     * checking it for null.
     */
    @Override
    protected void onMediaServiceConnected() {
        Timber.d("ztagger0: onMediaServiceConnected");
        startMediaPlayback();
    }

    @Override
    protected void onMediaServiceDisconnected() {
        Timber.d("ztagger0: onMediaServiceDisconnected");
    }

    private void updatePlayPauseButton() {
        if (isServiceBound && mediaService != null) {
        }
    }

    /**
     * Passes the list straight to the bound service, so mediaService must already be connected.
     */
    public void setPlaylist(ArrayList<PlayerSongInfo> playlist) {
        mediaService.setPlaylist(playlist);
    }

    /**
     * Does nothing until the service has a current song. It is called on every seek bar change, so
     * the title follows track changes during playback.
     */
    private void showPlayerTitle() {
        if (mediaService != null && mediaService.getCurrentSong() != null) {
            getSupportActionBar().setTitle(mediaService.getCurrentSong().getTitle());
            getSupportActionBar().setSubtitle(mediaService.getCurrentSong().getArtist());
        }
    }

    /**
     * Two paths. A new session sends songList to the service and plays index 0. A running session
     * (the screen shown again, or reopened from the FAB) continues the service's current playlist.
     * Without a playlist nothing is started.
     */
    public void startMediaPlayback() {
        // One intent serves both startService and bindService. Its action tells the service
        // whether to begin a new playlist or continue the current one.
        Intent intent = new Intent(PlayerActivity.this, MediaService.class);

        if (!isPlayerRunning) {
            countSongPlayed = 0;
            isPlayerRunning = true;

            // startService delivers its intent asynchronously, so the playlist is handed to the
            // bound service directly, allowing playSong(0) below to act on it at once.
            setPlaylist(songList);

            intent.setAction("ACTION_PLAY_NEW_PLAYLIST");
            intent.putExtra("playlist", songList);
            intent.putExtra("startIndex", 0);
            startService(intent);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            mediaService.playSong(0);
            // Shuffle state is passed after playSong(0), so song 0 leads the shuffled order.
            mediaService.toggleShuffle(isPlayerShuffle);
            ((ImageButton) findViewById(R.id.btn_play)).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause));

            Timber.d("ztagger0: startMusicPlayback isPlayerRunning false");
            startSeekBarUpdates();
            // Read after toggleShuffle, so the list holds the order the service will actually
            // play.
            sortedSongList = mediaService.getPlaylist();
        } else if (mediaService.getPlaylist() != null) {

            if (countSongPlayed == 0) {
                mediaService.toggleShuffle(isPlayerShuffle);
            }
            sortedSongList = mediaService.getPlaylist();

            intent.setAction("ACTION_PLAY_CONTINUE");
            intent.putExtra("playlist", (Serializable) mediaService.getPlaylist());
            startService(intent);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            // Rebuilt here because the call in onCreate may have run before the service connected,
            // leaving the play icon and times at their layout defaults.
            initFabMenu();
            Timber.d("ztagger0: startMusicPlayback isPlayerRunning true %d", ++countSongPlayed);

            startSeekBarUpdates();

            if (mediaService != null && mediaService.getCurrentSong() != null) {
                // A song's id is its index in songList (set in getPlayerSongList), so this scrolls
                // the list to the row of the current song.
                songView.setSelection(mediaService.getCurrentSong().getId());
            }
        }
    }

    /**
     * Finds the song's position by path in sortedSongList and returns the id of the service
     * playlist entry at that position. A position above 0 maps to an id; any other result gives
     * -1.
     */
    private int getPlayingSongId(PlayerSongInfo songi) {
        int songPosition = new UtilBasic(context).getSongPosition(songi.getPath(), sortedSongList);
        if (songPosition > 0) {
            return mediaService.getPlaylist().get(songPosition).getId();
        } else
            return -1;
    }

    public Context getContext(){
        return context;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Playback is stopped and the playlist cleared only outside foreground player mode. In
        // foreground mode, music keeps playing after the screen closes. Before the service has
        // connected, the screen has no service to stop.
        if (!isPlayerModeForeground && mediaService != null) {
            mediaService.setPlaylist(null);
            mediaService.stopProgressUpdater();
            mediaService.stopPlayback();
            // Clearing the flag makes the next opening of the player start a new session instead
            // of continuing.
            isPlayerRunning = false;
        }
    }

    /**
     * The adapter is created after songList is replaced and before getPlayerSongList fills it, so
     * the rows come from that same list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);
        this.context = this;
        instance = this;

        songList = new ArrayList<>();

        songView = (ListView) findViewById(R.id.listView);
        songView.setOnItemClickListener(this);
        songView.setOnItemLongClickListener(this);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        TextView txt_playingTime = (TextView) findViewById(R.id.txt_playingTime);
        TextView txt_duration = (TextView) findViewById(R.id.txt_duration);
        LinearLayout layoutPlayerButtons = (LinearLayout) findViewById(R.id.layoutPlayerButtons);

        adapter = new PlayerAdapter(PlayerActivity.this, songList);
        songView = (ListView) findViewById(R.id.listView);
        songView.setAdapter(adapter);
        songView.setOnItemClickListener(this);

        if (getIntent().hasExtra(PLAYERACTIONBARTITLE)) {
            actionBarTitle = getIntent().getStringExtra(PLAYERACTIONBARTITLE);
        }

        Timber.d("ztagger0: OnCreate()");
        getPlayerSongList(savedInstanceState);

        //seekbar, time
        handler = new Handler();
        // Reposts itself every 1000 ms whether or not anything is playing, and stops only when
        // removed from the handler. Setting the progress fires onProgressChanged, which updates
        // the time labels.
        updateSeekBarRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaService != null && mediaService.isPlaying()) {
                    int currentPosition = mediaService.getCurrentPosition();
                    int duration = mediaService.getDuration();

                    // Skips updates while the service reports no duration, so the bar's maximum is
                    // never set to 0.
                    if (duration > 0) {
                        seekBar.setMax(duration);
                        seekBar.setProgress(currentPosition);
                    }
                }
                handler.postDelayed(this, 1000);
            }
        };

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaService != null) {
                    showPlayerTitle();
                    txt_playingTime.setText(formatTime(progress));
                    txt_duration.setText(String.valueOf(formatTime(mediaService.getDuration())));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops polling while the thumb is held, so the runnable cannot move it away from
                // the user's finger.
                handler.removeCallbacks(updateSeekBarRunnable);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to where the thumb was released and then resumes polling. Without a
                // service, polling is not restarted.
                if (mediaService != null) {
                    mediaService.seekTo(seekBar.getProgress());
                    handler.post(updateSeekBarRunnable);
                }
            }
        });

        //expand/hide player buttons on scroll top/bottom
        songView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With 4 or fewer rows the button row is never toggled. With more rows it is
                // hidden during any scroll or fling and shown again once the list is idle.
                if (adapter.getCount() > 4) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        layoutPlayerButtons.setVisibility(View.VISIBLE);
                    } else {
                        layoutPlayerButtons.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        initFabMenu();
    }

    /**
     * Each call posts the runnable once more. stopSeekBarUpdates clears every pending post of it
     * through removeCallbacks.
     */
    public void startSeekBarUpdates() {
        handler.post(updateSeekBarRunnable);
    }
    public void setSeekBarPositions(int progress) {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setProgress(progress);
    }

    public void stopSeekBarUpdates() {
        handler.removeCallbacks(updateSeekBarRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the service connects, polling is left to startMediaPlayback.
        if (mediaService != null) {
            startSeekBarUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callback ends the self-reposting loop while the screen is not visible.
        stopSeekBarUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopSeekBarUpdates();
        // Stops the FAB icon animation, which repeats without end.
        valueAnimator.cancel();
    }

    /**
     * Integer division truncates to whole seconds, and minutes are not wrapped into hours. For
     * example, 3725000 ms becomes 3725 s, which is 62 min and 5 s, shown as "62:05".
     */
    private String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Timber.d("ztagger0: PlayerActivity onItemClick");
        if (mediaService != null) {
            // The row position is passed to playSong unchanged, as an index into the service's
            // playlist.
            mediaService.playSong(position);
        }
    }

    /**
     * Builds songList from the tracks named in playerFiles. An MP3LIST extra starts a new session,
     * unless the screen is created again (turned); without it (returning from the notification),
     * the playerFiles already held are reused. Each entry's id is its position in songList; a path
     * that is not in the library is skipped.
     */
    private void getPlayerSongList(Bundle savedInstanceState) {
        try {
            // Uses the provider's cached tracks when it has any, and falls back to a database
            // query otherwise.
            provider = MusicProvider.getInstance();
            if (provider.getTrackItemsCount() > 0) {
                tracklist = provider.getTracks();
            } else {
                tracklist = provider.queryTracksFromDB(0, 0);
            }

            if (getIntent().hasExtra(MP3LIST)) {
                if (savedInstanceState == null) isPlayerRunning = false;
                // playerFiles belongs to the base activity. Replacing it here keeps the list
                // available for a later return without the extra.
                playerFiles = ((List) getIntent().getSerializableExtra(MP3LIST));

                for (int i = 0; i < playerFiles.size(); i++) {

                    // getListPosition returns -1 for a path it cannot find, and such a file is
                    // skipped below.
                    int songIndex = new UtilBasic(PlayerActivity.this).getListPosition(playerFiles.get(i), MusicProvider.getInstance().getTracks());

                    if (songIndex != -1) {
                        Mp3Info song = tracklist.get(songIndex);
                        // The id is songList.size() before adding, so ids stay consecutive even
                        // when paths are skipped. For example, files A, missing B and C get ids 0
                        // and 1. A song id that is not a number throws here; the catch below then
                        // keeps only the entries added so far.
                        PlayerSongInfo playerSongInfo = new PlayerSongInfo(songList.size(), song.getPath(), Integer.parseInt(song.getSongId()), song.getTitle(), song.getArtist(), "", song.getDuration());
                        songList.add(playerSongInfo);
                    }
                }
                Timber.d("ztagger0: hasExtra(MP3LIST)");
            } else {
                // Without the extra, the screen is returning to a running session, so
                // startMediaPlayback will continue it instead of restarting.
                isPlayerRunning = true;
                Timber.d("ztagger0: Back from Notification...");
                for (int i = 0; i < playerFiles.size(); i++) {

                    int songIndex = new UtilBasic(PlayerActivity.this).getListPosition(playerFiles.get(i), MusicProvider.getInstance().getTracks());

                    if (songIndex != -1) {
                        Mp3Info song = tracklist.get(songIndex);
                        PlayerSongInfo playerSongInfo = new PlayerSongInfo(songList.size(), song.getPath(), Integer.parseInt(song.getSongId()), song.getTitle(), song.getArtist(), "", song.getDuration());
                        songList.add(playerSongInfo);
                        Timber.d("ztagger6: player add songs");
                    }
                }
                songView.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The rect is first filled with the window bounds and then overwritten with the marker's
        // bounds. Only the marker's bottom edge is compared with the touch Y.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getGlobalVisibleRect(dialogBounds);
        int playerViewFromY = (int) event.getY();
        findViewById(R.id.playerViewMarker).getGlobalVisibleRect(dialogBounds);

        if (playerViewFromY < dialogBounds.bottom) {
            if (++touchCounter >= 2) {
                touchCounter = 0;

                // Same shutdown as onBackPressed: outside foreground mode, playback is stopped and
                // the session marked as not running.
                if (!isPlayerModeForeground && mediaService != null) {
                    mediaService.setPlaylist(null);
                    mediaService.stopProgressUpdater();
                    mediaService.stopPlayback();
                    isPlayerRunning = false;
                }

                finish();
                // Passing 0 for both animations closes the screen without a transition.
                overridePendingTransition(0, 0);

                String topActivity = UtilBasic.getTopActivity(context);
                // If the player still runs and Mp3Activity is on top, that screen's player button
                // is updated. Otherwise this activity's own visibility method is called.
                if (isPlayerRunning() && topActivity.equals("com.mitarix.audiotagger.Mp3Activity")) {
                    Mp3Activity.getInstance().setsMp3ActivityPlayerButtonVisibility();
                } else {
                    this.setPlayerButtonVisibility();
                }
            }
        }

        // The event is still dispatched, so views below also receive the touch.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Called from onCreate and on every continue. The click listeners set here replace the earlier
     * ones, and the icons and times are refreshed from the service's state at the time of the
     * call.
     */
    public void initFabMenu() {
        if (valueAnimator != null) {
            valueAnimator.cancel();
            Timber.d("ztagger0: PLAYERACTIVITY valueAnimator CANCELED.");
        }

        Timber.d("ztagger0: PLAYERACTIVITY initFabMenu");
        final FloatingActionMenu fabMenu = findViewById(R.id.fab_menu_player);
        ImageButton btn_prev = (ImageButton) findViewById(R.id.btn_prev);
        ImageButton btn_play = (ImageButton) findViewById(R.id.btn_play);
        ImageButton btn_next = (ImageButton) findViewById(R.id.btn_next);
        TextView txt_playingTime = (TextView) findViewById(R.id.txt_playingTime);
        TextView txt_duration = (TextView) findViewById(R.id.txt_duration);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);

        fabMenu.setVisibility(View.VISIBLE);
        btn_play.setVisibility(View.VISIBLE);

        if (mediaService != null) {
            if (mediaService.isPlaying()) {
                btn_play.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause));
            } else {
                btn_play.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_music_player));
            }

            int position = mediaService.getCurrentPosition();
            int duration = mediaService.getDuration();

            // The polling runnable only updates while playing, so a paused track with some
            // progress gets its bar and times set once here.
            if (position > 0 && !mediaService.isPlaying()) {
                txt_playingTime.setText(formatTime(mediaService.getCurrentPosition()));
                txt_duration.setText(String.valueOf(formatTime(mediaService.getDuration())));
                seekBar.setMax(duration);
                seekBar.setProgress(position);
            }
        }

        fabMenu.setClosedOnTouchOutside(true);

        fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu's main button is toggled without animation and then acts as play/pause,
                // in the same way as btn_play.
                fabMenu.setIconAnimated(false);
                fabMenu.setAnimated(false);
                fabMenu.toggle(false);

                if (mediaService != null) {
                    // The icon is chosen from the state before the toggle: a playing song is
                    // paused and shows the play icon.
                    if (mediaService.isPlaying()) {
                        mediaService.togglePlayPause();
                        btn_play.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_music_player));
                    } else {
                        mediaService.togglePlayPause();
                        btn_play.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause));
                    }
                }
            }
        });

        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaService != null) {
                    if (mediaService.isPlaying()) {
                        mediaService.togglePlayPause();
                        btn_play.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_music_player));
                    } else {
                        mediaService.togglePlayPause();
                        btn_play.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause));
                    }
                }
            }
        });

        btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaService != null) {
                    // After skipping, the list scrolls to the new song's row and the title is
                    // refreshed.
                    mediaService.playPreviousSong();

                    if (mediaService != null && mediaService.getCurrentSong() != null) {
                        songView.setSelection(mediaService.getCurrentSong().getId());
                        showPlayerTitle();
                    }
                }
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaService != null) {
                    mediaService.playNextSong();

                    if (mediaService != null && mediaService.getCurrentSong() != null) {
                        songView.setSelection(mediaService.getCurrentSong().getId());
                        showPlayerTitle();
                    }
                }
            }
        });

        //initialize the valueAnimator, values and duration
        valueAnimator = ValueAnimator.ofInt(0, 6).setDuration(1500);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setInterpolator(new LinearInterpolator());

        final int[] ids = new int[]{R.drawable.ic_play_anim1
                , R.drawable.ic_play_anim2
                , R.drawable.ic_play_anim3
                , R.drawable.ic_play_anim4
                , R.drawable.ic_play_anim5
                , R.drawable.ic_play_anim6
                , R.drawable.ic_play_anim7};

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // The drawable is set only when the frame number changes, not on every animation tick.
            int lastFrame = -1;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int frameNo = (int) animation.getAnimatedValue();
                if (mediaService != null) {
                    if (mediaService.isPlaying()) {
                        if (lastFrame != frameNo) {
                            fabMenu.getMenuIconView().setImageDrawable(getResources().getDrawable(ids[frameNo]));
                            lastFrame = frameNo;
                        }
                    } else {
                        // While paused, the first frame is shown as a static icon.
                        fabMenu.getMenuIconView().setImageDrawable(getResources().getDrawable(ids[0]));
                    }
                }
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                valueAnimator.cancel();
            }
        });
        valueAnimator.start();
        Timber.d("ztagger0: valueAnimator.start()");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }
}
