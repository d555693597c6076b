package com.mitarix.audiotagger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.tagger.SyncLyricsParserAndWriter;

import com.mitarix.stubs.MediaStoreStub;
import com.mitarix.stubs.Start;
import com.mitarix.stubs.StubServers;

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
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File music;
    MainActivity main;
    ActivityController<Mp3Activity> editorCtl;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        music = tmp.newFolder("music");
        // a file without tags whose sound the fingerprint server knows
        java.nio.file.Files.copy(StubServers.audioFile("Lanterns").toPath(), new File(music, "Track 04.mp3").toPath());
        MediaStoreStub.serveSamples(music);
        main = (MainActivity) Start.launch();
    }

    Mp3Info row(String fileName) {
        ListView list = main.findViewById(R.id.listViewTracks);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Mp3Info && ((Mp3Info) item).getPath().endsWith("/" + fileName)) {
                return (Mp3Info) item;
            }
        }
        return null;
    }

    /** Taps the list row of the file with this name and opens the editor from the started intent. */
    Mp3Activity open(String fileName) throws Exception {
        ListView list = main.findViewById(R.id.listViewTracks);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.mitarix.audiotagger.model.Mp3Info
                    && ((com.mitarix.audiotagger.model.Mp3Info) item).getPath().endsWith("/" + fileName)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Intent intent = shadowOf(main).getNextStartedActivity();
                editorCtl = Robolectric.buildActivity(Mp3Activity.class, intent).setup();
                Start.settle();
                return editorCtl.get();
            }
        }
        throw new AssertionError("no row " + fileName);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        Start.settle();
    }

    /** Shows tab i of the editor's pager, as a swipe would. */
    static void tab(Mp3Activity a, int i) throws Exception {
        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.pager)).setCurrentItem(i);
        Start.settle();
    }

    /** A PNG of one colour, as a picture in the phone's gallery. */
    File png(String name, int size, int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, rgb);
        File file = new File(tmp.getRoot(), name);
        javax.imageio.ImageIO.write(image, "png", file);
        return file;
    }

    static Tag tag(File file) throws Exception {
        return AudioFileIO.read(file).getTag();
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
        tab(editor, 1);
        type(editor, R.id.plainLyricsEdit, "The harbor wakes");
        tab(editor, 2);
        type(editor, R.id.syncedLyricsEdit, "[00:01.50]The harbor wakes");
        // the cover from the gallery
        click(editor, R.id.menu_select_image);
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png("green.png", 32, 0x2E9E5B))));

        // back with unsaved edits asks; Save asks the system for the write, the user allows it
        editor.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Save the changes?", ((TextView) ask.findViewById(R.id.message)).getText().toString());
        ask.findViewById(R.id.ok).performClick();
        MediaStoreStub.allowWriteRequest(editor);
        Start.settle();
        assertTrue(editor.isFinishing());

        File file = new File(music, "Morning.mp3");
        Tag tag = tag(file);
        assertEquals("Blue Harbor", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Morning Light", tag.getFirst(FieldKey.TITLE));
        assertEquals("Open Water", tag.getFirst(FieldKey.ALBUM));
        assertEquals("1", tag.getFirst(FieldKey.TRACK));
        assertEquals("2011", tag.getFirst(FieldKey.YEAR));
        assertEquals("Pop", tag.getFirst(FieldKey.GENRE));
        assertEquals("Harbor Band", tag.getFirst(FieldKey.ALBUM_ARTIST));
        assertEquals("J. Sea", tag.getFirst(FieldKey.COMPOSER));
        assertEquals("remastered", tag.getFirst(FieldKey.COMMENT));
        assertEquals("1", tag.getFirst(FieldKey.DISC_NO));
        assertEquals("The harbor wakes", tag.getFirst(FieldKey.LYRICS));
        assertEquals("[00:01.50]The harbor wakes", SyncLyricsParserAndWriter.convertToLrcFormat(SyncLyricsParserAndWriter.readSyltFrame(tag)));
        java.awt.image.BufferedImage art = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(tag.getFirstArtwork().getBinaryData()));
        System.out.println("ART " + tag.getFirstArtwork().getMimeType() + " " + art.getWidth() + " " + Integer.toHexString(art.getRGB(5, 5)));

        // the media row and the list row
        try (Cursor row = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Morning Light|Blue Harbor|Open Water", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2));
        }
        Mp3Info listed = row(file.getName());
        assertEquals("Morning Light|Blue Harbor|Open Water", listed.getTitle() + "|" + listed.getArtist() + "|" + listed.getAlbum());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The editor starts AutotagActivity with the candidates; the user taps the first, and the
     * editor comes back to the front.
     */
    AutotagActivity pickFirstCandidate(Mp3Activity editor) throws Exception {
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(AutotagActivity.class.getName(), started.getComponent().getClassName());
        editorCtl.pause().stop();
        AutotagActivity pick = Robolectric.buildActivity(AutotagActivity.class, started).setup().get();
        Start.settle();
        androidx.recyclerview.widget.RecyclerView list = pick.findViewById(R.id.autotag_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        Start.settle();
        assertTrue(pick.isFinishing());
        editorCtl.restart().resume();
        Start.settle();
        return pick;
    }

    @Test
    public void autotagPickFillsTheEditorAndSaveWritesIt() throws Exception {
        Mp3Activity editor = open("Sketch.mp3");
        // only the tag server carries this song
        type(editor, R.id.artistEdit, "The Quiet Engines");
        type(editor, R.id.titleEdit, "Iron Valley");
        click(editor, R.id.track_autotag);
        pickFirstCandidate(editor);
        assertEquals("Northbound", text(editor, R.id.albumEdit));
        assertEquals("Rock", text(editor, R.id.genreEdit));
        assertEquals("2015", text(editor, R.id.yearEdit));
        assertEquals("2", text(editor, R.id.trackEdit));

        click(editor, R.id.track_save);
        MediaStoreStub.allowWriteRequest(editor);
        Start.settle();
        Tag tag = tag(new File(music, "Sketch.mp3"));
        assertEquals("The Quiet Engines|Iron Valley|Northbound|Rock|2015|2", tag.getFirst(FieldKey.ARTIST) + "|"
                + tag.getFirst(FieldKey.TITLE) + "|" + tag.getFirst(FieldKey.ALBUM) + "|" + tag.getFirst(FieldKey.GENRE)
                + "|" + tag.getFirst(FieldKey.YEAR) + "|" + tag.getFirst(FieldKey.TRACK));
        java.awt.image.BufferedImage art = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(tag.getFirstArtwork().getBinaryData()));
        assertEquals(0xB03A2E, art.getRGB(10, 10) & 0xffffff, 0x040404);
    }

    @Test
    public void autotagByFingerprintOrNoResults() throws Exception {
        Mp3Activity editor = open("Morning.mp3");
        click(editor, R.id.track_autotag);
        assertEquals(editor.getString(R.string.autotag_mgs_no_results), ShadowToast.getTextOfLatestToast());
        editor.onBackPressed();

        editor = open("Track 04.mp3");
        click(editor, R.id.track_autotag);
        pickFirstCandidate(editor);
        assertEquals("Lanterns|Mira Sol|Night Market", text(editor, R.id.titleEdit) + "|" + text(editor, R.id.artistEdit) + "|" + text(editor, R.id.albumEdit));
    }
}
