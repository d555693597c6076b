/*
 * Reads music rows from Android's MediaStore into Mp3Info records, keeps them in one static shared
 * track list, and writes tag changes, row deletions and album art changes back to MediaStore and
 * to a private thumbnail folder. The constructor registers the instance that getInstance hands out
 * and casts its context to Activity, so one must be built from an Activity before any static-style
 * access. The list is filled either directly by queryTracksFromDB or by the job from
 * executeQueryAllTracksFromDB, whose doWork collects rows into a list that its doUIAfter sorts
 * through the main screen's adapter and publishes. Cover art comes from pictures embedded in the
 * audio files and is held in a static LruCache measured in kilobytes.
 */
package com.mitarix.audiotagger.model;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.collection.LruCache;

import com.mitarix.audiotagger.BaseActivity;
import com.mitarix.audiotagger.MainActivity;
import com.mitarix.audiotagger.util.FileUtil;
import com.mitarix.audiotagger.util.JobRunner;
import com.mitarix.audiotagger.util.UtilBasic;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * Extends BaseActivity for the inherited mSharedPreferences, sortingCriteria, updateMessage and
 * SORT_BY constants used below; the instance is built with new from a caller's Activity context.
 */
public class MusicProvider extends BaseActivity {

	/**
	 * Used for every content resolver call and for the app files directory that holds the
	 * albumthumbs folder.
	 */
	private final Context context;
    /**
     * Static and set by each constructor call, so getInstance returns the most recently built
     * provider, or null before any was built.
     */
    private static MusicProvider provider;

    /**
     * Static, so every instance shares one track list; setTracks stores the caller's reference, so
     * later changes through either reference show in both.
     */
    private static List<Mp3Info> mList = new ArrayList<>();

