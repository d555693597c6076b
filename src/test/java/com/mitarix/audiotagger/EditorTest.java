/*
 * Robolectric tests that drive the single-track editor, Mp3Activity, from the list screen and
 * check what each action leaves behind. setUp fills a temporary music folder and launches the
 * list. Each test opens the editor by tapping a list row, then works its views, menu items,
 * dialogs and tabs. Results are checked by reading the file's tags back from disk, querying
 * MediaStore, reading the list adapter, and inspecting toasts and started intents. The fields
 * main, music and editorCtl are shared by the helpers; pickFirstCandidate uses the controller that
 * the latest open call stored. Write consent is answered with MediaStoreStub.allowWriteRequest or
 * refuseWrite, and Start.settle then runs the queued work.
 */
package com.mitarix.audiotagger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.tagger.SyncLyricsParserAndWriter;
import com.mitarix.stubs.MediaStoreStub;
import com.mitarix.stubs.Start;
import com.mitarix.stubs.StubServers;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The single-track tag editor: each job from the app's list screen, on the sample music
 * and the server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so edits, deletions and
     * replaced files in one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder whose paths the list rows and the media queries are matched against.
     */
    File music;
    MainActivity main;
    /**
     * Controller for the editor opened most recently; pickFirstCandidate uses it to pause, stop,
     * restart and resume that editor.
     */
    ActivityController<Mp3Activity> editorCtl;

    @Before
    public void setUp() throws Exception {
        // The servers start before the copy below, which takes one of its files from StubServers.
        StubServers.start();
        music = tmp.newFolder("music");
        // a file without tags whose sound the fingerprint server knows
        Files.copy(StubServers.audioFile("Lanterns").toPath(), new File(music, "Track 04.mp3").toPath());
        // an MP4 file without a track number (stubs/media/make-samples.sh)
        Files.copy(new File(MediaStoreStub.SAMPLES.getParentFile(), "Evening.m4a").toPath(), new File(music, "Evening.m4a").toPath());
        // Both copies are already in place here, so the media samples served from the folder
        // include them.
        MediaStoreStub.serveSamples(music);
        // The list screen is launched only after the folder is filled, so its first load can see
        // every file.
        main = (MainActivity) Start.launch();
    }

    /**
     * Looks up the adapter position of a file by full path. Items that are not Mp3Info are
     * skipped, and -1 means no row holds the file.
     */
    int rowIndex(String fileName) {
        ListView list = main.findViewById(R.id.listViewTracks);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Paths are compared as strings built the same way as the rows' paths, so the file
            // name must match exactly, including spaces and case.
            if (item instanceof Mp3Info && ((Mp3Info) item).getPath().equals(new File(music, fileName).getPath())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the list row of the file and opens the editor from the intent the tap started. */
    Mp3Activity open(String fileName) throws Exception {
        ListView list = main.findViewById(R.id.listViewTracks);
        int i = rowIndex(fileName);
        // Precondition: the file must be listed, because a -1 from rowIndex would reach getView.
        // Position and id are both passed as the row index.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // setup() runs create, start and resume on the intent the tap started. The controller is
        // kept so later lifecycle steps apply to this same editor.
        editorCtl = Robolectric.buildActivity(Mp3Activity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Lets queued work run, such as the editor loading the file's tags into its fields.
        Start.settle();
        return editorCtl.get();
    }

    /** Save in the toolbar, and the user allows the write in the system's consent dialog. */
    void save(Mp3Activity editor) throws Exception {
        click(editor, R.id.track_save);
        // The save asks for write consent first, so nothing is written until this answer arrives.
        MediaStoreStub.allowWriteRequest(editor);
        Start.settle();
        // The editor finishes only after a successful write, so this is the helper's proof that
        // the save worked.
        assertTrue(editor.isFinishing());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // Every click settles, so results of background work are visible to the next assertion.
        Start.settle();
    }

    /** Shows tab i of the editor, as a swipe does. */
    static void tab(Mp3Activity a, int i) throws Exception {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(i);
        // Each tab's fields are looked up only after its page is shown; the synced-lyrics field,
        // for example, is on tab 2.
        Start.settle();
    }

    static Tag tag(File file) throws Exception {
        // Reads the tag fresh from disk each time, so assertions see what was written, not what
        // the editor holds.
        return AudioFileIO.read(file).getTag();
    }

    static BufferedImage cover(Tag tag) throws Exception {
        // Decodes the first embedded picture's bytes as an image.
        return ImageIO.read(new ByteArrayInputStream(tag.getFirstArtwork().getBinaryData()));
    }

    /**
     * The editor has started AutotagActivity with the candidates: the user taps the first, and the
     * editor comes back to the front.
     */
    void pickFirstCandidate(Mp3Activity editor) throws Exception {
        // Takes the intent the editor started for the candidate list and checks that it targets
        // AutotagActivity.
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(AutotagActivity.class.getName(), started.getComponent().getClassName());
        // Pause and stop the editor as if AutotagActivity covered it; restart and resume later
        // bring it back, as happens when the picker closes.
        editorCtl.pause().stop();
        AutotagActivity pick = Robolectric.buildActivity(AutotagActivity.class, started).setup().get();
        RecyclerView list = pick.findViewById(R.id.autotag_list);
        // A RecyclerView creates no child views until it is measured and laid out. Without these
        // two calls getChildAt(0) has no row to click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        Start.settle();
        // Tapping a candidate closes the picker.
        assertTrue(pick.isFinishing());
        editorCtl.restart().resume();
        Start.settle();
    }

    @Test
    public void editAndSave() throws Exception {
        Mp3Activity editor = open("Morning.mp3");
        type(editor, R.id.artistEdit, "Blue Harbor");
        type(editor, R.id.titleEdit, "Morning Light");
        type(editor, R.id.albumEdit, "Open Water");
        type(editor, R.id.trackEdit, "1");
        type(editor, R.id.yearEdit, "2011");
        type(editor, R.id.genreEdit, "Pop");
        type(editor, R.id.albumArtistEdit, "Harbor Band");
        type(editor, R.id.composerEdit, "J. Sea");
        type(editor, R.id.commentEdit, "remastered");
        type(editor, R.id.discnumberEdit, "1");
        // Plain lyrics are typed on tab 1 and synced lyrics on tab 2.
        tab(editor, 1);
        type(editor, R.id.plainLyricsEdit, "The harbor wakes");
        tab(editor, 2);
        type(editor, R.id.syncedLyricsEdit, "[00:01.50]The harbor wakes");
        // the cover: a picture picked in the gallery
        click(editor, R.id.menu_select_image);
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        BufferedImage green = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = green.getGraphics();
        paint.setColor(new java.awt.Color(0x2E9E5B));
        paint.fillRect(0, 0, 32, 32);
        File picture = tmp.newFile("green.png");
        ImageIO.write(green, "png", picture);
        // Delivers the picked PNG as the result for the chooser intent, as the gallery would.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // back with unsaved edits asks; Save, and the user allows the write
        editor.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Save the changes?", text(ask.findViewById(R.id.message)));
        ask.findViewById(R.id.ok).performClick();
        MediaStoreStub.allowWriteRequest(editor);
        Start.settle();
        assertTrue(editor.isFinishing());

        File file = new File(music, "Morning.mp3");
        Tag tag = tag(file);
        // The eleven fields are read in the same order the editor fields were typed, joined with
        // '|' including a trailing one.
        FieldKey[] keys = {FieldKey.ARTIST, FieldKey.TITLE, FieldKey.ALBUM, FieldKey.TRACK, FieldKey.YEAR, FieldKey.GENRE,
                FieldKey.ALBUM_ARTIST, FieldKey.COMPOSER, FieldKey.COMMENT, FieldKey.DISC_NO, FieldKey.LYRICS};
        StringBuilder fields = new StringBuilder();
        for (FieldKey key : keys) {
            fields.append(tag.getFirst(key)).append('|');
        }
        assertEquals("Blue Harbor|Morning Light|Open Water|1|2011|Pop|Harbor Band|J. Sea|remastered|1|The harbor wakes|",
                fields.toString());
        assertEquals("[00:01.50]The harbor wakes",
                SyncLyricsParserAndWriter.convertToLrcFormat(SyncLyricsParserAndWriter.readSyltFrame(tag)));
        // The 32-pixel width shows that the picked picture, not the old cover, is embedded.
        assertEquals(32, cover(tag).getWidth());
        // getRGB returns ARGB, so the mask drops alpha. The int arguments resolve to the double
        // assertEquals, so 0x030303 is a tolerance on the packed value, allowing small changes
        // from re-encoding.
        assertEquals(0x2E9E5B, cover(tag).getRGB(16, 16) & 0xffffff, 0x030303);

        // the media row and the list row
        try (Cursor row = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Morning Light|Blue Harbor|Open Water", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2));
        }
        ListView list = main.findViewById(R.id.listViewTracks);
        // The list row holds the new title, artist and album without a reload by the test.
        Mp3Info listed = (Mp3Info) list.getAdapter().getItem(rowIndex("Morning.mp3"));
        assertEquals("Morning Light|Blue Harbor|Open Water", listed.getTitle() + "|" + listed.getArtist() + "|" + listed.getAlbum());
    }

    @Test
    public void autotagPickFillsTheEditorAndSaveWritesIt() throws Exception {
        Mp3Activity editor = open("Sketch.mp3");
        // only the tag server carries this song
        type(editor, R.id.artistEdit, "The Quiet Engines");
        type(editor, R.id.titleEdit, "Iron Valley");
        // Trace: "10/12" has five characters, so the editor keeps "10/1", which the next assertion
        // expects.
        type(editor, R.id.discnumberEdit, "10/12"); // past four characters, four are kept
        click(editor, R.id.track_autotag);
        pickFirstCandidate(editor);
        // Album, genre, year and track come from the picked candidate, and the typed artist and
        // title stay. The save below checks that both kinds reach the file.
        assertEquals("Northbound|Rock|2015|2|10/1", text(editor, R.id.albumEdit) + "|" + text(editor, R.id.genreEdit) + "|"
                + text(editor, R.id.yearEdit) + "|" + text(editor, R.id.trackEdit) + "|" + text(editor, R.id.discnumberEdit));

        save(editor);
        Tag tag = tag(new File(music, "Sketch.mp3"));
        assertEquals("The Quiet Engines|Iron Valley|Northbound|Rock|2015|2", tag.getFirst(FieldKey.ARTIST) + "|"
                + tag.getFirst(FieldKey.TITLE) + "|" + tag.getFirst(FieldKey.ALBUM) + "|" + tag.getFirst(FieldKey.GENRE)
                + "|" + tag.getFirst(FieldKey.YEAR) + "|" + tag.getFirst(FieldKey.TRACK));
        // Checks the cover's colour at one pixel, with the same alpha mask and tolerance as in
        // editAndSave.
        assertEquals(0xB03A2E, cover(tag).getRGB(10, 10) & 0xffffff, 0x030303);
    }

    /** Nothing matches "Morning" by "The Testers"; the tag-less file is found by its sound. */
    @Test
    public void autotagNoResultsOrByFingerprint() throws Exception {
        Mp3Activity editor = open("Morning.mp3");
        click(editor, R.id.track_autotag);
        // A search with no hits ends with a toast and starts no candidate list.
        assertEquals("No results", ShadowToast.getTextOfLatestToast());
        // No fields were edited, so back needs no save answer before the next editor is opened.
        editor.onBackPressed();

        editor = open("Track 04.mp3");
        click(editor, R.id.track_autotag);
        // Track 04.mp3 has no tags, so the candidates can come only from its sound.
        pickFirstCandidate(editor);
        assertEquals("Lanterns|Mira Sol|Night Market",
                text(editor, R.id.titleEdit) + "|" + text(editor, R.id.artistEdit) + "|" + text(editor, R.id.albumEdit));
    }

    @Test
    public void searchByHandAndPick() throws Exception {
        Mp3Activity editor = open("Blue River.mp3");
        click(editor, R.id.track_search);
        Dialog search = ShadowDialog.getLatestDialog();
        // The search dialog starts filled from the track's tags.
        assertEquals("Nora Vale", text(search.findViewById(R.id.artistEdit)));
        // a part of the title: only the tag server finds it
        ((EditText) search.findViewById(R.id.artistEdit)).setText("Mira Sol");
        ((EditText) search.findViewById(R.id.albumEdit)).setText("");
        ((EditText) search.findViewById(R.id.titleEdit)).setText("Slow Riv");
        // The dialog's ok runs the search, and settling lets the candidate list start before it is
        // picked.
        search.findViewById(R.id.ok).performClick();
        Start.settle();
        pickFirstCandidate(editor);
        assertEquals("Slow River|Mira Sol|Night Market",
                text(editor, R.id.titleEdit) + "|" + text(editor, R.id.artistEdit) + "|" + text(editor, R.id.albumEdit));
    }

    @Test
    public void findLyrics() throws Exception {
        Mp3Activity editor = open("Morning.mp3");
        type(editor, R.id.artistEdit, "Blue Harbor");
        type(editor, R.id.titleEdit, "Paper Boats");
        click(editor, R.id.track_search_lyrics);
        assertEquals("Lyrics found", ShadowToast.getTextOfLatestToast());
        // The found text fills the lyrics field on the first tab; its timed form fills the synced
        // editor.
        assertTrue(text(editor, R.id.lyricsEdit).startsWith("Fold the page and let it go\nPaper boats on rain"));
        tab(editor, 2);
        assertTrue(text(editor, R.id.syncedLyricsEdit).startsWith("[00:00.00]Fold the page and let it go\n[00:03.00]Paper"));
        save(editor);
        File file = new File(music, "Morning.mp3");
        // Lyrics are checked only by prefix here, since the found text goes on past the first
        // line.
        assertTrue(tag(file).getFirst(FieldKey.LYRICS).startsWith("Fold the page"));

        // the track now holds both kinds: the next find asks before it replaces them; No keeps the editors' text
        editor = open("Morning.mp3");
        tab(editor, 1);
        type(editor, R.id.plainLyricsEdit, "my own words");
        tab(editor, 2);
        type(editor, R.id.syncedLyricsEdit, "[00:01.00]my own words");
        // Both lyrics fields now hold text, so the search asks first instead of replacing them.
        click(editor, R.id.track_search_lyrics);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to replace existing lyrics?", text(ask.findViewById(R.id.message)));
        // While the question is open, the typed text is still in the field.
        assertEquals("my own words", text(editor, R.id.plainLyricsEdit));
        ask.findViewById(R.id.cancel).performClick();
        click(editor, R.id.track_save); // the write was allowed at the first save: the screen stays
        assertEquals("my own words", tag(file).getFirst(FieldKey.LYRICS));
        // After No and a save, both the plain and the synced lyrics in the file are the user's
        // own.
        assertEquals("[00:01.00]my own words",
                SyncLyricsParserAndWriter.convertToLrcFormat(SyncLyricsParserAndWriter.readSyltFrame(tag(file))));

        // Yes: the found ones replace them
        click(editor, R.id.track_search_lyrics);
        // ok replaces the editor text with the found lyrics; the save below writes them over the
        // user's.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(text(editor, R.id.plainLyricsEdit).startsWith("Fold the page"));
        click(editor, R.id.track_save);
        assertTrue(SyncLyricsParserAndWriter.convertToLrcFormat(SyncLyricsParserAndWriter.readSyltFrame(tag(file)))
                .startsWith("[00:00.00]Fold the page"));
    }

    @Test
    public void coverToGalleryClipboardAndWeb() throws Exception {
        Mp3Activity editor = open("Morning.mp3");
        click(editor, R.id.menu_save_to_gallery);
        assertEquals("Cover saved to the gallery", ShadowToast.getTextOfLatestToast());
        try (Cursor images = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Exactly one picture exists in the image store after the cover was saved.
            assertEquals(1, images.getCount());
        }
        click(editor, R.id.menu_search_web);
        Intent web = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The query carries the track's title and artist joined with '+', then two '+' and
        // "cover".
        assertEquals("http://www.duckduckgo.com/?q=Morning+The+Testers++cover&udm=2&t=h_&start=1&ia=images&iax=images",
                web.getDataString());
        click(editor, R.id.menu_play_youtube);
        assertEquals("https://www.youtube.com/results?search_query=Morning+The+Testers",
                shadowOf(editor).getNextStartedActivity().getDataString());

        // copy a 40x30 cover picked in the gallery, and paste it on a track that has none
        click(editor, R.id.menu_select_image);
        File picture = tmp.newFile("wide.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        click(editor, R.id.menu_clipboard);
        editor.onBackPressed();
        editor = open("Blue River.mp3");
        // a track without a cover: nothing goes to the gallery, and no toast says it did
        ShadowToast.reset();
        click(editor, R.id.menu_save_to_gallery);
        assertEquals(0, ShadowToast.shownToastCount());
        click(editor, R.id.txt_menu_clipboard_paste);
        save(editor);
        // (Robolectric's Drawable.createFromPath, which the paste goes through, decodes no pixels)
        BufferedImage pasted = cover(tag(new File(music, "Blue River.mp3")));
        // A non-square size shows that width and height were not swapped on the way through the
        // clipboard.
        assertEquals("40x30", pasted.getWidth() + "x" + pasted.getHeight());
    }

    @Test
    public void deleteTrack() throws Exception {
        Mp3Activity editor = open("Sketch.mp3");
        click(editor, R.id.menu_delete_track);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete this track?", text(ask.findViewById(R.id.message)));
        ask.findViewById(R.id.ok).performClick();
        MediaStoreStub.allowWriteRequest(editor);
        Start.settle();
        assertTrue(editor.isFinishing());
        // The file is gone from disk and its row from the list.
        assertFalse(new File(music, "Sketch.mp3").exists());
        assertEquals(-1, rowIndex("Sketch.mp3"));
    }

    @Test
    public void fileInfo() throws Exception {
        Mp3Activity editor = open("Morning.mp3");
        tab(editor, 3);
        // Ten info fields from tab 3, joined with '|', in the same order as the expected string.
        int[] ids = {R.id.path, R.id.filesize, R.id.duration, R.id.bitrate, R.id.samplerate, R.id.channels, R.id.format,
                R.id.lossless, R.id.tagVersion, R.id.albumArt};
        StringBuilder info = new StringBuilder();
        for (int id : ids) {
            info.append(text(editor, id)).append('|');
        }
        // lame's 2 s, 16 kbit/s, 16 kHz mono MP3 with its 79-byte 16x16 cover (stubs/media/make-samples.sh)
        assertEquals(new File(music, "Morning.mp3").getPath() + "|0.00 MB|00:02|16 KB/s|16000 Hz|Mono|Mp3|No|ID3v23Tag|"
                + "16x16 JPEG Embedded (79 bytes)|", info.toString());
        editor.onBackPressed();

        editor = open("Blue River.mp3");
        tab(editor, 3);
        // Without a cover the field still shows its pattern, with zero size and zero bytes.
        assertEquals("0x0 JPEG Embedded (0 bytes)", text(editor, R.id.albumArt));
    }

    @Test
    public void syncedLyricsRoundTrip() throws Exception {
        String lrc = "[00:00.50]Morning comes\n[00:01.25]Over the hill";
        Mp3Activity editor = open("Morning (live).flac");
        tab(editor, 2);
        type(editor, R.id.syncedLyricsEdit, lrc);
        save(editor);
        // For FLAC the synced lyrics are stored as LRC text in the LYRICS field.
        assertEquals(lrc, tag(new File(music, "Morning (live).flac")).getFirst(FieldKey.LYRICS));

        editor = open("Morning (live).flac");
        tab(editor, 2);
        assertEquals(lrc, text(editor, R.id.syncedLyricsEdit));
        // The plain lyrics of a FLAC file are its LRC text without the time tags.
        tab(editor, 1);
        assertEquals("Morning comes\nOver the hill", text(editor, R.id.plainLyricsEdit));
    }

    /** Playing the track from the editor leaves the save button usable for the pending edits. */
    @Test
    public void saveStaysUsableAfterPlaying() throws Exception {
        Mp3Activity editor = open("Morning.mp3");
        type(editor, R.id.titleEdit, "Morning Light");
        click(editor, R.id.track_play);
        // The play action must not disable saving while edits are pending.
        assertTrue(editor.findViewById(R.id.track_save).isEnabled());
    }

    /** The file cannot be written any more (damaged after it was opened): the edits stay. */
    @Test
    public void aFailedSaveKeepsTheEdits() throws Exception {
        Mp3Activity editor = open("Sketch.mp3");
        type(editor, R.id.titleEdit, "Sketch Two");
        // Replaces the file's bytes after the editor read it, so the later write cannot succeed.
        Files.write(new File(music, "Sketch.mp3").toPath(), "not audio".getBytes());
        click(editor, R.id.track_save);
        MediaStoreStub.allowWriteRequest(editor);
        Start.settle();
        // A failed write leaves the editor open and enabled, and back still asks to save, so the
        // edit is kept.
        assertFalse(editor.isFinishing());
        assertTrue(editor.findViewById(R.id.track_save).isEnabled());
        editor.onBackPressed();
        assertEquals("Save the changes?", text(ShadowDialog.getLatestDialog().findViewById(R.id.message)));
    }

    /** The user refuses the write: the editor stops waiting and keeps the edit; a refused delete is dropped. */
    @Test
    public void refusedWriteRequests() throws Exception {
        Mp3Activity editor = open("Sketch.mp3");
        click(editor, R.id.menu_delete_track);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // The refused delete is dropped, so the file stays and editing goes on.
        refuseWrite(editor);
        type(editor, R.id.titleEdit, "Sketch Two");
        editor.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick(); // Save
        refuseWrite(editor);
        // Polls for up to 300 times 10 ms, about three seconds, for the waiting thread to end
        // after the refusal.
        for (int i = 0; i < 300 && waitingForTheAnswer(); i++) {
            Thread.sleep(10);
        }
        assertFalse(waitingForTheAnswer());
        assertFalse(editor.isFinishing());
        // a later save, allowed, writes the edit into the file, which is still there
        save(editor);
        // The allowed save writes the typed title into the file the refused delete left in place.
        assertEquals("Sketch Two", tag(new File(music, "Sketch.mp3")).getFirst(FieldKey.TITLE));
    }

    /** The user refuses the write request the screen asked for. */
    static void refuseWrite(Activity a) throws Exception {
        // Answers the latest IntentSender request with RESULT_CANCELED, reusing its request code
        // so the screen matches the answer to its question.
        shadowOf(a).internalCallDispatchActivityResult(null, shadowOf(a).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, null);
        Start.settle();
    }

    /** Whether the editor's thread that waits for the write request's answer is running. */
    static boolean waitingForTheAnswer() {
        // Scans every live thread's stack for a run frame of any nested class of Mp3Activity,
        // whose names carry '$'. Any such frame, on any thread, counts as waiting.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(Mp3Activity.class.getName() + "$") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A save writes back what it read: a FLAC disc number with its total; an MP4 file without a track number. */
    @Test
    public void saveKeepsTheDiscTotalAndTakesAnEmptyTrack() throws Exception {
        File flac = new File(music, "Morning (live).flac");
        AudioFile audio = AudioFileIO.read(flac);
        // The disc number and its total are committed before the editor opens, so the editor reads
        // "1/12".
        audio.getTag().setField(FieldKey.DISC_NO, "1/12");
        audio.commit();
        Mp3Activity editor = open("Morning (live).flac");
        type(editor, R.id.albumEdit, "Live");
        // Only the album is typed; the save must keep the "/12" total it read.
        save(editor);
        assertEquals("Live|1/12", tag(flac).getFirst(FieldKey.ALBUM) + "|" + tag(flac).getFirst(FieldKey.DISC_NO));

        // The MP4 sample has no track number, and the save must still succeed and write the album.
        editor = open("Evening.m4a");
        type(editor, R.id.albumEdit, "Dusk");
        save(editor);
        assertEquals("Dusk", tag(new File(music, "Evening.m4a")).getFirst(FieldKey.ALBUM));
    }

    /** The file was replaced while the editor was open: the media database knows it under a new id. */
    @Test
    public void saveThatWritesNothingBackIsNoSuccess() throws Exception {
        Mp3Activity editor = open("Morning.mp3");
        type(editor, R.id.titleEdit, "Dawn");
        File file = new File(music, "Morning.mp3");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The file is deleted and a media query is run before the same bytes are written back, so
        // the media database sees the file gone and knows it under a new id.
        file.delete();
        main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null).close();
        Files.write(file.toPath(), bytes);
        click(editor, R.id.track_save);
        MediaStoreStub.allowWriteRequest(editor);
        Start.settle();
        // The title in the file is still "Morning", so the save wrote nothing.
        assertEquals("Morning", tag(file).getFirst(FieldKey.TITLE));
        // the editor stays with its edit
        assertFalse(editor.isFinishing());
        assertTrue(editor.findViewById(R.id.track_save).isEnabled());
        ListView list = main.findViewById(R.id.listViewTracks);
        // The list row keeps the old title as well, matching the file.
        assertEquals("Morning", ((Mp3Info) list.getAdapter().getItem(rowIndex("Morning.mp3"))).getTitle());
    }
}
