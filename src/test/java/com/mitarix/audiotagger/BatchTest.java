package com.mitarix.audiotagger;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.stubs.MediaStoreStub;
import com.mitarix.stubs.Start;
import com.mitarix.stubs.StubServers;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The batch jobs on the files selected in MainActivity's list, through the selection
 * sheet and the batch tag editor, on real audio files served by the media stand-in, with the
 * server stand-ins. The user is unregistered: the trial limits are in force.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File music;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("music");
        MediaStoreStub.serveSamples(music); // the copy of the samples; launch serves the folder as it is then
    }

    private void launch() throws Exception {
        MediaStoreStub.serve(music);
        StubServers.start();
        main = (MainActivity) Start.launch();
    }

    /** A copy of a catalogue song's audio under the name, tagged with the non-empty values. */
    private void addSong(String song, String name, String artist, String title, String album) throws Exception {
        Files.copy(StubServers.audioFile(song).toPath(), new File(music, name).toPath());
        if (!artist.isEmpty()) retag(name, FieldKey.ARTIST, artist);
        if (!title.isEmpty()) retag(name, FieldKey.TITLE, title);
        if (!album.isEmpty()) retag(name, FieldKey.ALBUM, album);
    }

    private void retag(String name, FieldKey key, String value) throws Exception {
        AudioFile audio = AudioFileIO.read(new File(music, name));
        audio.getTagOrCreateAndSetDefault().setField(key, value);
        audio.commit();
    }

    private Tag tag(String name) throws Exception {
        return AudioFileIO.read(new File(music, name)).getTag();
    }

    /** The colour at the centre of the file's cover. */
    private Color coverColour(String name) throws Exception {
        BufferedImage cover = ImageIO.read(new ByteArrayInputStream(tag(name).getFirstArtwork().getBinaryData()));
        return new Color(cover.getRGB(cover.getWidth() / 2, cover.getHeight() / 2));
    }

    private static void assertColour(Color expected, Color actual) {
        assertTrue(actual.toString(), Math.abs(expected.getRed() - actual.getRed()) < 12
                && Math.abs(expected.getGreen() - actual.getGreen()) < 12 && Math.abs(expected.getBlue() - actual.getBlue()) < 12);
    }

    /** The list row of the file, or null. */
    private Mp3Info row(String name) {
        ListView list = main.findViewById(R.id.listViewTracks);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Mp3Info info = (Mp3Info) list.getAdapter().getItem(i);
            if (new File(music, name).getAbsolutePath().equals(info.getPath())) return info;
        }
        return null;
    }

    /** Long-presses the first file's row, then taps the others' rows. */
    private void select(String... names) {
        ListView list = main.findViewById(R.id.listViewTracks);
        for (int n = 0; n < names.length; n++) {
            int position = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) == row(names[n])) position = i;
            }
            assertTrue(names[n], position >= 0);
            if (n == 0) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
            } else {
                list.performItemClick(null, position, position);
            }
        }
    }

    private void click(Activity activity, int id) throws Exception {
        assertTrue(activity.findViewById(id).performClick());
        Start.settle();
    }

    /** The user presses OK in the dialog on screen. */
    private void confirm() throws Exception {
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick());
        Start.settle();
    }

    /** The user allows the write request the screen asked for; the write runs. */
    private void allowWrite(Activity activity) throws Exception {
        MediaStoreStub.allowWriteRequest(activity);
        Start.settle();
    }

    /** The activity that the screen started, created as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        Start.settle();
        return started;
    }

    private ReplaceTagsActivity openReplaceTags(String... names) throws Exception {
        select(names);
        click(main, R.id.btn_edit_tags);
        return next(main, ReplaceTagsActivity.class);
    }

    /** In the batch tag editor: the button, OK in its dialog; back in the list, the write is allowed. */
    private void replaceTags(ReplaceTagsActivity replace, int button) throws Exception {
        click(replace, button);
        confirm();
        main = next(replace, MainActivity.class);
        allowWrite(main);
    }

    /** In the batch tag editor: the cover opens its sheet, where the item is tapped. */
    private void coverSheet(ReplaceTagsActivity replace, int item) throws Exception {
        click(replace, R.id.coverImg);
        DialogFragment sheet = (DialogFragment) replace.getSupportFragmentManager().findFragmentByTag("");
        assertTrue(sheet.requireView().findViewById(item).performClick());
        Start.settle();
    }

    @Test
    public void autotagWritesWhatTheLookupsFind() throws Exception {
        addSong("Paper Boats", "boats.mp3", "Blue Harbor", "Paper Boats", "");       // found on iTunes
        addSong("Lanterns", "lanterns.mp3", "", "Lanterns", "");                     // title only: fingerprint
        addSong("Slow River", "river.mp3", "Mira Sol", "Slow River Demo", "Demos");  // no lookup finds it: fingerprint
        retag("Sketch.mp3", FieldKey.ARTIST, "Anna Bell");                          // nothing matches it
        launch();
        select("Sketch.mp3", "boats.mp3", "lanterns.mp3", "river.mp3");

        click(main, R.id.btn_autotag);
        allowWrite(main);

        Tag boats = tag("boats.mp3");
        assertEquals("Open Water", boats.getFirst(FieldKey.ALBUM));
        assertTrue(boats.getFirst(FieldKey.LYRICS).startsWith("Fold the page"));
        assertColour(Color.decode("#2E6FD8"), coverColour("boats.mp3"));
        Tag lanterns = tag("lanterns.mp3");
        assertEquals("Mira Sol", lanterns.getFirst(FieldKey.ARTIST));
        assertEquals("Night Market", lanterns.getFirst(FieldKey.ALBUM));
        assertNotNull(lanterns.getFirstArtwork());
        assertEquals("Slow River", tag("river.mp3").getFirst(FieldKey.TITLE));
        assertEquals("Anna Bell", tag("Sketch.mp3").getFirst(FieldKey.ARTIST));
        assertEquals("", tag("Sketch.mp3").getFirst(FieldKey.ALBUM));
        // the rows show the new tags; the unmatched file's row stays as it was
        assertEquals("Night Market", row("lanterns.mp3").getAlbum());
        assertEquals("Open Water", row("boats.mp3").getAlbum());
        assertEquals("Anna Bell", row("Sketch.mp3").getArtist());
        assertEquals("Sketch", row("Sketch.mp3").getTitle());
        // the three written files count against the trial
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(main).getInt("pref_count", 0));
    }

    @Test
    public void cancelledAutotagWritesTheProcessedFilesOnceOnYes() throws Exception {
        addSong("Paper Boats", "boats.mp3", "Blue Harbor", "Paper Boats", "");
        addSong("Lanterns", "lanterns.mp3", "Mira Sol", "Lanterns", "");
        launch();
        select("boats.mp3", "lanterns.mp3");

        assertTrue(main.findViewById(R.id.btn_autotag).performClick());
        ShadowDialog.getLatestDialog().cancel(); // the user cancels the progress dialog at once
        shadowOf(Looper.getMainLooper()).idle();
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "JobRunner".equals(t.getName()) && t.isAlive())) {
            Thread.sleep(10); // the files in work are done
        }
        confirm(); // "save processed files?": Yes
        allowWrite(main);

        assertEquals("Open Water", tag("boats.mp3").getFirst(FieldKey.ALBUM));
        assertEquals("Night Market", tag("lanterns.mp3").getFirst(FieldKey.ALBUM));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("pref_count", 0));
    }

    @Test
    public void findLyricsWritesLyricsAndSyncedLyrics() throws Exception {
        addSong("Paper Boats", "boats.mp3", "Blue Harbor", "Paper Boats", "");
        addSong("Lanterns", "lanterns.mp3", "Mira Sol", "Lanterns", "");
        // the plain lyrics are there already: only the synced lyrics are new
        retag("lanterns.mp3", FieldKey.LYRICS, "Lanterns swinging on the wire\nEvery colour burning higher\n"
                + "Walk with me through the night\nUnderneath the paper light");
        launch();
        select("boats.mp3", "lanterns.mp3");

        click(main, R.id.btn_lyrics);
        allowWrite(main);

        assertTrue(tag("boats.mp3").getFirst(FieldKey.LYRICS).startsWith("Fold the page"));
        assertNotNull(((AbstractID3v2Tag) tag("boats.mp3")).getFirstField("SYLT"));
        assertNotNull(((AbstractID3v2Tag) tag("lanterns.mp3")).getFirstField("SYLT"));
    }

    @Test
    public void deleteRemovesFilesMediaRowsAndRows() throws Exception {
        launch();
        select("Sketch.mp3", "Morning (live).flac");

        click(main, R.id.btn_delete);
        confirm();
        allowWrite(main);

        assertFalse(new File(music, "Sketch.mp3").exists());
        assertFalse(new File(music, "Morning (live).flac").exists());
        try (Cursor rows = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            assertEquals(3, rows.getCount());
        }
        assertNull(row("Sketch.mp3"));
        assertNull(row("Morning (live).flac"));
        assertNotNull(row("Morning.mp3"));

        // the next job runs in its own mode: a replace writes the tags and deletes nothing
        ReplaceTagsActivity replace = openReplaceTags("Morning.mp3");
        ((EditText) replace.findViewById(R.id.albumEdit)).setText("Collected");
        replaceTags(replace, R.id.btn_save);
        assertEquals("Collected", tag("Morning.mp3").getFirst(FieldKey.ALBUM));
    }

    @Test
    public void manualTaggingOpensTheEditorForEachSelectedFileInTurn() throws Exception {
        launch();
        select("Sketch.mp3", "Morning.mp3");

        assertEquals("Edit tags", ((TextView) main.findViewById(R.id.txt_btn_manually_tag)).getText().toString());
        click(main, R.id.btn_manually_tag);
        Mp3Activity first = next(main, Mp3Activity.class);
        assertEquals(View.VISIBLE, first.findViewById(R.id.fab_autotag).getVisibility());
        click(first, R.id.fab_autotag);
        Mp3Activity second = next(first, Mp3Activity.class);

        String firstTitle = first.getSupportActionBar().getTitle().toString();
        String secondTitle = second.getSupportActionBar().getTitle().toString();
        assertTrue(firstTitle, firstTitle.startsWith("Sketch") || firstTitle.startsWith("Morning"));
        assertTrue(secondTitle, secondTitle.startsWith("Sketch") || secondTitle.startsWith("Morning"));
        assertFalse(firstTitle.equals(secondTitle));

        // leaving the editor before the end: the next selection starts at its own first file
        second.onBackPressed();
        select("Sketch.mp3", "Morning.mp3");
        click(main, R.id.btn_manually_tag);
        Mp3Activity again = next(main, Mp3Activity.class);
        assertEquals(firstTitle, again.getSupportActionBar().getTitle().toString());

        // the toolbar's save, allowed, saves this file and does not step on as the next-track button did
        ((EditText) again.findViewById(R.id.genreEdit)).setText("Folk");
        click(again, R.id.track_save);
        allowWrite(again);
        for (Intent started; (started = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started.getComponent()).contains("Mp3Activity"));
        }
        assertEquals("Folk", tag(firstTitle.startsWith("Sketch") ? "Sketch.mp3" : "Morning.mp3").getFirst(FieldKey.GENRE));
    }

    @Test
    public void replaceTagsWritesTheChangedFieldsIntoEveryFile() throws Exception {
        launch();
        ReplaceTagsActivity replace = openReplaceTags("Sketch.mp3", "Morning.mp3");
        assertEquals("Replace tags", ((TextView) main.findViewById(R.id.txt_btn_edit_tags)).getText().toString());
        ((EditText) replace.findViewById(R.id.albumEdit)).setText("Collected");
        ((EditText) replace.findViewById(R.id.yearEdit)).setText("2024");

        replaceTags(replace, R.id.btn_save);

        for (String name : new String[]{"Sketch.mp3", "Morning.mp3"}) {
            assertEquals("Collected", tag(name).getFirst(FieldKey.ALBUM));
            assertEquals("2024", tag(name).getFirst(FieldKey.YEAR));
            assertEquals("Collected", row(name).getAlbum());
        }
        assertEquals("The Testers", tag("Morning.mp3").getFirst(FieldKey.ARTIST));
        assertNotNull(tag("Morning.mp3").getFirstArtwork());
    }

    @Test
    public void deleteLyricsClearsTheLyricsOfEveryFile() throws Exception {
        retag("Morning.mp3", FieldKey.LYRICS, "Morning comes");
        retag("Morning (live).flac", FieldKey.LYRICS, "[00:00.00]Morning comes"); // FLAC: synced lyrics
        launch();
        ReplaceTagsActivity replace = openReplaceTags("Morning.mp3", "Morning (live).flac");

        replaceTags(replace, R.id.btn_delete_lyrics);

        assertEquals("", tag("Morning.mp3").getFirst(FieldKey.LYRICS));
        assertEquals("", tag("Morning (live).flac").getFirst(FieldKey.LYRICS));
        assertEquals("The Testers", tag("Morning (live).flac").getFirst(FieldKey.ARTIST));
    }

    @Test
    public void deleteTagsEmptiesEveryFile() throws Exception {
        launch();
        ReplaceTagsActivity replace = openReplaceTags("Morning.mp3", "Sketch.mp3");

        replaceTags(replace, R.id.btn_delete_tags);

        for (String name : new String[]{"Morning.mp3", "Sketch.mp3"}) {
            assertEquals("", tag(name).getFirst(FieldKey.TITLE));
            assertEquals("", tag(name).getFirst(FieldKey.ARTIST));
            assertNull(tag(name).getFirstArtwork());
        }
        assertEquals("", tag("Morning.mp3").getFirst(FieldKey.ALBUM));
    }

    @Test
    public void deleteCoverRemovesTheCoverOfEveryFile() throws Exception {
        launch();
        ReplaceTagsActivity replace = openReplaceTags("Morning.mp3", "Sketch.mp3");
        coverSheet(replace, R.id.menu_delete_cover);

        replaceTags(replace, R.id.btn_save);

        assertNull(tag("Morning.mp3").getFirstArtwork());
        assertEquals("First Light", tag("Morning.mp3").getFirst(FieldKey.ALBUM));
    }

    @Test
    public void coverFromTheGalleryIsWrittenIntoEveryFile() throws Exception {
        File picture = tmp.newFile("picture.png");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, 0xE0A020);
        ImageIO.write(image, "png", picture);
        launch();
        ReplaceTagsActivity replace = openReplaceTags("Sketch.mp3", "Morning.mp3");
        coverSheet(replace, R.id.menu_gallery);
        ShadowActivity.IntentForResult pick = shadowOf(replace).getNextStartedActivityForResult();
        shadowOf(replace).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        replaceTags(replace, R.id.btn_save);

        assertColour(new Color(0xE0A020), coverColour("Sketch.mp3"));
        assertColour(new Color(0xE0A020), coverColour("Morning.mp3"));
    }

    @Test
    public void coverFromTheOnlineSearchIsWrittenIntoEveryFile() throws Exception {
        launch();
        ReplaceTagsActivity replace = openReplaceTags("Sketch.mp3", "Morning.mp3");
        coverSheet(replace, R.id.menu_search_cover);
        // a song the iTunes stand-in does not carry: the autotag server finds it
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.artistEdit)).setText("The Quiet Engines");
        ((EditText) search.findViewById(R.id.titleEdit)).setText("Iron Valley");
        assertTrue(search.findViewById(R.id.ok).performClick());
        Start.settle();
        AutotagActivity candidates = next(replace, AutotagActivity.class);
        RecyclerView list = candidates.findViewById(R.id.autotag_list);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performClick());
        Start.settle();
        assertTrue(candidates.isFinishing());

        replaceTags(replace, R.id.btn_save);

        assertColour(Color.decode("#B03A2E"), coverColour("Sketch.mp3"));
        assertColour(Color.decode("#B03A2E"), coverColour("Morning.mp3"));
    }

    @Test
    public void exportWritesTheSyncedLyricsAsLrcFilesIntoThePickedFolder() throws Exception {
        retag("Morning (live).flac", FieldKey.LYRICS, "[00:00.00]Morning comes"); // FLAC: synced lyrics
        Files.copy(new File(music, "Morning (live).flac").toPath(), new File(music, "Morning (demo).flac").toPath());
        retag("Morning (demo).flac", FieldKey.LYRICS, "Morning comes"); // plain lyrics only
        File folder = tmp.newFolder("lyrics");
        Uri tree = FolderProvider.serve(folder);
        launch();
        select("Morning (live).flac", "Sketch.mp3", "Morning (demo).flac");

        click(main, R.id.btn_export_lrc);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));

        assertEquals("[00:00.00]Morning comes", new String(Files.readAllBytes(
                new File(folder, "Morning (live).lrc").toPath()), StandardCharsets.UTF_8));
        assertEquals(1, folder.list().length); // Sketch and the demo have no synced lyrics
        assertEquals(tree.toString(), main.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(BaseActivity.KEY_LYRICS_EXPORT_DIR_URI, null));
    }

    @Test
    public void theTrialLimitsStopTheBatchJobs() throws Exception {
        addSong("Lanterns", "lanterns.mp3", "Mira Sol", "Lanterns", "");
        launch();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // more than 5 selected files
        select("Sketch.mp3", "Morning.mp3", "Morning (live).flac", "Blue River.mp3", "demo/Blue River.mp3", "lanterns.mp3");
        click(main, R.id.btn_lyrics);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // 15 files written
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("pref_count", 15).apply();
        select("lanterns.mp3");
        click(main, R.id.btn_autotag);
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        assertEquals(main.getString(R.string.batch_limit_dialog_title), title.getText().toString());

        assertNull(shadowOf(main).getLastIntentSenderRequest());
        assertEquals("", tag("lanterns.mp3").getFirst(FieldKey.ALBUM));
    }

    /** A batch left before its end, then a track opened from the list: its save writes the file. */
    @Test
    public void aTrackOpenedAfterALeftBatchIsSaved() throws Exception {
        launch();
        select("Sketch.mp3", "Morning.mp3");
        click(main, R.id.btn_manually_tag);
        Mp3Activity first = next(main, Mp3Activity.class);
        click(first, R.id.fab_autotag);
        next(first, Mp3Activity.class).onBackPressed();

        ListView list = main.findViewById(R.id.listViewTracks);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == row("Blue River.mp3")) list.performItemClick(null, i, i);
        }
        Mp3Activity single = next(main, Mp3Activity.class);
        ((EditText) single.findViewById(R.id.genreEdit)).setText("Folk");
        click(single, R.id.track_save);
        allowWrite(single);
        assertEquals("Folk", tag("Blue River.mp3").getFirst(FieldKey.GENRE));
    }

    /**
     * Stands in for the documents provider of the folder the user picks in the system's folder
     * picker (a storage tree): its documents are the files of one folder.
     */
    public static class FolderProvider extends DocumentsProvider {
        static final String AUTHORITY = "com.mitarix.test.documents";
        static File folder;

        /** Registers the provider over the folder; returns the tree Uri the picker hands back. */
        static Uri serve(File folder) {
            FolderProvider.folder = folder;
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            info.exported = true;
            info.grantUriPermissions = true;
            info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
            Robolectric.buildContentProvider(FolderProvider.class).create(info);
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "folder");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
            try {
                new File(folder, displayName).createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return "folder/" + displayName;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(folder, documentId.substring("folder/".length())),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean isChildDocument(String parentId, String documentId) {
            return documentId.startsWith(parentId + "/");
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            return new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            return new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        }
    }
}