    // an eighth of the app's memory, counted in kilobytes
    private static int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
    /**
     * Capacity and sizeOf are both in kilobytes. Example: a 256 MB heap gives 262144 KB / 8 =
     * 32768 KB; a 300x300 ARGB_8888 cover is 360000 bytes, which sizeOf counts as 351 KB, so about
     * 93 such covers fit before the least recently used ones are evicted.
     */
    private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Integer division rounds down, so a bitmap under 1024 bytes counts as 0 toward the
            // limit.
            return bitmap.getByteCount() / 1024;
        }
    };

    private final Mp3Info info = null;

    /**
     * Set from the same context as the field above; the cast throws ClassCastException when that
     * context is not an Activity.
     */
    Activity activity;
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * Each call replaces the static provider, so whichever instance was built last is the one the
     * job callbacks and other screens reach through getInstance.
     */
    public MusicProvider(Context context) {
        this.context = context;
        provider = this;
        this.activity = (Activity) context;
    }

    /**
     * Returns null until a constructor has run.
     */
    public static MusicProvider getInstance() {
        return provider;
    }

    /**
     * Queries every row flagged as music and builds an Mp3Info for each one whose file exists on
     * disk and whose path ends in one of seven extensions. Neither parameter is read, and any
     * exception, including a null cursor, ends the scan and is only logged.
     */
    public void gueryAllTracksFromDB(int itemsCount, int totalCount) {

        List<Mp3Info> temp = new ArrayList<>();
        String year = null;
        String dateAdded = null;
        String duration = null;

        try {

            String[] projection = {
                    MediaStore.Audio.AudioColumns._ID,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.SIZE,
                    MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                    MediaStore.Audio.AudioColumns.YEAR,
                    MediaStore.Audio.AudioColumns.DATE_ADDED};

            // IS_MUSIC != 0 keeps music rows and drops other audio such as ringtones or
            // notifications that MediaStore flags otherwise.
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

            Uri MUSIC = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            Cursor cursor = context.getContentResolver().query(MUSIC,
                    projection,
                    selection,
                    null,
                    null
            );

            String myFormat = "dd MMM yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

            int counter = 0;

            // The column reads below rely on the projection order: index 0 is _ID through index 9
            // DATE_ADDED.
            while (cursor.moveToNext()) {
                // Counts every row read, not only the kept ones, so kept tracks can get gapped
                // numbers: if row 2 is filtered out, the kept tracks are numbered 1 and 3.
                ++counter;

                String id = cursor.getString(0);
                String artistName = cursor.getString(1);
                String title = cursor.getString(2);
                String path = cursor.getString(3);
                String album = cursor.getString(4);
                String size = cursor.getString(5);
                duration = cursor.getString(6);
                String albumId = cursor.getString(7);
                year = cursor.getString(8);
                dateAdded = cursor.getString(9);

                // Only this scan checks that the file exists; the other two query methods keep
                // rows for missing files.
                if (FileUtil.isFileExists(path)) {

                    // A null DATE_ADDED throws on isEmpty and a non-numeric one on parseLong;
                    // either is caught by the outer catch and ends the whole scan.
                    if (!dateAdded.isEmpty()) {
                        long timestampEpoch = Long.parseLong(dateAdded);
                        // *1000 is to convert seconds to milliseconds
                        Date date = new Date(timestampEpoch * 1000L);
                        SimpleDateFormat sdfMine = new SimpleDateFormat("dd MMM yyyy");
                        dateAdded = sdfMine.format(date);
                    }

                    // endsWith is case-sensitive and needs no dot, so "SONG.MP3" is skipped while
                    // a path ending in "remp3" is kept.
                    if (path.endsWith("mp3") || path.endsWith("flac") || path.endsWith("wma")
                            || path.endsWith("wav") || path.endsWith("mp4") || path.endsWith("m4a")
                            || path.endsWith("ogg")) {

                        Mp3Info track = new Mp3Info(counter, path, artistName, title, album, id, "",
                                id, size, duration, year, dateAdded);

                        if ("<unknown>".equals(title)) {
                            title = "<unknown>";
                        } else if ("<unknown>".equals(artistName)) {
                            artistName = "<unknown>";
                        } else if ("<unknown>".equals(album)) {
                            album = "<unknown>";
                        }

                        track = new Mp3Info(counter, path, artistName, title, album, id, "",
                                albumId, size, duration, year, dateAdded);

                        temp.add(track);
                    }

                }

            }

            cursor.close();

        } catch (Exception ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        }

    }

    /**
     * Returns an unstarted job whose two callbacks share the temp list: doWork fills it from
     * MediaStore and doUIAfter publishes it, so doUIAfter only sees a complete list once doWork
     * has returned.
     */
    public JobRunner.Job executeQueryAllTracksFromDB() {
        // Captured by both callbacks; it is the only channel between the background scan and the
        // UI step.
        List<Mp3Info> temp = new ArrayList<>();
        // The total is fixed here and is not refreshed while the job runs.
        final int totalTracks = getTracksSize();

        return new JobRunner.Job() {
            @Override
            public void doWork() {

                try {

        // Same projection and column order as the other queries, so getString(0..9) below map to
        // _ID through DATE_ADDED.
        String[] projection = {
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.SIZE,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.YEAR,
                MediaStore.Audio.AudioColumns.DATE_ADDED};

                    String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

                    Uri MUSIC = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                    Cursor cursor = context.getContentResolver().query(MUSIC,
                            projection,
                            selection,
                            null,
                            null
                    );

                    String myFormat = "dd MMM yyyy";
                    SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

                    int counter = 0;
                    int foundCounter = 0;

                    // Unlike gueryAllTracksFromDB, no file existence check is made here, so
                    // MediaStore rows whose file has gone are kept.
                    while (cursor.moveToNext()) {
                        ++counter;

                        String id       = cursor.getString(0);
                        String artistName = cursor.getString(1);
                        String title    = cursor.getString(2);
                        String path     = cursor.getString(3);
                        String album    = cursor.getString(4);
                        String size = cursor.getString(5);
                        String duration  = cursor.getString(6);
                        String albumId = cursor.getString(7);
                        String year  = cursor.getString(8);
                        String dateAdded  = cursor.getString(9);
                        // as queryTracksFromDB: a year sort makes no caption of an empty year
                        if (year == null || year.isEmpty()) year = "Unknown";

                        // A null or non-numeric DATE_ADDED throws here; the catch ends the scan,
                        // but temp keeps the rows added so far and doUIAfter still publishes that
                        // partial list.
                        if (!dateAdded.isEmpty()) {
                            long timestampEpoch = Long.parseLong(dateAdded);
                            // *1000 is to convert seconds to milliseconds
                            Date date = new Date(timestampEpoch*1000L);
                            SimpleDateFormat sdfMine = new SimpleDateFormat("dd MMM yyyy");
                            dateAdded  = sdfMine.format(date);
                        }

                        // Same seven case-sensitive suffix tests as the other scans.
                        if (path.endsWith("mp3") || path.endsWith("flac") || path.endsWith("wma")
                                || path.endsWith("wav") || path.endsWith("mp4") || path.endsWith("m4a")
                                || path.endsWith("ogg")) {

                            // Counts only kept tracks, for the progress message below.
                            foundCounter++;
                            Uri.parse("content://media/external/audio/albumart");

                        Mp3Info track = new Mp3Info(counter, path, artistName, title, album, id, "",
                                id, size, duration, year, dateAdded);

                            if ("<unknown>".equals(title)) {
                                title    = "<unknown>";
                            }
                            else
                            if ("<unknown>".equals(artistName)) {
                                artistName   = "<unknown>";
                            }
                            else
                            if ("<unknown>".equals(album)) {
                                album   = "<unknown>";
                            }

                            track = new Mp3Info(counter, path, artistName, title, album, id, "",
                            albumId, size, duration, year, dateAdded);

                            temp.add(track);
                        }

                        // Sent once per row read, kept or not. totalTracks comes from the list
                        // loaded earlier, so after ten new files were added to a library of 120,
                        // the message can reach 130 of 120.
                        updateMessage("Please wait, searching for music %d of %d", foundCounter, totalTracks);
                    }

                    cursor.close();

                } catch (Exception ex) {
                    Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
                }

            }

            // Runs the refresh: the shared list is cleared, then replaced by the sorted scan
            // result, then the adapter and the status bar are pointed at it.
            @Override
            public void doUIAfter() {

            //сначала удалим все треки, а потом заполним mList треками которые только что найдены,
            //в итоге список освежен и имеет только актуальные треки, удаленные треки удалены из списка
            deleteAllTracks();

            // Получить параметры сортировки и запустить сортировку
            sortingCriteria  = mSharedPreferences.getInt("pref_sortingCriteria", SORT_BY_ARTIST);

            // Needs MainActivity.getInstance() to be non-null; the list this returns, not temp
            // itself, becomes the shared track list.
            List<Mp3Info> tracks = MainActivity.getInstance().getAdapter().setAdapterListBySortingCriteria(
                    temp,
                    sortingCriteria,
                    true);

            // Stored by reference, so the adapter's filtered list set next is the same object as
            // the shared list.
            MusicProvider.getInstance().setTracks(tracks);

            // Passes the shared list itself to the adapter, so edits made through either one are
            // seen by the other.
            MainActivity.getInstance().getAdapter().setFilteredSongs(MusicProvider.getInstance().getTracks());
            MainActivity.getInstance().getAdapter().notifyDataSetChanged();
            MainActivity.getInstance().showStatusBarTrackCount();
            Timber.d("ztagger8: - Total tracks %d ", temp.size());
            }
        };
    }

    /**
     * Makes sure the thumbnail folder exists, then on a new thread reads each track's embedded
     * cover and logs whether one was found; no file is written by the loop.
     */
    public void executeSaveCoversToSDCard(List<Mp3Info> temp) {

        // The trailing slash is harmless to File; mkdirs returns false when the folder already
        // exists, and that result is not checked.
        File path = new File(this.context.getFilesDir().getPath() + "/albumthumbs/");
        path.mkdirs();

        // The per-file metadata reads run off the caller's thread, so a long list does not block
        // it; the method returns before any cover has been read.
        new Thread(() -> {

            for (int x = 0; x < temp.size(); x++) {
                Mp3Info item = temp.get(x);
                String songPath = item.getPath();

                Bitmap coverb = getBitmapFromMediaFile(songPath);

                if (coverb != null) {
                    Timber.d( "ztagger: saveCoversToSDCard thread -  [saveCoversToSDCard] found in file %s",songPath);
                } else {
                    Timber.d( "ztagger: saveCoversToSDCard thread -  [saveCoversToSDCard] not found in file %s",songPath);
                }
            }

        }).start();

    }

    /**
     * Reads every music row from MediaStore into a new list, stores it as the shared track list
     * and returns it. It returns null if the query fails, or if a row fails outside the per-track
     * try.
     */
    public List<Mp3Info> queryTracksFromDB(int itemsCount, int TotalCount){

        List<Mp3Info> tracks = new ArrayList<>();
        String[] proj = { MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.DATE_ADDED};

        try {

            // Rows come back in MediaStore's default order; any sorting is left to
            // sortTrackByCriteria or the adapter.
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,   // Uri
                    proj,                 // Projection
                    MediaStore.Audio.Media.IS_MUSIC + " != 0",     //Selection
                    null,                                          //Selection args (none).
                    null );                                        // Sort order.

            String myFormat = "dd MMM yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

            SharedPreferences.Editor ed = mSharedPreferences.edit();

            int counter = 0;
            // Unlike the job scan, the list is stored as the shared list only after the whole
            // cursor has been read.
            while(cursor.moveToNext()) {
                ++counter;

                String songId = cursor.getString(0);
                String songArtist = cursor.getString(1);
                String songTitle = cursor.getString(2);
                String songPath = cursor.getString(3);
                String songAlbum = cursor.getString(4);
                String songSize = cursor.getString(5);
                String songDur = cursor.getString(6);
                String songAlbumId = cursor.getString(7);
                String songYear = cursor.getString(8);
                String songDateAdded = cursor.getString(9);


                // Artist, album and year are given "Unknown" when null or empty, so these three
                // values passed to Mp3Info are never null or empty; the title gets no such
                // default.
                if (songArtist == null || songArtist.isEmpty())
                    songArtist = "Unknown";

                if (songAlbum == null || songAlbum.isEmpty())
                    songAlbum = "Unknown";

                if (songYear == null || songYear.isEmpty())
                    songYear = "Unknown";


                // Example: a row whose DATE_ADDED is null makes isEmpty throw outside the inner
                // try, so the outer catch returns null even though earlier rows were already read,
                // and the shared list is left as it was.
                if (!songDateAdded.isEmpty()) {
                    long timestampEpoch = Long.parseLong(songDateAdded);
                    // *1000 is to convert seconds to milliseconds
                    Date date = new Date(timestampEpoch*1000L);
                    SimpleDateFormat sdfMine = new SimpleDateFormat("dd MMM yyyy");
                    songDateAdded  = sdfMine.format(date);
                }

                // A null DATA value throws here, also outside the inner try, with the same null
                // result.
                if (songPath.endsWith("mp3") || songPath.endsWith("flac") || songPath.endsWith("wma")
                        || songPath.endsWith("wav") || songPath.endsWith("mp4") || songPath.endsWith("m4a")
                  || songPath.endsWith("ogg")) {

                    // Only record construction is guarded, so a failure building one Mp3Info skips
                    // that track and the scan goes on.
                    try {

                        if ("<unknown>".equals(songTitle)) {
                            songTitle = "<unknown>";
                        } else if ("<unknown>".equals(songArtist)) {
                            songArtist = "<unknown>";
                        } else if ("<unknown>".equals(songAlbum)) {
                            songAlbum = "<unknown>";
                        }

                        Mp3Info track = new Mp3Info(counter, songPath, songArtist, songTitle, songAlbum, songId, "",
                                songAlbumId, songSize, songDur, songYear, songDateAdded);

                        tracks.add(track);

                        Timber.d("");

                    } catch (Exception ex) {
                        Timber.d( "ztagger5 - EXCEPTION getMp3List() - %s ", ex.getLocalizedMessage());
                    }
                }

            }

            cursor.close();

            // Reached only after every row was read, so a failed scan never replaces the shared
            // list with a partial one.
            setTracks(tracks);

        } catch (Exception ex) {
            Timber.d( "ztagger5 - EXCEPTION getMp3List() - %s ", ex.getLocalizedMessage());
            return null;
        }

        return tracks;
    }

    /**
     * Removes in place every track whose sort title is non-empty and returns the same list object;
     * a track with a null sort title throws. Example: sort titles "", "X", "Y", "" leave only the
     * first and fourth tracks, because after each removal i steps back so the shifted element is
     * checked.
     */
    public List<Mp3Info> deleteTracksWithCaption(List<Mp3Info> tracks) {
        if (tracks == null) {
            return null;
        }

        for (int i = 0; i < tracks.size(); i++) {

            if (!tracks.get(i).getSortTitle().isEmpty()) {
                tracks.remove(i);
                // the next element has shifted into position i
                i--;
            }
        }
        return tracks;
    }

    /**
     * Sorts the given list in place by the requested order and returns the same object; an order
     * matching none of the five constants leaves the list as it was. Each branch except artist
     * also stores its order as pref_sortingCriteria and in the sortingCriteria field.
     */
    public List<Mp3Info> sortTrackByCriteria(List<Mp3Info> tracks, int currentSortOrder) {

        sortingCriteria = mSharedPreferences.getInt("pref_sortingCriteria", SORT_BY_ARTIST);
        int sortingLastCriteria   = mSharedPreferences.getInt("pref_sortingLastCriteria", 0);

        SharedPreferences.Editor ed = mSharedPreferences.edit();

        // The artist branch stores 1 under pref_sortingLastCriteria instead, so sortingCriteria
        // keeps the value just read from preferences.
        if (currentSortOrder == SORT_BY_ARTIST){

            ed.putInt("pref_sortingLastCriteria",1).apply();

            // Sorts by the joined artist and title text, not by artist first. Example: artist "Ab"
            // title "Z" gives "AbZ" and artist "Abc" title "A" gives "AbcA"; ignoring case, 'c'
            // comes before 'z', so "Abc" is placed before "Ab".
            Collections.sort(tracks, (a, b) -> (a.getArtist() + a.getTitle())
                    .compareToIgnoreCase(b.getArtist() + b.getTitle()));
        }
        else
        if (currentSortOrder == SORT_BY_TITLE){

            sortingCriteria = SORT_BY_TITLE;

            ed.putInt("pref_sortingCriteria",SORT_BY_TITLE).apply();

            // Collections.sort does not catch comparator errors, so one null title throws out of
            // this method with the list possibly half sorted.
            Collections.sort(tracks, (a, b) -> (a.getTitle())
                    .compareToIgnoreCase(b.getTitle()));
        }
        else
        if (currentSortOrder == SORT_BY_ALBUM){

            sortingCriteria = SORT_BY_ALBUM;

            ed.putInt("pref_sortingCriteria",SORT_BY_ALBUM).apply();

            Collections.sort(tracks, (a, b) -> (a.getAlbum())
                    .compareToIgnoreCase(b.getAlbum()));
        }
        else
        if (currentSortOrder == SORT_BY_YEAR){

            sortingCriteria = SORT_BY_YEAR;

            ed.putInt("pref_sortingCriteria",SORT_BY_YEAR).apply();

            // Years compare as text: "Unknown" sorts after every numeric year because 'U' comes
            // after the digits, and "999" sorts after "1999".
            Collections.sort(tracks, (a, b) -> (a.getYear())
                    .compareToIgnoreCase(b.getYear()));
        }
        else
        if (currentSortOrder == SORT_BY_DATE_ADDED){

            sortingCriteria = SORT_BY_DATE_ADDED;

            ed.putInt("pref_sortingCriteria",SORT_BY_DATE_ADDED).apply();

            // The shown "dd MMM yyyy" text is read back as a date, so the oldest day comes first.
            SimpleDateFormat added = new SimpleDateFormat("dd MMM yyyy");
            // Parsing with a ParsePosition returns null instead of throwing for text that is not
            // in the "dd MMM yyyy" form, and nullsFirst puts those tracks first; tracks added on
            // the same day are then ordered by title, ignoring case. Parsing uses the default
            // locale, matching the one used when the dates were formatted.
            Collections.sort(tracks, Comparator.comparing((Mp3Info a) -> added.parse(a.getDate_added(), new ParsePosition(0)),
                    Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(Mp3Info::getTitle, String.CASE_INSENSITIVE_ORDER));
        }

        return tracks;
    }

    /**
     * Returns the shared list itself, not a copy, so callers that change it change the list every
     * other holder sees.
     */
    public List<Mp3Info> getTracks(){

        try {
            return mList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Gives the field a fresh empty list; anyone still holding the old list, such as the adapter,
     * keeps it unchanged.
     */
    public void deleteAllTracks(){
        mList = new ArrayList<>();
    }

    /**
     * Example: ten tracks of which three have a sort title give 7.
     */
    public int getTracksSize(){

        // Counts the tracks without a caption on a copy, so the shared list keeps its captions. A
        // null mList throws here.
        return deleteTracksWithCaption(new ArrayList<>(mList)).size();
    }

    public void setTracks(List<Mp3Info> list) { mList = list;  }

    /**
     * Replaces one entry of the shared list; an index outside 0 to size - 1 throws
     * IndexOutOfBoundsException.
     */
    public void setTracks(int index, Mp3Info info) { mList.set(index,info);}

    /**
     * Copies artist, title, album, genre and year onto info in place and returns that same object.
     */
    public Mp3Info setInfoFromAdvanced(Mp3Info info, Mp3InfoAdvanced infoAdvanced){

        info.setArtist(infoAdvanced.getArtist());
        info.setTitle(infoAdvanced.getTitle());
        info.setAlbum(infoAdvanced.getAlbum());
        info.setGenre(infoAdvanced.getGenre());
        info.setYear(infoAdvanced.getYear());

        return info;
    }

    /**
     * Falls back to 0 when reading the size throws, as it does when the shared list is null.
     */
    public int getTrackItemsCount() {

    int itemsCount = 0;

        try {
            itemsCount = mList.size();
        } catch (Exception ex) {
        }

        return itemsCount;

    }

    /**
     * Saves a new cover as a thumbnail named by song id and caches it under bitmapPath, or with
     * remove set deletes the thumbnail and the album's MediaStore art. Any failure, including a
     * non-numeric song id, is logged and ends the method where it failed.
     */
    public void setBitmap(Mp3Info mp3Info, String bitmapPath, Bitmap bitmap, Boolean remove) {

        try {

            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

            // Creates the thumbnail folder before anything is written to it.
            File mFile = new File(this.context.getFilesDir().getPath() + "/albumthumbs/");
            mFile.mkdirs();

            // The thumbnail file name is keyed by the song id, the album art row by the album id.
            String songId = mp3Info.getSongId();

            String fileName = null;

            // Long.parseLong either returns a value or throws, so past this line songIdLong is
            // non-null and fileName is always set. A non-numeric song id ends the method in the
            // catch below.
            Long songIdLong = Long.parseLong(songId);

            if (songIdLong != null) {
                fileName = this.context.getFilesDir().getPath() + "/albumthumbs/" + songId;
            } else {
                fileName = null;
            }

            // The thumbnail file is keyed by song id, but the cache is keyed by bitmapPath, so
            // readers must look covers up by the same key the caller passed here.
            if (bitmap != null) {
                FileUtil fileUtil = new FileUtil(this.context);
                fileUtil.saveBitmapToThumbs(this.context, fileName, bitmap);

                if (bitmap != null) {
                    cache.remove(bitmapPath);
                    cache.put(bitmapPath, bitmap);
                }
            }

            // With remove false and the track found by path, its list entry is replaced by
            // mp3Info. A null bitmap makes LruCache.put throw NullPointerException here, which
            // skips that replacement.
            if (songIdLong != null && !remove){

                UtilBasic util = new UtilBasic(this.context);

                // A result of -1 is treated as the track not being in the shared list, and then
                // the list is left unchanged.
                int trackListPosition = util.getListPosition(mp3Info.getPath(),mList);

                if (trackListPosition != -1) {
                    cache.remove(bitmapPath);
                    cache.put(bitmapPath, bitmap);
                    mList.set(trackListPosition, mp3Info);
                }
            }

            // Removal deletes the local thumbnail, then the album art row of the track's album, then
            // the cache entry. Last, it stores mp3Info back at its list position.
            if (remove) { //если нужно удалить

                File file = new File(fileName);

                if (file.exists()) {
                    file.delete();
                }

                // The art row is keyed by album id, so deleting it clears the MediaStore art for
                // every track of that album; a non-numeric albumid throws after the thumbnail is
                // already deleted, leaving the cache and list untouched.
                Uri uri     = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(mp3Info.albumid));
                context.getContentResolver().delete(uri, null, null);

                cache.remove(bitmapPath);

                UtilBasic util = new UtilBasic(this.context);

                int trackListPosition = util.getListPosition(mp3Info.getPath(),mList);

                if (trackListPosition != -1) {
                    mList.set(trackListPosition, mp3Info);
                }
            }

        } catch (Exception ex) {
            Timber.d( "ztagger5 - EXCEPTION - setBitmap() - %s ", ex.getLocalizedMessage());
        }

    }

    // Only logs the album art paths found for the id; always returns null
    public Bitmap getBitmapFromUri(String Id) {

        // The query runs against the albums table, so Id is matched against album ids there.
        String selection = MediaStore.Audio.Media._ID + " = ?";
        String[] selectionArgs = { Id };

        String[] projection = {
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AlbumColumns.ALBUM_ART
        };

        try {

            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);


            while (cursor.moveToNext()) {
                boolean fileExists = false;

                ContentValues values = new ContentValues();
                Long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));

                if (path != null) {

                    Timber.d("ztagger5: %s", path);

                }

            }

            cursor.close();

        } catch (Exception ex) {
            Timber.d("ztagger5 - EXCEPTION - getBitmapFromUri() - %s ", ex.getLocalizedMessage());
        }

        return null;
    }


    /**
     * Decodes a thumbnail file at 4 bytes per pixel; a missing or unreadable file gives null from
     * decodeFile, and an out-of-memory failure is turned into null as well.
     */
    public Bitmap getBitmapFromThumb(String path) {
        Bitmap bitmap = null;

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            bitmap = BitmapFactory.decodeFile(path, options);

        } catch (OutOfMemoryError ex) {
            bitmap = null;
        } catch (NullPointerException ex) {
            bitmap = null;
        } catch (Exception ex) {
            bitmap = null;
            Timber.d("ztagger5 - EXCEPTION - getBitmapFromFile() - m%s ", ex.getLocalizedMessage());
        }

        return bitmap;
    }

    /**
     * Only removes a file named with a ".bmp" suffix; a missing file makes delete return false,
     * which is only logged.
     */
    public void deleteBitmapFromApp(Context context, String bmpName) {

        String fileName = context.getFilesDir().getPath() + "/albumthumbs/" + bmpName + ".bmp";

        File file = new File(fileName);

        boolean deleted = file.delete();

        if (deleted) {
            Timber.d("Bitmap deleted");
        } else {
            Timber.d("Bitmap not deleted");
        }
    }

    /**
     * The result is the file's embedded cover scaled to 300x300, or null when there is none.
     */
    public Bitmap getBitmapForApp(Context context, String path, String songId) {

        Bitmap bitmap = null;

        String fileName = context.getFilesDir().getPath() + "/albumthumbs/" + songId + ".bmp";


        bitmap = getBitmapFromMediaFile(path);
        if (bitmap != null) {

            Timber.d("ztagger:  getBitmapForApp - [getBitmapFromMediaFile] found in file %s", path);
            return bitmap;
        } else {
            Timber.d("ztagger:  getBitmapForApp - [getBitmapFromMediaFile] NOT found in file %s", path);
        }

        return bitmap;
    }

    //checking if a file contains an embedded album art image
    public boolean isBitmapFromMediaFileExists(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {

            retriever.setDataSource(path);

            byte[] art = retriever.getEmbeddedPicture();

            // Returning here still runs the finally block, so the retriever is released on every
            // path.
            if (art == null) {
                return false;
            }

            retriever.release();

        } catch (Exception e) {
            //произошла ошибка. выходим
            Log.e("MediaService", "Error retrieving embedded album art: " + e.getMessage());
            // Any failure to open or read the file counts as having no embedded art.
            return false;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }

        return true;
    }

    /**
     * Returns null when the file has no embedded picture, when the bytes do not decode, or when
     * reading fails; failures are logged, not thrown.
     */
    public Bitmap getBitmapFromMediaFile(String path) {
        Bitmap artworkBm = null;

        //определяем существует ли обложка для этого файла

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(path);
            byte[] art = retriever.getEmbeddedPicture();

            if (art!= null) {
                artworkBm = BitmapFactory.decodeByteArray(art, 0, art.length);
                // Both sides are set to 300 regardless of shape, so a 600x400 cover is stretched
                // to a square rather than cropped.
                artworkBm = artworkBm!=null ? Bitmap.createScaledBitmap(artworkBm, 300, 300, true): null;
            }

        } catch (Exception e) {
            //произошла ошибка. выходим
            Log.e("MediaService", "Error retrieving embedded album art: " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }

        return artworkBm;
    }

    /**
     * Finds the MediaStore _ID of the first music row whose DATA equals the prepared path, or null
     * when none does. No exception is caught here, so a failing query reaches the caller.
     */
    public Long getSongId(String filePath) {

        UtilBasic util  = new UtilBasic(this.context);
        filePath = util.prepareDBString(filePath);

        // The path is put inside double quotes in the selection text itself rather than passed as
        // a selection argument.
        String selection = MediaStore.Audio.AudioColumns.DATA + " = " + "\"" + filePath + "\"";

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.YEAR,
                MediaStore.Audio.AudioColumns.TRACK,
                MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.Media.ALBUM_ID};

        Cursor mp3MusicCursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                null,
                null);

        // Returns from inside the loop on the first row, closing the cursor first; the close after
        // the loop covers the no-match case.
        while (mp3MusicCursor.moveToNext()) {
            boolean fileExists = false;

            ContentValues values = new ContentValues();

            Long songId = mp3MusicCursor.getLong(mp3MusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

            mp3MusicCursor.close();
            return songId;

        }

        mp3MusicCursor.close();

        return null;

    }

    /**
     * Deletes the MediaStore row with this id; a non-numeric id or a failed delete is caught and
     * only printed.
     */
    public void deleteMediaStoreMp3FileId(String songId) {

        boolean fileExists = false;

        ContentValues values = new ContentValues();

        Long fileId = 0L;

        try {

            fileId = Long.parseLong(songId);

            Uri contentUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    fileId);

            context.getContentResolver().delete(contentUri, null, null);

        } catch (Exception exception) {
            exception.printStackTrace();
        }


    }

    /**
     * Example: "42" gives the external audio media URI with 42 appended. An empty id gives null,
     * while a null or non-numeric id throws to the caller.
     */
    public Uri getMediaStoreFileUriId(String songId) {

        Uri fileUri = null;

        if (!songId.isEmpty()) {

            Long fileId = Long.parseLong(songId);

            return ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    fileId);
        }

        return fileUri;
    }

    /**
     * Scans every music row and stops at the first one whose DATA equals path, ignoring case.
     * Returns null when no row does.
     */
    public Uri getMediaStoreFileUri(String path) {

        String id = "";
        String title = "";
        String name = "";
        String data = "";

        String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA

        };

        try {

            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0",
                    null,
                    null);

            // Every row scanned is logged until a match is found, so a large library writes many
            // log lines per call.
            while (cursor.moveToNext()) {
                boolean fileExists = false;

                ContentValues values = new ContentValues();

                id = cursor.getString(0);
                title = cursor.getString(1);
                name = cursor.getString(2);
                data = cursor.getString(3);

                Log.d("ztagger:", "ID=" + id);
                Log.d("ztagger:", "TITLE=" + title);
                Log.d("ztagger:", "DISPLAY_NAME=" + name);
                Log.d("ztagger:", "DATA=" + data);

                if (path.equalsIgnoreCase(data)) {
                    Log.d("ztagger:", "FOUND !!! ID=" + id);
                    break;
                }
            }
            cursor.close();

        } catch (Exception ex) {
            Timber.d("ztagger5 - EXCEPTION - getMediaStoreFileUriId() - m%s ", ex.getLocalizedMessage());
        }

        // Without a match, id holds the last row scanned, not this path's.
        if (!path.equalsIgnoreCase(data)) {
            return null;
        }

        Long mediaId = Long.parseLong(id);
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mediaId);

        return uri;

    }

    /**
     * Updates the row with this id directly. A null or empty title, artist, album, year or track
     * number is written as an empty string, while an empty duration leaves the stored one
     * unchanged.
     */
    public void updateMediaStoreMp3FileId(String songId, String songPath, String artist, String title,
                                          String album, String year, String trackNumber, String duration) {

        try {

            boolean fileExists = false;

            ContentValues values = new ContentValues();

            Long fileId = Long.parseLong(songId);

            Uri contentUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    fileId);

            if (title != null && !title.isEmpty()) {
                values.put(MediaStore.Audio.Media.TITLE, title);
            } else {
                values.put(MediaStore.Audio.Media.TITLE, "");
            }

            if (artist != null && !artist.isEmpty()) {
                values.put(MediaStore.Audio.Media.ARTIST, artist);
            } else {
                values.put(MediaStore.Audio.Media.ARTIST, "");
            }

            if (album != null && !album.isEmpty()) {
                values.put(MediaStore.Audio.Media.ALBUM, album);
            } else {
                values.put(MediaStore.Audio.Media.ALBUM, "");
            }

            if (year != null && !year.isEmpty()) {
                values.put(MediaStore.Audio.Media.YEAR, year);
            } else {
                values.put(MediaStore.Audio.Media.YEAR, "");
            }

            if (trackNumber != null && !trackNumber.isEmpty()) {
                values.put(MediaStore.Audio.Media.TRACK, trackNumber);
            } else {
                values.put(MediaStore.Audio.Media.TRACK, "");
            }

            if (duration != null && !duration.isEmpty()) {
                values.put("duration", duration);
            }

            int rowsUpdated = context.getContentResolver().update(contentUri, values, null, null);

        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION - updateMediaStoreMp3FileId() - %s ", e.getLocalizedMessage());
        }


    }

    /**
     * Finds the row by id and updates it with the same rules as updateMediaStoreMp3FileId, except
     * that an empty album is written as "<unknown>" rather than "".
     */
    public void updateMediaStoreMp3File(String songId, String songPath, String artist, String title,
                                        String album, String year, String trackNumber, String duration) {

        // The ? is bound to songId from selectionArgs, so at most the one row with that _ID is
        // updated.
        String selection = MediaStore.Audio.Media._ID + " = ?";
        String[] selectionArgs = { songId };

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.YEAR,
                MediaStore.Audio.AudioColumns.TRACK,
                MediaStore.Audio.Media.ALBUM_ID
        };

        try {

            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);

            while (cursor.moveToNext()) {
                boolean fileExists = false;

                ContentValues values = new ContentValues();

                Long fileId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

                Uri contentUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        fileId);

                if (title != null && !title.isEmpty()) {
                    values.put(MediaStore.Audio.Media.TITLE, title);
                } else {
                    values.put(MediaStore.Audio.Media.TITLE, "");
                }

                if (artist != null && !artist.isEmpty()) {
                    values.put(MediaStore.Audio.Media.ARTIST, artist);
                } else {
                    values.put(MediaStore.Audio.Media.ARTIST, "");
                }

                if (album != null && !album.isEmpty()) {
                    values.put(MediaStore.Audio.Media.ALBUM, album);
                } else {
                    values.put(MediaStore.Audio.Media.ALBUM, "<unknown>");
                }

                if (year != null && !year.isEmpty()) {
                    values.put(MediaStore.Audio.Media.YEAR, year);
                } else {
                    values.put(MediaStore.Audio.Media.YEAR, "");
                }

                if (trackNumber != null && !trackNumber.isEmpty()) {
                    values.put(MediaStore.Audio.Media.TRACK, trackNumber);
                } else {
                    values.put(MediaStore.Audio.Media.TRACK, "");
                }

                if (duration != null && !duration.isEmpty()) {
                    values.put("duration", duration);
                }


                int rowsUpdated = context.getContentResolver().update(
                        contentUri,
                        values,
                        null,
                        null);


            }

            cursor.close();

        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION - updateMediaStoreMp3FileId() - %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Starts a one-file media scan and returns at once; the scan itself runs later through the
     * scanner's callbacks.
     */
    public void rescanAudioMedia(Context context, final File audio) {
        new SingleMediaScanner(context, audio);
    }

    public void saveBitmapToThumbs(Bitmap bitmap, String bitmapFilePath) {
    }

    /**
     * Adding under an existing key replaces that entry, and entries beyond the kilobyte capacity
     * are evicted, least recently used first.
     */
    public void setCachedBitmap(String key, Bitmap bitmap) {

        synchronized (cache) {
            cache.put(key, bitmap);
        }
    }

    /**
     * Returns null on a miss; a hit marks the entry as recently used, which delays its eviction.
     */
    public Bitmap getCachedBitmap(String key) {

        Bitmap bitmap = cache.get(key);
        bitmap = cache.get(key);

        return bitmap;
    }

    /**
     * Scans one file per instance: the constructor connects, the connected callback requests the
     * scan, and the completion callback disconnects.
     */
    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private final MediaScannerConnection mMs;
        private final File mFile;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file extension.
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Disconnects after the single requested file, so each instance serves exactly one
            // scan.
            mMs.disconnect();
        }
    }
}
