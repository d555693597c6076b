/*
 * Drives the library screens under Robolectric over sample tracks that MediaStoreStub serves from
 * a temporary folder, and checks what they show. Each test starts from a fresh launch in start(),
 * then acts through clicks, the toolbar menu and its bottom sheets. It reads the results by
 * flattening list rows and RecyclerView tiles to text with rows, tiles and text. Robolectric only
 * records started activities, so next() builds the one a screen started from its intent, and
 * resume() replays the calls that bring a screen back to the top. Static app state outlives each
 * test, which is why start() resets it first.
 */
package com.mitarix.audiotagger;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mitarix.audiotagger.model.MusicProvider;
import com.mitarix.audiotagger.util.UtilBasic;
import com.mitarix.stubs.MediaStoreStub;
import com.mitarix.stubs.Start;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library screens, from the app's start over the sample music. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * A new root per test; serveSamples and the tests that delete, copy or measure files all work
     * under it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity main;
    private ListView list;

    /**
     * The order matters: the shared track store is emptied and the permission flag reset before
     * the new samples are served and the app launched.
     */
    @Before
    public void start() throws Exception {
        // A new process: Robolectric keeps the app's static fields from test to test.
        if (MusicProvider.getInstance() != null) {
            MusicProvider.getInstance().deleteAllTracks();
        }
        MainActivity.isPermissionsGranted = false;
        MediaStoreStub.serveSamples(tmp.getRoot());
        main = (MainActivity) Start.launch();
        list = main.findViewById(R.id.listViewTracks);
        // Drains every intent the launch started, so later checks of getNextStartedActivity see
        // only what the test itself caused, as sortBy's assertNull relies on.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission request
        }
    }

    @Test
    public void browseAllTracks() {
        assertEquals("Songs", main.getSupportActionBar().getTitle());
        // The subtitle counts tracks only, while the list holds 8 rows: 5 titles, each artist
        // group headed by a caption row, with "<unknown>" for Sketch.
        assertEquals("Songs: 5", main.getSupportActionBar().getSubtitle());
        assertEquals(asList("<unknown>", "Sketch", "Nora Vale", "Blue River", "Blue River (Demo)",
                "The Testers", "Morning", "Morning"), rows(list));
    }

    @Test
    public void searchFiltersAndCloseClears() throws Exception {
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.main_search);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        view.setQuery("rivers", false);
        // The filter runs asynchronously; without settling, the list would still show all rows.
        Start.settle();
        assertEquals(asList("Blue River", "Blue River (Demo)"), rows(list));

        view.findViewById(R.id.search_close_btn).performClick();
        Start.settle();
        // Clearing the query brings back every row, captions included: 3 captions plus 5 titles.
        assertEquals(8, rows(list).size());
    }

    @Test
    public void sortByYearOrDateAddedReordersAndIsKept() throws Exception {
        sortBy(R.id.txt_sort_year);
        // Year captions alternate with titles in ascending year, and the track without a year
        // falls under "Unknown", last.
        assertEquals(asList("1997", "Blue River (Demo)", "1998", "Blue River", "2001", "Morning",
                "2005", "Morning", "Unknown", "Sketch"), rows(list));
        // The chosen criterion is stored as an int preference; year is stored as 4, so a later
        // launch keeps the order.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(main).getInt("pref_sortingCriteria", 0));

        // the samples are added a day apart from 14 Nov 2023; Blue River now last, in December
        ContentValues added = new ContentValues();
        // Seconds since the epoch: 1_700_000_000 + 18 * 86_400 = 1_701_555_200, 18 days after the
        // first sample.
        added.put(MediaStore.Audio.Media.DATE_ADDED, 1_700_000_000L + 18 * 86_400L);
        // This changes only the stub's media database; the rescan on the next line is what makes
        // the app read the new value.
        main.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, added, "title = ?", new String[]{"Blue River"});
        tool(R.id.menu_rescan_tracks);
        sortBy(R.id.txt_sort_date_added);
        // Each caption is built by day() with the same arithmetic, so day(1) is the caption for
        // 1_700_086_400 seconds.
        assertEquals(asList(day(1), "Morning", day(2), "Morning", day(3), "Sketch", day(4), "Blue River (Demo)",
                day(18), "Blue River"), rows(list));
    }

    /** Sorts from the sort sheet: it brings the one MainActivity to the front; the system resumes it. */
    private void sortBy(int criterion) throws Exception {
        shadowOf(main).clickMenuItem(R.id.main_sort);
        Start.settle();
        View sheet = sheet();
        sheet.findViewById(criterion).performClick();
        sheet.findViewById(R.id.btn_apply).performClick();
        Start.settle();
        // Exactly one intent, aimed at MainActivity; the assertNull below proves nothing else was
        // started.
        Intent front = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Robolectric does not deliver that intent to the existing screen, so resume() replays it.
        resume(main, front);
    }

    /** The system resumes a screen that is back on top, with the intent that brought it there. */
    private static void resume(Activity activity, Intent intent) throws Exception {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause, new intent, then resume, in that order, as for an activity already in the stack;
        // a null intent stands for a plain return with Back.
        system.callActivityOnPause(activity);
        if (intent != null) {
            system.callActivityOnNewIntent(activity, intent);
        }
        system.callActivityOnResume(activity);
        Start.settle();
    }

    /** The caption of the day a sample is added, n days after the first. */
    private static String day(int n) {
        // Seconds are turned into milliseconds for Date; n * 86_400L is computed as a long. The
        // format uses the default locale and time zone, as the app's captions are expected to.
        return new SimpleDateFormat("dd MMM yyyy").format(new Date((1_700_000_000L + n * 86_400L) * 1000));
    }

    @Test
    public void rescanReadsTheMediaDatabase() throws Exception {
        // the media database follows the folder: a file gone from disk, a file copied in
        new File(tmp.getRoot(), "Sketch.mp3").delete();
        // Files.copy throws if the target exists; the demo folder comes from the samples. One
        // track removed and one added keep the total at 5.
        Files.copy(new File(tmp.getRoot(), "Morning.mp3").toPath(), new File(tmp.getRoot(), "demo/Morning.mp3").toPath());
        tool(R.id.menu_rescan_tracks);

        // The progress dialog's last message shows the scan reached 5 of 5 files.
        assertEquals("Please wait, searching for music 5 of 5",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Sketch and its "<unknown>" caption are gone, and a third Morning appears under its
        // artist.
        assertEquals(asList("Nora Vale", "Blue River", "Blue River (Demo)", "The Testers", "Morning", "Morning", "Morning"), rows(list));
        assertEquals("Songs: 5", main.getSupportActionBar().getSubtitle());
        // Row 1 is Blue River; its row text carries the file size as the app formats it.
        assertTrue(text(list.getAdapter().getView(1, null, list)).contains("4.3 kB"));
    }

    @Test
    public void selectCountsChecksSelectAllAndExit() throws Exception {
        TextView count = main.findViewById(R.id.sheet_count_selected);
        // Position 1 is the first track, just under a caption; a long click starts selection and
        // opens the sheet.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Start.settle();
        assertEquals("1", count.getText().toString());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, MainActivity.mTrackSelectedSheetBehavior.getState());
        list.performItemClick(null, 3, 3);
        assertEquals("2", count.getText().toString());
        list.getAdapter().getView(4, null, list).findViewById(R.id.check).performClick();
        assertEquals("3", count.getText().toString());
        main.findViewById(R.id.btn_selectall).performClick();
        // Select all counts the 5 tracks, not the 8 rows.
        assertEquals("5", count.getText().toString());

        main.findViewById(R.id.btn_exit).performClick();
        Start.settle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, MainActivity.mTrackSelectedSheetBehavior.getState());
        // Exit both hides the sheet and empties the adapter's selection.
        assertTrue(main.getAdapter().getSelectedPaths().isEmpty());
    }

    @Test
    public void browseArtistsOpenOneAndItsAlbumsAndBack() throws Exception {
        // another artist's track on an album of the same name
        ContentValues album = new ContentValues();
        album.put(MediaStore.Audio.Media.ALBUM, "Live Takes");
        // Sketch, by the unknown artist, now shares the album name Live Takes with a track of The
        // Testers.
        main.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, album, "title = ?", new String[]{"Sketch"});
        main.findViewById(R.id.btn_artists).performClick();
        SortByTagActivity artists = next(main, SortByTagActivity.class);
        RecyclerView tiles = artists.findViewById(R.id.sortList);
        // Artist tiles are upper-cased with song counts; the unknown artist keeps 1 song.
        assertEquals(asList("<UNKNOWN>, 1 song", "NORA VALE, 2 songs", "THE TESTERS, 2 songs"), tiles(tiles));

        // Child 2 is THE TESTERS, in the order just asserted; tiles() has laid the list out so the
        // child exists.
        tiles.getChildAt(2).performClick();
        ListTrackActivity artist = next(artists, ListTrackActivity.class);
        assertEquals("The Testers", artist.getSupportActionBar().getTitle());
        assertEquals(asList("Morning", "Morning"), rows(artist.findViewById(R.id.tracklist)));
        ImageView cover = artist.findViewById(R.id.coverImage);
        assertEquals(300, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        RecyclerView albums = artist.findViewById(R.id.album_artist_list);
        // Both albums list 1 track: the album view counts only this artist's track, not Sketch.
        assertEquals(asList("First Light, 1 track", "Live Takes, 1 track"), tiles(albums));

        albums.getChildAt(1).performClick();
        ListTrackActivity live = next(artist, ListTrackActivity.class);
        assertEquals("Live Takes - The Testers", live.getSupportActionBar().getTitle());
        // The album screen is keyed by album and artist, so Sketch on Live Takes is left out.
        assertEquals("1 track", live.getSupportActionBar().getSubtitle());

        // back on the artist's screen, after each album opened one at a time: its own tracks
        live.onBackPressed();
        resume(artist, null);
        ListView tracks = artist.findViewById(R.id.tracklist);
        // After an album screen closes, the artist screen still lists its own two tracks and not
        // the album's.
        assertEquals(asList("Morning", "Morning"), rows(tracks));
        albums.getChildAt(0).performClick();
        ListTrackActivity first = next(artist, ListTrackActivity.class);
        first.onBackPressed();
        // Back from an album screen starts no other screen.
        assertNull(shadowOf(first).getNextStartedActivity());
        resume(artist, null);
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 0, 0);
        tracks.getAdapter().getView(1, null, tracks).findViewById(R.id.check).performClick();
        assertEquals("2", ((TextView) artist.findViewById(R.id.sheet_count_selected)).getText().toString());
        // Selection on the artist screen counts and holds only that screen's two tracks.
        assertEquals(2, artist.getAdapter().getSelectedPaths().size());
    }

    @Test
    public void browseFoldersWithSizesAndOpenOne() throws Exception {
        main.findViewById(R.id.btn_folders).performClick();
        SortByTagActivity folders = next(main, SortByTagActivity.class);
        RecyclerView tiles = folders.findViewById(R.id.sortList);
        String root = tmp.getRoot().getPath();
        // Sums every file under the root, subfolder included, as the root tile's size does, though
        // its song count is 4.
        long all = Files.walk(tmp.getRoot().toPath()).mapToLong(p -> p.toFile().isFile() ? p.toFile().length() : 0).sum();
        String demo = UtilBasic.readableFileSize(new File(root, "demo/Blue River.mp3").length());
        // The demo folder holds only Blue River.mp3, so its tile size is that one file.
        assertEquals(asList(root + ", 4 songs, " + UtilBasic.readableFileSize(all), root + "/demo, 1 song, " + demo),
                tiles(tiles));

        tiles.getChildAt(0).performClick();
        ListTrackActivity folder = next(folders, ListTrackActivity.class);
        assertEquals(root, folder.getSupportActionBar().getTitle());
        ListView tracks = folder.findViewById(R.id.tracklist);
        // A folder lists bare titles with no caption rows.
        assertEquals(asList("Blue River", "Morning", "Morning", "Sketch"), rows(tracks));
        // A row's text begins with the title, then the artist.
        assertTrue(text(tracks.getAdapter().getView(0, null, tracks)).startsWith("Blue River, Nora Vale"));
    }

    @Test
    public void missingTagsListsTracksWithoutCoverOrTags() throws Exception {
        tool(R.id.menu_untagged_tracks);
        ListTrackActivity found = next(main, ListTrackActivity.class);
        assertEquals("Found tracks with missing tags", found.getSupportActionBar().getTitle());
        // The toast count matches the 4 rows that follow.
        assertEquals("Found 4 tracks with missing tags", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Sketch", "Blue River", "Blue River (Demo)", "Morning"), rows(found.findViewById(R.id.tracklist)));

        // the library itself is unchanged
        found.findViewById(R.id.btn_artists).performClick();
        SortByTagActivity artists = next(found, SortByTagActivity.class);
        assertEquals(asList("<UNKNOWN>, 1 song", "NORA VALE, 2 songs", "THE TESTERS, 2 songs"),
                tiles(artists.findViewById(R.id.sortList)));
    }

    @Test
    public void duplicatesByTheChosenRule() throws Exception {
        tool(R.id.menu_search_dups);
        Dialog how = ShadowDialog.getLatestDialog();
        // Chooses the rule that compares tags before confirming.
        how.findViewById(R.id.radio_dups_tags).performClick();
        how.findViewById(R.id.cancel).performClick(); // labelled "Ok"
        ListTrackActivity found = next(main, ListTrackActivity.class);
        assertEquals("Found duplicate tracks", found.getSupportActionBar().getTitle());
        assertEquals("1 track", found.getSupportActionBar().getSubtitle());
        ListView tracks = found.findViewById(R.id.tracklist);
        assertEquals(asList("Morning", "Morning"), rows(tracks));
        // The first row's text shows its album, Live Takes.
        assertTrue(text(tracks.getAdapter().getView(0, null, tracks)).contains("Live Takes"));
    }

    @Test
    public void tabBarSwitchesScreensAndBackTwiceLeaves() throws Exception {
        main.findViewById(R.id.btn_artists).performClick();
        SortByTagActivity artists = next(main, SortByTagActivity.class);
        assertEquals("Artists", artists.getSupportActionBar().getTitle());
        artists.findViewById(R.id.btn_albums).performClick();
        assertEquals("Albums", next(artists, SortByTagActivity.class).getSupportActionBar().getTitle());
        artists.findViewById(R.id.btn_folders).performClick();
        assertEquals("Folders", next(artists, SortByTagActivity.class).getSupportActionBar().getTitle());
        // Tracks, also on a group's track list, leads back to the track list with its tracks
        RecyclerView tiles = artists.findViewById(R.id.sortList);
        // Laying the list out is needed first; a RecyclerView has no children until measured and
        // laid out.
        tiles(tiles);
        tiles.getChildAt(1).performClick();
        ListTrackActivity artist = next(artists, ListTrackActivity.class);
        artist.findViewById(R.id.btn_tracks).performClick();
        Intent front = shadowOf(artist).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // CLEAR_TOP makes the existing MainActivity the target, so its state, including all 8
        // rows, is reused.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        resume(main, front);
        assertEquals(8, rows(list).size());
        main.findViewById(R.id.btn_artists).performClick();
        assertEquals(3, tiles(next(main, SortByTagActivity.class).findViewById(R.id.sortList)).size());

        main.onBackPressed();
        // The first Back only warns; the second, below, finishes the activity.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Opens a sheet of the Tools menu and taps one of its entries. */
    private void tool(int id) throws Exception {
        shadowOf(main).clickMenuItem(R.id.main_tools);
        Start.settle();
        sheet().findViewById(id).performClick();
        Start.settle();
    }

    private View sheet() {
        List<Fragment> shown = main.getSupportFragmentManager().getFragments();
        // Takes the most recently added fragment as the open sheet and reaches its content view;
        // this fails if that fragment is not a DialogFragment with a dialog.
        return ((DialogFragment) shown.get(shown.size() - 1)).getDialog().findViewById(android.R.id.content);
    }

    /** The activity the screen started, as the system starts it. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, as the system would for a newly started screen.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Start.settle();
        return activity;
    }

    /** Each row's first text: a caption, or a track's title. */
    private static List<String> rows(ListView view) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row; only the text before the
            // first ", " is kept, so "Blue River, Nora Vale" yields "Blue River".
            rows.add(text(view.getAdapter().getView(i, null, view)).split(", ")[0]);
        }
        return rows;
    }

    private static List<String> tiles(RecyclerView view) {
        // The raw ints act as MeasureSpecs with mode UNSPECIFIED, since their mode bits are zero;
        // the 5000-pixel height decides how many tiles are bound as children.
        view.measure(1000, 5000);
        view.layout(0, 0, 1000, 5000);
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            // Only bound children are read, so a tile laid out beyond the height would be missing
            // from the list.
            tiles.add(text(view.getChildAt(i)));
        }
        return tiles;
    }

    /** The shown texts of a view, trimmed and joined by ", ". */
    private static String text(View view) {
        // Hidden or gone views contribute nothing, so their texts never reach a row or tile
        // caption.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().trim();
        }
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = text(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    texts.add(text);
                }
            }
        }
        // Children are joined depth-first in layout order; views with no text, such as images, add
        // nothing, and an empty group yields "".
        return String.join(", ", texts);
    }

    @Test
    public void rescanKeepsTheCaptionsWhileItRunsAndWhenCancelled() throws Exception {
        shadowOf(main).clickMenuItem(R.id.main_tools);
        Start.settle();
        // There is no settling here, so the next check runs while the scan is still in progress.
        sheet().findViewById(R.id.menu_rescan_tracks).performClick();
        assertEquals(8, rows(list).size());
        ShadowDialog.getLatestDialog().cancel();
        Start.settle();
        // Cancelling the scan leaves the 8 rows as they were.
        assertEquals(8, rows(list).size());
    }

    @Test
    public void anEmptyAlbumIsCaptionedUnknown() throws Exception {
        ContentValues album = new ContentValues();
        album.put(MediaStore.Audio.Media.ALBUM, "");
        // An empty album string must be captioned "Unknown", and under album sort it comes first
        // with Sketch.
        main.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, album, "title = ?", new String[]{"Sketch"});
        tool(R.id.menu_rescan_tracks);
        sortBy(R.id.txt_sort_album);
        assertEquals(asList("Unknown", "Sketch"), rows(list).subList(0, 2));
    }

    @Test
    public void artistsAfterASaveReopenInPlaceOfTheOldScreen() throws Exception {
        main.findViewById(R.id.btn_artists).performClick();
        SortByTagActivity artists = next(main, SortByTagActivity.class);
        RecyclerView tiles = artists.findViewById(R.id.sortList);
        tiles(tiles);
        tiles.getChildAt(2).performClick();
        ListTrackActivity artist = next(artists, ListTrackActivity.class);
        ((ListView) artist.findViewById(R.id.tracklist)).performItemClick(null, 0, 0);
        Mp3Activity editor = next(artist, Mp3Activity.class);
        ((TextView) editor.findViewById(R.id.titleEdit)).setText("Dawn");
        editor.findViewById(R.id.track_save).performClick();
        // Grants the write request the save raised; settling then lets the save finish.
        MediaStoreStub.allowWriteRequest(editor);
        Start.settle();
        artist.onBackPressed();
        resume(artists, null);
        // After the save, the artist screen starts a new SortByTagActivity, recorded on the
        // application, and finishes the old one.
        assertEquals(SortByTagActivity.class.getName(),
                shadowOf(artists.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(artists.isFinishing());
    }
}
