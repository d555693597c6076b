// Stand-in for the phone's media database (MediaStore) over a folder of audio files; see the class comment.
package com.mitarix.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stands in for the phone's media database, Android's MediaStore provider (authority "media"),
 * and for the parts of the media framework that Robolectric does not serve. Its audio rows
 * (content://media/external/audio/media) are the audio files under one folder, with their tags
 * read by jaudiotagger as the media scanner would, and follow the folder at each query; image rows (content://media/external/images/
 * media) are added by inserts. It applies updates, deletes a row together with its file and opens
 * a row's file. As on a phone, the app may write an audio file only once the user has allowed it
 * in the consent dialog of MediaStore.createWriteRequest; a test or the start gives that answer
 * with allowWriteRequest. Selections are evaluated as far as the app writes them: one
 * "column = value" or "column != value" condition, the value a literal or "?".
 * It tells Robolectric's MediaPlayer the length of each file; the shadows below read embedded
 * pictures (MediaMetadataRetriever) and answer the app's write-grant checks.
 * Registered by the start and by the tests (serve, and the shadows in robolectric.properties),
 * never by the app.
 */
public class MediaStoreStub extends ContentProvider {

    private static final String[] AUDIO_SUFFIXES = {".mp3", ".flac", ".ogg", ".m4a", ".mp4", ".wav", ".wma"};

    private static final String[] AUDIO_COLUMNS = {AudioColumns._ID, AudioColumns.DATA, AudioColumns.TITLE,
            AudioColumns.ARTIST, AudioColumns.ALBUM, AudioColumns.ALBUM_ID, AudioColumns.YEAR, AudioColumns.TRACK,
            AudioColumns.DURATION, AudioColumns.SIZE, AudioColumns.DISPLAY_NAME, AudioColumns.DATE_ADDED,
            AudioColumns.IS_MUSIC};

    private static final Pattern CONDITION =
            Pattern.compile("\\s*(\\w+)\\s*(!=|=)\\s*(\\?|\"((?:[^\"]|\"\")*)\"|'((?:[^']|'')*)'|(-?\\d+))\\s*");

    private static final String CREATE_WRITE_REQUEST = "create_write_request";

    /** The sample music folder (stubs/media/make-samples.sh), relative to the project folder. */
    public static final File SAMPLES = new File("stubs/media/samples");

    /**
     * Rows by table ("audio", "images"), each by _ID in the order they were added. The app's
     * worker threads and its main thread both reach them, hence the synchronized methods.
     */
    private final Map<String, Map<Long, ContentValues>> tables = new LinkedHashMap<>();
    private long nextId = 1;
    /** The served folder, read again at each query as the media scanner follows it. */
    private File folder;
    /** URIs of the last write request, and those the user has allowed the app to write. */
    private List<Uri> requested = new ArrayList<>();
    private final Set<Uri> granted = new HashSet<>();
    private int writeRequests;

    /**
     * Registers the stand-in as the "media" provider and fills its audio rows with the audio files
     * under folder (subfolders included), sorted by path.
     */
    public static MediaStoreStub serve(File folder) throws IOException {
        MediaStoreStub stub = Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        Logger.getLogger("org.jaudiotagger").setLevel(Level.WARNING); // its reading is not news
        stub.folder = folder;
        stub.scan();
        return stub;
    }

    /** As the media scanner: a file gone from disk is no longer a row, a new file becomes one. */
    private void scan() throws IOException {
        rows("audio").values().removeIf(row -> !new File(row.getAsString(AudioColumns.DATA)).exists());
        Set<String> known = rows("audio").values().stream()
                .map(row -> row.getAsString(AudioColumns.DATA)).collect(Collectors.toSet());
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            files = walk.filter(p -> isAudio(p.toFile()) && !known.contains(p.toFile().getAbsolutePath()))
                    .sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            addAudio(file.toFile());
        }
    }

    /**
     * Copies the sample folder into dir, the files dated a day apart in path order (their
     * DATE_ADDED), and serves the copy, so the app may change the files.
     */
    public static MediaStoreStub serveSamples(File dir) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(SAMPLES.toPath())) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        long day = 86_400_000L;
        for (int i = 0; i < files.size(); i++) {
            File copy = new File(dir, SAMPLES.toPath().relativize(files.get(i)).toString());
            copy.getParentFile().mkdirs();
            Files.copy(files.get(i), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            copy.setLastModified(1_700_000_000_000L + i * day);
        }
        return serve(dir);
    }

    /**
     * The user presses Allow in the consent dialog that the activity opened with the intent of
     * createWriteRequest: the system grants the write of those files and hands RESULT_OK to the
     * activity under the request code it asked with.
     */
    public static void allowWriteRequest(Activity activity) {
        MediaStoreStub stub = (MediaStoreStub) ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        stub.granted.addAll(stub.requested);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        shadow.internalCallDispatchActivityResult(null, request.requestCode, Activity.RESULT_OK, null);
    }

    /** The row of one audio file, as the media scanner makes it. */
    private void addAudio(File file) {
        long id = nextId++;
        String name = file.getName();
        ContentValues row = new ContentValues();
        row.put(AudioColumns._ID, id);
        row.put(AudioColumns.DATA, file.getAbsolutePath());
        row.put(AudioColumns.DISPLAY_NAME, name);
        row.put(AudioColumns.DATE_ADDED, file.lastModified() / 1000);
        row.put(AudioColumns.IS_MUSIC, 1);
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        String track = "";
        long duration = 0;
        try {
            AudioFile audio = AudioFileIO.read(file);
            duration = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audio.getTag();
            if (tag != null) {
                title = tag.getFirst(FieldKey.TITLE);
                artist = tag.getFirst(FieldKey.ARTIST);
                album = tag.getFirst(FieldKey.ALBUM);
                year = tag.getFirst(FieldKey.YEAR);
                track = tag.getFirst(FieldKey.TRACK);
            }
        } catch (Exception e) {
            // a file jaudiotagger cannot read keeps the row of its name alone, as the scanner's
        }
        // As the media scanner: the title falls back to the file name, artist and album to "<unknown>".
        row.put(AudioColumns.TITLE, title.isEmpty() ? name.substring(0, name.lastIndexOf('.')) : title);
        row.put(AudioColumns.ARTIST, artist.isEmpty() ? MediaStore.UNKNOWN_STRING : artist);
        putAlbum(row, album.isEmpty() ? MediaStore.UNKNOWN_STRING : album);
        row.put(AudioColumns.YEAR, year.matches("\\d{4}.*") ? Integer.valueOf(year.substring(0, 4)) : null);
        row.put(AudioColumns.TRACK, track.matches("\\d+") ? Integer.valueOf(track) : null);
        row.put(AudioColumns.DURATION, duration);
        rows("audio").put(id, row);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) duration, 0));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (sortOrder != null) {
            throw new IllegalArgumentException("the media stand-in does not sort: " + sortOrder);
        }
        try {
            scan();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : AUDIO_COLUMNS);
        for (ContentValues row : select(uri, selection, selectionArgs)) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : cursor.getColumnNames()) {
                // the size is the file's, also after a write through openFile
                builder.add(AudioColumns.SIZE.equals(column)
                        ? (Object) new File(row.getAsString(AudioColumns.DATA)).length() : row.get(column));
            }
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> rows = select(uri, selection, selectionArgs);
        for (ContentValues row : rows) {
            row.putAll(values);
            if (values.containsKey(AudioColumns.ALBUM)) {
                putAlbum(row, values.getAsString(AudioColumns.ALBUM));
            }
        }
        return rows.size();
    }

    /** Deletes the matching rows and, as MediaStore does, their files. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = select(uri, selection, selectionArgs);
        Map<Long, ContentValues> table = tables.get(uri.getPathSegments().get(1));
        for (ContentValues row : rows) {
            table.remove(row.getAsLong(AudioColumns._ID));
            new File(row.getAsString(AudioColumns.DATA)).delete();
        }
        return rows.size();
    }

    /** Adds an image row (MediaStore.Images.Media.insertImage), its file in the Pictures folder. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            return null;
        }
        long id = nextId++;
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ContentValues row = new ContentValues(values);
        row.put(AudioColumns._ID, id);
        row.put(AudioColumns.DATA, new File(pictures, id + ".jpg").getAbsolutePath());
        rows("images").put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Writing an audio file (of the folder, not the app's) needs the user's consent. */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> rows = select(uri, null, null);
        if (uri.getPathSegments().size() < 4 || rows.isEmpty()) {
            throw new FileNotFoundException("no media row " + uri);
        }
        if (mode.contains("w") && "audio".equals(uri.getPathSegments().get(1)) && !granted.contains(uri)) {
            throw new SecurityException("no write grant for " + uri + ": MediaStore.createWriteRequest first");
        }
        return ParcelFileDescriptor.open(new File(rows.get(0).getAsString(AudioColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * MediaStore.createWriteRequest: the result is the pending intent of the system's consent
     * dialog for the URIs in the clip data.
     */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!CREATE_WRITE_REQUEST.equals(method)) {
            return null;
        }
        ClipData uris = extras.getParcelable(MediaStore.EXTRA_CLIP_DATA);
        requested = new ArrayList<>();
        for (int i = 0; i < uris.getItemCount(); i++) {
            requested.add(uris.getItemAt(i).getUri());
        }
        Intent consent = new Intent(CREATE_WRITE_REQUEST);
        consent.setClipData(uris);
        Bundle result = new Bundle();
        result.putParcelable(MediaStore.EXTRA_RESULT,
                PendingIntent.getActivity(getContext(), writeRequests++, consent, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private Map<Long, ContentValues> rows(String table) {
        return tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    /** Rows of the uri's table (content://media/external/TABLE/media[/ID]) that match the selection. */
    private List<ContentValues> select(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        List<ContentValues> rows = new ArrayList<>();
        if (segments.size() < 3 || !"media".equals(segments.get(2))) {
            return rows; // albums, album art and other tables hold no rows here
        }
        for (ContentValues row : rows(segments.get(1)).values()) {
            if ((segments.size() < 4 || segments.get(3).equals(row.getAsString(AudioColumns._ID)))
                    && matches(row, selection, selectionArgs)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean matches(ContentValues row, String selection, String[] selectionArgs) {
        if (selection == null || selection.isEmpty()) {
            return true;
        }
        Matcher m = CONDITION.matcher(selection);
        if (!m.matches()) {
            throw new IllegalArgumentException("the media stand-in does not evaluate: " + selection);
        }
        String value = m.group(4) != null ? m.group(4).replace("\"\"", "\"")
                : m.group(5) != null ? m.group(5).replace("''", "'")
                : m.group(6) != null ? m.group(6) : selectionArgs[0];
        return value.equals(row.getAsString(m.group(1))) == "=".equals(m.group(2));
    }

    /** MediaStore keys albums by their name: rows of one album share its ALBUM_ID. */
    private static void putAlbum(ContentValues row, String album) {
        row.put(AudioColumns.ALBUM, album);
        row.put(AudioColumns.ALBUM_ID, album == null ? 0 : album.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL);
    }

    private static boolean isAudio(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String suffix : AUDIO_SUFFIXES) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stands in for the native part of MediaMetadataRetriever that reads a file's embedded
     * picture, which Robolectric's shadow lacks: the picture is read from the file's tag.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class CoverShadow extends ShadowMediaMetadataRetriever {

        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(path);
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture(int pictureType) {
            try {
                Tag tag = AudioFileIO.read(new File(path)).getTag();
                Artwork artwork = tag == null ? null : tag.getFirstArtwork();
                return artwork == null ? null : artwork.getBinaryData();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Stands in for the system's URI grants as the app checks them: a row of the media stand-in
     * is granted once the user has allowed its write request; other URIs as Robolectric answers.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class GrantShadow extends ShadowContextImpl {

        @RealObject
        private Context realContext;

        @Implementation
        protected int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
            ContentProvider provider = ShadowContentResolver.getProvider(uri);
            if (provider instanceof MediaStoreStub) {
                return ((MediaStoreStub) provider).granted.contains(uri)
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            return reflector(RealContextImpl.class, realContext).checkUriPermission(uri, pid, uid, modeFlags);
        }
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface RealContextImpl {
        @Direct
        int checkUriPermission(Uri uri, int pid, int uid, int modeFlags);
    }
}
