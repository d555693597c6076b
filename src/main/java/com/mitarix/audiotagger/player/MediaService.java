package com.mitarix.audiotagger.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mitarix.audiotagger.BaseActivity;
import com.mitarix.audiotagger.EmptyActivity;
import com.mitarix.audiotagger.R;
import com.mitarix.audiotagger.model.MusicProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import timber.log.Timber;

/**
 * Started and bound service that owns the player, the current playlist and the shuffle state. It
 * mirrors playback into a MediaSession and a foreground notification.
 */
public class MediaService extends Service {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "MusicPlayerChannel";

    /**
     * Static, so one player is shared by every instance and reachable through getMediaPlayer. It
     * is null until the first playSong and nulled again by stopPlayback or when a song's file
     * cannot be opened, so every use checks for null.
     */
    private static MediaPlayer mediaPlayer;
    public List<PlayerSongInfo> currentPlaylist;
    /**
     * -1 means no current song. getCurrentSong returns null for this or any other index outside
     * the playlist.
     */
    private int currentSongIndex = -1;

    private Handler handler;
    private Runnable progressUpdater;

    MediaSessionCompat mediaSession = null;
    PlaybackStateCompat.Builder playbackStateBuilder = null;

    private boolean isShuffleMode = false;
    // This list holds the songs in their shuffled order
    private List<PlayerSongInfo> currentShuffledPlaylist;
    // This index tracks the current position within currentShuffledPlaylist
    private int currentShuffleIndex = -1;
    // Stack of shuffle positions played so far
    private Stack<Integer> playedHistory = new Stack<>();

    private final IBinder binder = new MusicBinder();

    String caption = "Player";

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();

        // A Handler built without a Looper uses the calling thread's looper. onCreate runs on the
        // main thread, so the progress updates run there too.
        handler = new Handler();
        setupProgressUpdater();

        // buildNotification reads this session's token. The session must therefore exist before
        // onStartCommand posts the first notification, and onCreate always runs before it.
        mediaSession = new MediaSessionCompat(this, "MediaServiceTag");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // External controllers only offer the actions listed here. Without ACTION_SEEK_TO, a
        // system seek bar would not reach onSeekTo.
        playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SEEK_TO
                );

        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                // The guard keeps play and pause requests idempotent. togglePlayPause only flips
                // the state, so a repeated play would otherwise pause.
                if (!isPlaying()) togglePlayPause(); // Resume playback if paused
            }
            @Override
            public void onPause() {
                super.onPause();
                if (isPlaying()) togglePlayPause(); // Pause playback
            }
            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                playNextSong();
            }
            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                playPreviousSong();
            }
            @Override
            public void onSeekTo(long pos) { // This handles external seek requests (e.g. from system media controls)
                super.onSeekTo(pos);
                Log.d("MediaSessionCallback", "onSeekTo: " + pos);
                if (mediaPlayer != null) {
                    // The session passes a long in milliseconds, while MediaPlayer.seekTo takes an
                    // int in milliseconds.
                    mediaPlayer.seekTo((int) pos);
                    updatePlaybackState(); // Update session state after seek
                }
            }
            @Override
            public void onStop() {
                super.onStop();
                stopPlayback();
            }
        });
        mediaSession.setActive(true); // Make the session active

    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * Returns 0 without a player, so UI callers need no null check.
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            updatePlaybackState(); // Update session state after seek
        }
    }
    private void startProgressUpdater() {
        // Removing first keeps repeated starts from stacking several one-second loops on the
        // handler.
        handler.removeCallbacks(progressUpdater); // Remove any old ones first
        handler.post(progressUpdater);
    }

    private void setupProgressUpdater() {
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // The loop keeps rescheduling itself while paused but publishes nothing. Only
                // stopProgressUpdater ends it.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    updatePlaybackState(); // This sends both state and position
                }
                handler.postDelayed(this, 1000); // Update every second
            }
        };
    }

    /**
     * With no player the state is STOPPED at position 0. Otherwise it is PLAYING or PAUSED at the
     * player's position. The initial STATE_NONE is always overwritten.
     */
    private void updatePlaybackState() {

        // Determine the state (playing, paused, etc.)
        int state = PlaybackStateCompat.STATE_NONE;
        if (mediaPlayer != null) {
            state = mediaPlayer.isPlaying()
                    ? PlaybackStateCompat.STATE_PLAYING
                    : PlaybackStateCompat.STATE_PAUSED;
        } else {
            state = PlaybackStateCompat.STATE_STOPPED;
        }

        long currentPosition = 0;
        if (mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition();
        }


        // A speed of 1.0 lets controllers advance the position themselves between the one-second
        // updates.
        playbackStateBuilder.setState(state, currentPosition, 1.0f); // Speed = 1.0f for normal playback

        // onDestroy releases and nulls the session, and this guard covers calls made after that.
        if (mediaSession != null) {
            mediaSession.setPlaybackState(playbackStateBuilder.build());
        }
    }
    public void stopProgressUpdater() {
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start command, before the action is handled. Creating the
        // channel first means it exists when the notification is posted. Creating it again with
        // the same values changes nothing.
        createNotificationChannel();
        // Run as a foreground service
        startForeground(NOTIFICATION_ID, buildNotification("")); // Initial empty notification, will update


        // Because of START_STICKY, the system may restart the service with a null intent. In that
        // case only the foreground notification is posted.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "ACTION_PLAY_PAUSE":
                        togglePlayPause();
                        // Without a current song (nothing played yet, or stopped) there is no artist to show.
                        updateNotification(getCurrentSong() != null ? getCurrentSong().getArtist() : "");
                        break;
                    case "ACTION_PLAY_NEXT_SONG":
                        playNextSong();
                        updateNotification(getCurrentSong() != null ? getCurrentSong().getArtist() : "");
                        break;
                    case "ACTION_PLAY_PREVIOUS_SONG":
                        playPreviousSong();
                        updateNotification(getCurrentSong() != null ? getCurrentSong().getArtist() : "");
                        break;
                    case "ACTION_PLAY_CLOSE_PLAYER":
                        stopPlayback();
                        break;
                    case "ACTION_PLAY_NEW_PLAYLIST":
                        // The extra must hold a Serializable List, such as an ArrayList. The field
                        // is assigned before the null check, so a missing extra leaves
                        // currentPlaylist null. This case only stores the list and the index, and
                        // playback begins when playSong is called.
                        currentPlaylist = (List<PlayerSongInfo>) intent.getSerializableExtra("playlist");
                        int newIndex = intent.getIntExtra("startIndex", 0);

                        if (currentPlaylist != null && !currentPlaylist.isEmpty()) {
                            this.setPlaylist(currentPlaylist);
                            this.currentSongIndex = newIndex;
                            updateNotification(currentPlaylist.get(newIndex).getArtist());
                        }
                        break;
                    case "ACTION_PLAY_CONTINUE":
                        // This replaces the playlist from the extra and shows the current song's
                        // artist again in the notification. Playback is left as it is.
                        currentPlaylist = (List<PlayerSongInfo>) intent.getSerializableExtra("playlist");
                        updateNotification(getCurrentSong() != null ? getCurrentSong().getArtist() : "");

                        if (currentPlaylist != null ) {

                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                Timber.d("ztagger8: ACTION_PLAY_CONTINUE isPlaying() true");

                            }

                        }else {
                            Timber.d("ztagger8: ACTION_PLAY_CONTINUE isPlaying() playlist empty");


                        }
                        break;
                }
            }
        }
        return START_STICKY; // Keep the service running until explicitly stopped
    }
    public void setPlaylist(List<PlayerSongInfo> playlist) {
        this.currentPlaylist = playlist;
    }

    public List<PlayerSongInfo> getPlaylist() {
        return this.currentPlaylist;
    }

    /**
     * Null when there is no playlist or the index is out of range, including before the first
     * song.
     */
    public PlayerSongInfo getCurrentSong() {
        if (currentPlaylist != null && currentSongIndex >= 0 && currentSongIndex < currentPlaylist.size()) {
            return currentPlaylist.get(currentSongIndex);
        }
        return null;
    }

    public static MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * onBind returns this binder, which hands callers the running service instance.
     */
    public class MusicBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    public class PlayerBinder extends Binder {
        MediaService getService() {
            return MediaService.this;
        }
    }

    /**
     * A null playlist or an out-of-range index does nothing. In shuffle mode the shuffle position
     * is matched to the chosen song by song ID. If no match is found, the shuffle position is left
     * unchanged.
     */
    public void playSong(int index) {
        if (currentPlaylist != null && index >= 0 && index < currentPlaylist.size()) {
            currentSongIndex = index;

            // --- UPDATE STACK/HISTORY FOR SHUFFLE MODE ---
            if (isShuffleMode) {
                int newShufflePosition = -1;
                // Find the index of the song we selected within the shuffled playlist
                for (int i = 0; i < currentShuffledPlaylist.size(); i++) {
                    if (currentShuffledPlaylist.get(i).getSongId() == currentPlaylist.get(currentSongIndex).getSongId()) {
                        newShufflePosition = i;
                        break;
                    }
                }

                if (newShufflePosition != -1) {
                    currentShuffleIndex = newShufflePosition;
                    // Add the new song to the history stack if it's not already the top
                    if (playedHistory.isEmpty() || playedHistory.peek() != currentShuffleIndex) {
                        playedHistory.push(currentShuffleIndex);
                    }
                }
            } else {
                // Normal mode, no need for complex history, so clear it.
                playedHistory.clear();
            }
            // ---------------------------------------------

            PlayerSongInfo newSong = currentPlaylist.get(currentSongIndex);

            // The player and its listeners are created once. Later calls use reset, which returns
            // the player to the Idle state that setDataSource requires.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                Log.d("ztagger5:","MediaPlayer Audio Session ID: " + mediaPlayer.getAudioSessionId());
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());

                // This runs when prepareAsync completes. Metadata is built here because the
                // duration is only valid once the player is prepared.
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                    updateMediaMetadata();
                    updatePlaybackState();
                    startProgressUpdater();
                    updateNotification(getCurrentSong().getArtist());
                });

                // Reaching the end of a song moves to the next one. After the last song the
                // playlist loops only in repeat mode (pref_Player_RepeatMode); otherwise the session
                // and the notification show that nothing plays.
                mediaPlayer.setOnCompletionListener(mp -> {
                    if (BaseActivity.isPlayerRepeat || (isShuffleMode ? currentShuffleIndex : currentSongIndex) < currentPlaylist.size() - 1) playNextSong();
                    else {
                        updatePlaybackState();
                        updateNotification(getCurrentSong().getArtist());
                    }
                });
            } else {
                mediaPlayer.reset();
            }

            try {
                // On IOException prepare is never reached, so nothing starts. The player, which
                // could then neither start nor stop, is released and the session shows STOPPED.
                // The notification below still shows the new song.
                mediaPlayer.setDataSource(newSong.getPath());
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                updatePlaybackState();
            }
            // This notification is posted before preparation finishes and is replaced again in the
            // prepared listener.
            updateNotification(newSong.getArtist()); // Update notification immediately for UI responsiveness
        }
    }
    /**
     * Does nothing without a player. Every notify uses the same ID, so the last text wins:
     * "Playing: " plus the title, or "Paused".
     */
    public void togglePlayPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                stopProgressUpdater();
                updateNotification(getCurrentSong().getArtist());
            } else {

                mediaPlayer.start();
                startProgressUpdater();
                updateNotification(getCurrentSong().getArtist());
            }

            updatePlaybackState();
            updateNotification(isPlaying() ? "Playing: " + getCurrentSong().getTitle() : "Paused");
        }
    }
    /**
     * Advances one step in shuffled order. If there is no shuffled list, toggleShuffle switches
     * shuffle off and the next song is chosen linearly.
     */
    private void moveToNextShuffledSong(){
        if (currentShuffledPlaylist == null || currentShuffledPlaylist.isEmpty()) {
            Log.e("PlayerService", "Shuffle mode on, but shuffled playlist is empty!");
            toggleShuffle();
            playNextSong();

            return;
        }
        currentShuffleIndex++;
        if (currentShuffleIndex >= currentShuffledPlaylist.size()) {
            // The list is reshuffled in place after its last entry, so each pass has a new order.
            // With 5 songs, the step after position 4 reshuffles and returns to 0, and the history
            // starts over.
            Collections.shuffle(currentShuffledPlaylist);
            currentShuffleIndex = 0;
            playedHistory.clear(); // Clear history if looping shuffled playlist
        }

        currentSongIndex = currentShuffledPlaylist.get(currentShuffleIndex).getId();
        currentSongIndex = currentPlaylist.get(currentSongIndex).getId();
        playedHistory.push(currentShuffleIndex); // Add current song to history
        return ;

    }
    public void playNextSong() {

        if (currentPlaylist == null || currentPlaylist.isEmpty()) {
            Log.d("PlayerService", "Playlist is empty, cannot play next song.");
            return;
        }


        if (isShuffleMode) {

            moveToNextShuffledSong();

        } else {
            // Linear order wraps: with 3 songs, index 2 moves to 0.
            currentSongIndex++;
            if (currentSongIndex >= currentPlaylist.size()) {
                currentSongIndex = 0;
            }
        }
        playSong(currentSongIndex); // Play the song after index adjustment
    }
    public void playPreviousSong() {
        if (currentPlaylist == null || currentPlaylist.isEmpty()) {
            return;
        }
        if (isShuffleMode) {
            // Steps back through the shuffle history; the first song of the history plays again.
            if (playedHistory.size() > 1) {
                playedHistory.pop();
                currentShuffleIndex = playedHistory.peek();
                currentSongIndex = currentShuffledPlaylist.get(currentShuffleIndex).getId();
            }
        } else {

            if (currentSongIndex >= currentPlaylist.size()) {
                currentSongIndex = 0;
            }
            else{
                // Steps back one and wraps: with 3 songs, index 0 becomes (0 - 1 + 3) % 3 = 2.
                currentSongIndex = (currentSongIndex - 1 + currentPlaylist.size()) % currentPlaylist.size();
            }
        }

        playSong(currentSongIndex);

    }

    /**
     * A released player cannot be reused, so the field is nulled and the next playSong creates a
     * new one. The state is published after nulling, so the session reports STOPPED. The service
     * then leaves the foreground and stops itself.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Stop the progress updater
        stopProgressUpdater();
        updatePlaybackState(); // This will set state to STATE_STOPPED if mediaPlayer is null


        // Stop the foreground service and remove its notification
        stopForeground(true); // true means remove notification
        stopSelf(); // Stop the service itself
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopProgressUpdater();
        // The session is released only after stopPlayback, because stopPlayback publishes the
        // STOPPED state through it.
        stopPlayback();

        if(mediaSession != null)
        {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist, and are required, from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Music Player Channel";
            String description = "Channel for music playback notifications";
            int importance = NotificationManager.IMPORTANCE_LOW; // Low importance to avoid sound/vibration when media starts
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String trackInfo) {
        // Create PendingIntents for control actions
        Intent contentIntent = new Intent(this, EmptyActivity.class);
        // Every PendingIntent uses request code 0. Their different actions keep them apart, so
        // giving two of them the same action would make them share one PendingIntent. Recent
        // Android versions require an explicit mutability flag such as FLAG_IMMUTABLE.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent playPauseIntent = new Intent(this, MediaService.class);
        playPauseIntent.setAction("ACTION_PLAY_PAUSE");
        PendingIntent playPausePendingIntent = PendingIntent.getService(this, 0, playPauseIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent nextIntent = new Intent(this, MediaService.class);
        nextIntent.setAction("ACTION_PLAY_NEXT_SONG");
        PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent prevIntent = new Intent(this, MediaService.class);
        prevIntent.setAction("ACTION_PLAY_PREVIOUS_SONG");
        PendingIntent prevPendingIntent = PendingIntent.getService(this, 0, prevIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent closeIntent = new Intent(this, MediaService.class);
        closeIntent.setAction("ACTION_PLAY_CLOSE_PLAYER");
        PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);

        Bitmap albumArtBitmap = null;
        PlayerSongInfo currentSong = getCurrentSong(); // Get the current song being played
        if (currentSong != null && currentSong.getPath() != null) {
            // Load the album art from the song's media file
            albumArtBitmap = MusicProvider.getInstance().getBitmapFromMediaFile(currentSong.getPath());
        }

        // Fall back to the app icon when there is no album art
        if (albumArtBitmap == null) {
            albumArtBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher) // Set your app's small icon
                .setContentText(trackInfo)
                .setContentIntent(contentPendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mediaSession.getSessionToken())) // Link with the MediaSession
                // The buttons, in the order the compact view names them (0, 1, 2), then close.
                .addAction(R.drawable.ic_action, "Previous", prevPendingIntent)
                .addAction(isPlaying() ? R.drawable.ic_pause : R.drawable.ic_music_player, isPlaying() ? "Pause" : "Play", playPausePendingIntent)
                .addAction(R.drawable.ic_action, "Next", nextPendingIntent)
                .addAction(R.drawable.ic_delete_black, "Close", closePendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true); // Make it ongoing (not swipable)

        if (albumArtBitmap != null) {
            builder.setLargeIcon(albumArtBitmap);
        }

        if (currentSong != null) {
            // The assignment also stores the title in caption.
            builder.setContentTitle(caption = currentSong.getTitle());
        }
        else{
            builder.setAutoCancel(true);
        }

        if (currentSong != null) {
            Timber.d("ztagger5: Notification SET ICONS");
        }

        return builder.build();
    }
    // This method will be called whenever the current song changes and its metadata is loaded/updated.
    private void updateMediaMetadata() {
        PlayerSongInfo newSong = getCurrentSong();
        if (newSong == null) {
            mediaSession.setMetadata(null);
            return;
        }

        long duration = (mediaPlayer != null) ? mediaPlayer.getDuration() : 0;

        MediaMetadataCompat.Builder memediaMetadataBuilder = new MediaMetadataCompat.Builder();
        memediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, newSong.getTitle());
        memediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, newSong.getArtist());
        memediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);



        mediaSession.setMetadata(memediaMetadataBuilder.build());
    }

    private void updateNotification(String trackInfo) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a second
        // one.
        notificationManager.notify(NOTIFICATION_ID, buildNotification(trackInfo));
    }
    /**
     * Net effect: shuffle ends up equal to the argument. toggleShuffle(true) sets false, then
     * toggles to true, and the shuffled list is rebuilt.
     */
    public void toggleShuffle(boolean shuffleOn) {
           isShuffleMode = !shuffleOn;
            toggleShuffle();
    }
    public void toggleShuffle() {
        isShuffleMode = !isShuffleMode;
        if (isShuffleMode) {
            // Create a shuffled copy of the current playlist
            currentShuffledPlaylist = new ArrayList<>(currentPlaylist);
            Collections.shuffle(currentShuffledPlaylist);

            // Reset shuffle index
            currentShuffleIndex = -1;

            // If there is a current song, move it to the front of the shuffled list
            if (getCurrentSong() != null && currentShuffledPlaylist != null) {
                // Moving the current song to the front of the shuffled copy lets shuffling continue
                // from the track already playing with every other song still ahead, and the history
                // starts with it.
                for (int i = 0; i < currentShuffledPlaylist.size(); i++) {
                    if (currentShuffledPlaylist.get(i).getSongId() == currentPlaylist.get(currentSongIndex).getSongId()) {
                        Collections.swap(currentShuffledPlaylist, 0, i);
                        break;
                    }
                }
            }
            // Start from 0: the current song, or the first shuffled song when none was playing
            if (currentShuffleIndex == -1 && !currentShuffledPlaylist.isEmpty()) {
                currentShuffleIndex = 0;
            }

            // Add the initial song (or the first shuffled song) to the history
            playedHistory.clear();
            if (currentShuffleIndex != -1) { // Ensure a valid index before pushing
                playedHistory.push(currentShuffleIndex);
            }

        } else {
            // Revert to original order
            currentShuffledPlaylist = null; // Not needed in normal mode
            currentShuffleIndex = -1;
            playedHistory.clear(); // No history needed for normal linear mode
        }

        // The notification text becomes "Shuffle On" or "Shuffle Off" until the next update.
        updateNotification("Shuffle " + (isShuffleMode ? "On" : "Off"));
    }

    // Getter for current shuffle mode state
    public boolean isShuffleModeOn() {
        return isShuffleMode;
    }

}
