/*
 * Shows the tracks of one artist, album or folder, or the result of a duplicate or missing-tags
 * scan, picked by the intent's LAYOUT_TYPE extra. onCreate copies the extras into static filter
 * fields. getTrackListByLayout loads tracks from the database through MusicProvider and narrows
 * them into filteredMp3List and albumArtistList. Those lists feed a ListTrackAdapter for the main
 * ListView and an ArtistAlbumsAdapter for the horizontal strip, while the two scans run as
 * JobRunner jobs that rebuild the adapter when they finish. A long press enters selection mode
 * with a bottom sheet showing the checked count, and a plain tap opens Mp3Activity. The lists,
 * layout type and instance are static, so onResume restores them when another list screen has
 * taken them over.
 */
package com.mitarix.audiotagger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.model.MusicProvider;
import com.mitarix.audiotagger.model.TrackInfoAdvanced;
import com.mitarix.audiotagger.util.FileUtil;
import com.mitarix.audiotagger.util.JobRunner;
import com.mitarix.audiotagger.util.PaletteUtils;
import com.mitarix.audiotagger.util.UtilBasic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

/**
 * The screen is its own click and long-click listener; onCreate registers it on the ListView.
 */
public class ListTrackActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The most recently created or resumed screen; onCreate and onResume set it, and hideSheetMenu
     * reads the adapter through it.
     */
    static ListTrackActivity instance;
    LinearLayout linearLayout;
    ListView listView;
    String[] activityTitles;
    ListTrackAdapter adapter;
    RecyclerView rvArtistAlbumList;
    ArtistAlbumsAdapter rvAdapter;
    /**
     * Entries for the horizontal strip. In the artist layout it holds the first track of each
     * album, whose id is overwritten with that album's track count. In the album and folder
     * layouts it holds only the first matching track.
     */
    public static List<Mp3Info> albumArtistList;
    LinearLayout trackSelectedLinearLayout;
    BottomSheetBehavior mTrackSelectedSheetBehavior;
    /**
     * Holds the full database query while getTrackListByLayout or a scan runs, then is pointed at
     * filteredMp3List, the list the adapter shows; being static, it is shared by every
     * ListTrackActivity.
     */
    public static List<Mp3Info> tracklist;
    public static List<Mp3Info> filteredMp3List;
    /**
     * Static, so when the intent carries no LAYOUT_TYPE it keeps the value of the previous list
     * screen.
     */
    static int layoutType;
    /**
     * Compared ignoring case with each track's artist, album or folder, depending on layoutType.
     */
    public static String filterArtistAlbumFolder;
    /** The artist of an album screen: one album name may be used by several artists. */
    public static String filterAlbumArtist;
    /**
     * Current search text; being static, a value left by another list screen also counts in
     * onCreateOptionsMenu's empty check.
     */
    public static String filterSong="";
    /**
     * The application context, used for the adapters, toasts, FileUtil and for starting
     * SortByTagActivity with FLAG_ACTIVITY_NEW_TASK.
     */
    Context context;
    Activity activity;
    /**
     * The content view, handed to UtilBasic.hideKeyboard.
     */
    View viewActivity=null;

    boolean isSearchMode=false;
    /**
     * Extra whose value, parsed as an int, picks the tag operation onCreate runs right after
     * building the adapters.
     */
    public static final String REPLACE_TAG_ACTIVITY = "REPLACE_TAGS";
    /**
     * Set by both searchForDups and searchForMissingTags; when true, onBackPressed starts the main
     * activity before closing.
     */
    boolean isSearchForDupsMode=false;
    /**
     * Set once the missing-tags job starts its work; onBackPressed checks it together with
     * isSearchForDupsMode.
     */
    boolean isSearchForMissingTags=false;

    /**
     * Intent extra keys. Every value is read as a string, and LAYOUT_TYPE is parsed with
     * Integer.parseInt, so a non-numeric value throws inside onCreate.
     */
    public static final String FILTER = "FILTER";
    public static final String ARTIST = "ARTIST";
    public static final String LAYOUT_TYPE = "LAYOUT_TYPE";

    public static ListTrackActivity getInstance() {
        return instance;
    }

    public BottomSheetBehavior getBottomSheet() {
        return(mTrackSelectedSheetBehavior);
    }


    /**
     * Used here only for cover bitmaps and the embedded-picture check; track queries go through
     * MusicProvider.getInstance().
     */
    MusicProvider provider = new MusicProvider(this);

    /**
     * The order of steps matters: the adapters and the strip are built from the lists that
     * getTrackListByLayout fills, and the listeners and bottom sheet are wired after the adapter
     * exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        instance=this;

        setContentView(R.layout.activity_list_track);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(true);

        trackInfoAdvanced=new TrackInfoAdvanced();
        isListTrackActivity=true;

        activityTitles = getResources().getStringArray(R.array.nav_item_activity_titles);

        listView = findViewById(R.id.tracklist);

        rvArtistAlbumList=findViewById(R.id.album_artist_list);

        LinearLayout layoutButtons=findViewById(R.id.layoutButtons);
        AdView adView=findViewById(R.id.adView);
        context=getApplicationContext();
        activity=this;
        viewActivity=getWindow().getDecorView().findViewById(android.R.id.content);

        if (getIntent().hasExtra(LAYOUT_TYPE)) {
            layoutType = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra(LAYOUT_TYPE)));

            if (getIntent().hasExtra(FILTER)) {
                filterArtistAlbumFolder = getIntent().getStringExtra(FILTER);
            }
            if (getIntent().hasExtra(ARTIST)) {
                filterAlbumArtist = getIntent().getStringExtra(ARTIST);
            }

            // 5 = duplicates search, 4 = missing tags search
            if (layoutType!=SEARCH_FOR_DUPLICATES && layoutType!=SEARCH_MISSING_TAGS) {
                // When nothing matched, albumArtistList stays empty and tracklist still holds the
                // unfiltered query, which the check below relies on.
                getTrackListByLayout();

                // Falls back to the sort-by-tag screen when nothing matched. finish() does not
                // return from onCreate, so the rest of the method still runs and builds adapters
                // on the lists as they stand.
                if (tracklist.isEmpty() || albumArtistList.isEmpty()) {
                    finish();
                    Intent intent = new Intent(context, SortByTagActivity.class);
                    intent.putExtra("LAYOUT", String.valueOf(sortByTagLayoutType));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                adapter = new ListTrackAdapter(this, tracklist, layoutType);
                // getTrackListByLayout creates albumArtistList as an ArrayList, which is what this
                // cast expects.
                rvAdapter = new ArtistAlbumsAdapter(this, (ArrayList) albumArtistList, layoutType);

                if (getIntent().hasExtra(REPLACE_TAG_ACTIVITY)) {
                    int replaceTagValue = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra(REPLACE_TAG_ACTIVITY)));
                    // Each recognised value is passed unchanged to replaceOrDeleteTags; any other
                    // value is ignored.
                    switch (replaceTagValue) {
                        case TAGS_REPLACE:
                            replaceOrDeleteTags(TAGS_REPLACE);
                            break;
                        case TAGS_COVER_DELETE:
                            replaceOrDeleteTags(TAGS_COVER_DELETE);
                            break;
                        case TAGS_LYRICS_DELETE:
                            replaceOrDeleteTags(TAGS_LYRICS_DELETE);
                            break;
                        case TAGS_DELETE_ALL_TAGS:
                            replaceOrDeleteTags(TAGS_DELETE_ALL_TAGS);
                            break;
                    }
                }
            }
        }

        // The scans skip getTrackListByLayout and do their loading and filtering inside a job,
        // with executeWithMessage showing R.string.main_processing_files while it runs. The
        // preference pref_radioDups picks the duplicate criterion and defaults to 1.
        if (layoutType==SEARCH_FOR_DUPLICATES) {
            getSupportActionBar().setTitle("Searching for duplicate files...");
            executeWithMessage(R.string.main_processing_files, true, searchForDups(mSharedPreferences.getInt("pref_radioDups",1)));
        }

        if (layoutType==SEARCH_MISSING_TAGS) {
            getSupportActionBar().setTitle("Searching for missing tags...");
            executeWithMessage(R.string.main_processing_files, true, searchForMissingTags());
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        trackSelectedLinearLayout = findViewById(R.id.trackSelectedLinearLayout);
        mTrackSelectedSheetBehavior = BottomSheetBehavior.from(trackSelectedLinearLayout);
        mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // The album strip scrolls horizontally.
        rvArtistAlbumList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvArtistAlbumList.setAdapter(rvAdapter);

        mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Scan layouts get their subtitle from the job's doUIAfter, once the found list is in
        // place.
        if (layoutType!=SEARCH_FOR_DUPLICATES && layoutType!=SEARCH_MISSING_TAGS) {
            showToolBarSubtitle(0);
        }
        menuAutoTagger(1);
        initInterstitialAd();
        showBannerAd();
        menuButtons(1);
    }

    /**
     * Hides the empty-list view and the selection sheet, and points the inherited listTrackAdapter
     * at the current screen's adapter. It does nothing when R.id.listEmptyView is absent from the
     * layout.
     */
    public void hideSheetMenu() {
        View emptyListViewLayout = findViewById(R.id.listEmptyView);
        if (emptyListViewLayout!=null) {
            listTrackAdapter = getInstance().getAdapter();
            emptyListViewLayout.setVisibility(View.GONE);
            mTrackSelectedSheetBehavior = BottomSheetBehavior.from(trackSelectedLinearLayout);
            mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            Timber.d("ztagger9 - ListTrackActivity - hideSheetMenu()");
        }
    }

    public ListTrackAdapter getAdapter() {
        return adapter;
    }

    /**
     * Enters selection mode: check mode is turned on, the pressed row toggled, the bottom sheet
     * expanded and the checked count written into it. isItemLongClicked stays set until
     * onBackPressed clears it, so later taps toggle rows instead of opening the editor.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        StringBuilder strCountSelect;
        TextView countSelectedTxtView = findViewById(R.id.sheet_count_selected);
        View emptyListViewLayout = findViewById(R.id.listEmptyView);

        adapter.setCheckMode(true);
        adapter.toggleCheck(position);
        isShowCheckboxes=true;
        isItemLongClicked=true;
        mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        strCountSelect = new StringBuilder().append("");
        strCountSelect.append(ListTrackAdapter.countChecked());
        countSelectedTxtView.setText(strCountSelect.toString());

        // The empty-list view is shown only while the banner ad is not visible. Returning true
        // consumes the press, so onItemClick is not also called for it.
        if (!isBannerAdVisible()) emptyListViewLayout.setVisibility(View.VISIBLE);
        return true;

    }
    /**
     * Outside selection mode, a tap opens Mp3Activity for the row. Inside it, the tap toggles the
     * row's check and refreshes the sheet count. The two branches exclude each other, because
     * nothing in the first one changes isItemLongClicked.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        StringBuilder strCountSelect;
        TextView countSelectedTxtView = findViewById(R.id.sheet_count_selected);

        if (!isItemLongClicked) {
            hideSheetMenu();
            Mp3Info mp3InfoStorage = (Mp3Info) adapter.getItem(position);

            // Rows with a non-empty sort title do not open the editor.
            if (!mp3InfoStorage.getSortTitle().isEmpty()) {
                return;
            }

            // CREATE A NEW MP3INFO OBJECT FROM THE SELECTED TRACK
            Mp3Info mp3Info = new Mp3Info(mp3InfoStorage.getId(),
                    mp3InfoStorage.getPath(),
                    mp3InfoStorage.getArtist(),
                    mp3InfoStorage.getTitle(),
                    mp3InfoStorage.getAlbum(),
                    mp3InfoStorage.getSongId(),
                    mp3InfoStorage.getSortTitle(),
                    mp3InfoStorage.getComment(),
                    mp3InfoStorage.getFileSize(),
                    mp3InfoStorage.getDuration(),
                    mp3InfoStorage.getYear(),
                    mp3InfoStorage.getDate_added());

            // The copy goes to Mp3Activity as the MP3INFO extra, with REFRESH_ACTIVITY sent as the
            // string "1".
            Intent intent = new Intent(this, Mp3Activity.class);
            intent.putExtra("MP3INFO", mp3Info);
            intent.putExtra("REFRESH_ACTIVITY", "1");

            startActivity(intent);

            // No interstitial is shown while the autotag dialog flag is set.
            if (!isShowAutotagDialog) showInterstitialAd(0);
        }

        if (isItemLongClicked) {
            adapter.toggleCheck(position);
            strCountSelect = new StringBuilder().append("");
            strCountSelect.append(ListTrackAdapter.checked.size());
            countSelectedTxtView.setText(strCountSelect.toString());
        }
    }

    public static int getLayoutType() {
        return layoutType;
    }

    /**
     * Queries tracks with the current sortingCriteria and keeps those matching the filter for
     * layoutType. It then fills albumArtistList, sets the cover, gradient background and title,
     * and finally makes tracklist the filtered list. Each layout returns early when
     * albumArtistList is empty, which leaves tracklist unfiltered for onCreate's fallback check.
     */
    private void getTrackListByLayout() {

        Bitmap bitmap = null;
        String filterName="";
        ImageView coverImage=findViewById(R.id.coverImage);
        ImageView imgBackground=findViewById(R.id.img_background);
        final FrameLayout frmCoverFrame =findViewById(R.id.coverFrame);


        try {
            rvArtistAlbumList.setVisibility(View.VISIBLE);
            ListTrackActivity.tracklist = new ArrayList<>();
            ListTrackActivity.tracklist = MusicProvider.getInstance().queryTracksFromDB(0, sortingCriteria);

            filteredMp3List = new ArrayList<>();
            albumArtistList = new ArrayList<>();


            // *************************************************************/
            // LAYOUT_ARTIST
            // *************************************************************/
            String albumArtist="";
            String artistActivity="";
            // A track is kept when its artist equals the filter ignoring case. artistActivity ends
            // up as the artist text of the last match and becomes the title.
            if (layoutType == LAYOUT_ARTIST) {
                for (Mp3Info track : tracklist) {
                    albumArtist=track.getArtist();
                    if (!albumArtist.isEmpty()) {
                        albumArtist = track.getArtist();
                    }
                    else // MISSING ARTIST
                    {
                        albumArtist = "";
                    }

                    if (albumArtist.toLowerCase().equalsIgnoreCase(filterArtistAlbumFolder)) {
                        artistActivity = track.getArtist();
                        filteredMp3List.add(track);
                    }
                }

                // Sorting by album ignoring case puts each album's tracks next to each other,
                // which the grouping loop below relies on.
                filteredMp3List.sort(new Comparator<Mp3Info>() {
                    public int compare(Mp3Info t1, Mp3Info t2) {
                        return t1.getAlbum().compareToIgnoreCase(t2.getAlbum());
                    }
                });

                int length = filteredMp3List.size();
                int counterAlbum = 0;
                boolean isBitmapFound = false;

                if (length > 0) {
                    // group the sorted tracks by album; the first track of each album stores the album's track count as id
                    for (int i = 0; i < length; i++) {
                        // Example with albums A, A, B: at i=0 the inner loop counts 2 before
                        // meeting B, sets the first A's id to 2 and moves i to 1. The outer i++
                        // lands on B at index 2, which counts 1, reaches the end, gets id 1 and
                        // pushes i past the list. albumArtistList ends as [A with id 2, B with id
                        // 1].
                        Mp3Info t1 = filteredMp3List.get(i);
                        int counterAlbum1 = 0;
                        for (int j = i; j < length; j++) {
                            Mp3Info t2 = filteredMp3List.get(j);
                            if (t1.getAlbum().equalsIgnoreCase(t2.getAlbum())) {
                                counterAlbum1 = counterAlbum1 + 1;
                                counterAlbum = counterAlbum1;

                                if (counterAlbum1==1) {
                                    albumArtistList.add(t1);
                                }

                                // At the end of the list the group is closed here, and i is moved
                                // past the last index, which ends the outer loop.
                                if (j==(length-1)) { t1.setId(counterAlbum); i=i+counterAlbum; break; }
                            } else {
                                if (counterAlbum1>0) {
                                    t1.setId(counterAlbum1);
                                }
                                // i is moved to the group's last track, so the outer i++ starts on
                                // the next album.
                                i = i +counterAlbum1 - 1;
                                break;
                            }
                        }

                        // GET A BITMAP
                        if (!isBitmapFound) {
                            bitmap = provider.getBitmapForApp(context, t1.getPath(), String.valueOf(t1.getSongId()));
                            if (bitmap != null) isBitmapFound = true;
                        }

                        if (i==length-1) { t1.setId(counterAlbum1); break; }

                    }
                }

                // With an empty result, returning here skips the cover, the title and the final
                // tracklist assignment.
                if (tracklist.isEmpty() || albumArtistList.isEmpty()) return;

                if (bitmap != null) {
                    coverImage.setImageBitmap(bitmap);
                    // The background is a gradient from PaletteUtils at the cover's own width and
                    // height.
                    Bitmap bitmapBackground=PaletteUtils.getGradientBitmap(bitmap,bitmap.getWidth(),bitmap.getHeight());
                    imgBackground.setImageBitmap(bitmapBackground);
                }
                getSupportActionBar().setTitle(artistActivity);
            }


            // *************************************************************/
            // LAYOUT_ALBUM
            // *************************************************************/
            if (layoutType == LAYOUT_ALBUM) {

                // Both the album and filterAlbumArtist must match ignoring case. filterName and
                // albumArtist keep the last match's spelling for the title.
                for (Mp3Info track : tracklist) {
                    if (track.getAlbum().equalsIgnoreCase(filterArtistAlbumFolder) && track.getArtist().equalsIgnoreCase(filterAlbumArtist)) {
                        filteredMp3List.add(track);
                        filterName = track.getAlbum();
                        albumArtist = track.getArtist();
                    }
                }

                filteredMp3List.sort(new Comparator<Mp3Info>() {
                    public int compare(Mp3Info t1, Mp3Info t2) {
                        return t1.getTitle().compareToIgnoreCase(t2.getTitle());
                    }
                });

                int counterAlbum1 = 0;
                // albumArtistList gets only the first track. The loop stops at the first track
                // that has a cover, so later tracks are not read once one is found.
                for (Mp3Info track : filteredMp3List) {
                    counterAlbum1 = counterAlbum1+1;
                    if (counterAlbum1==1) {
                        albumArtistList.add(track);
                    }
                    bitmap = provider.getBitmapForApp(context, track.getPath(), String.valueOf(track.getSongId()));
                    // GET A BITMAP
                    if (bitmap != null)
                    {
                        break;
                    }
                }

                if (tracklist.isEmpty() || albumArtistList.isEmpty()) return;

                if (bitmap != null) {coverImage.setImageBitmap(bitmap);
                    Bitmap bitmapBackground=PaletteUtils.getGradientBitmap(bitmap,bitmap.getWidth(),bitmap.getHeight());
                    imgBackground.setImageBitmap(bitmapBackground); }
                getSupportActionBar().setTitle(filterName + " - " + albumArtist);

            }


            // *************************************************************/
            // LAYOUT_FOLDERS
            // *************************************************************/
            if (layoutType == LAYOUT_FOLDER) {

                // The folder screen hides the info panel.
                RelativeLayout rlInfo=findViewById(R.id.info);
                rlInfo.setVisibility(View.GONE);

                for (Mp3Info track1 : tracklist) {
                    // FileUtil.getFolder derives each track's folder from its path, which is
                    // compared with the filter ignoring case.
                    if (new FileUtil(context).getFolder(track1.getPath()).toLowerCase().equalsIgnoreCase(filterArtistAlbumFolder)) {
                        filteredMp3List.add(track1);
                    }
                }

                // Sorting by full path lists the folder's tracks in file-name order.
                Collections.sort(filteredMp3List, new Comparator<Mp3Info>() {
                    public int compare(Mp3Info t1, Mp3Info t2) {
                        return t1.getPath().compareToIgnoreCase(t2.getPath());
                    }
                });

                int counterAlbum1 = 0;
                for (Mp3Info track : filteredMp3List) {
                    counterAlbum1 = counterAlbum1+1;

                    if (counterAlbum1==1) {
                        albumArtistList.add(track);
                    }
                    bitmap = provider.getBitmapForApp(context, track.getPath(), String.valueOf(track.getSongId()));

                    // GET A BITMAP
                    if (bitmap != null)
                    {
                        break;
                    }
                }

                if (tracklist.isEmpty() || albumArtistList.isEmpty()) return;

                if (bitmap != null) {coverImage.setImageBitmap(bitmap);
                    Bitmap bitmapBackground=PaletteUtils.getGradientBitmap(bitmap,bitmap.getWidth(),bitmap.getHeight());
                    imgBackground.setImageBitmap(bitmapBackground); }
                getSupportActionBar().setTitle(filterArtistAlbumFolder);

            }

            // Reached when a layout found matches, or when layoutType is none of the three
            // layouts, in which case both lists are empty.
            tracklist=filteredMp3List;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves selection mode, clears checks and closes the screen, starting the main activity first
     * on scan screens. It may then reopen a sort-by-tag screen based on the activity counters, and
     * closing an album screen lowers cntAlbumActivity.
     */
    @Override
    public void onBackPressed() {
        isItemLongClicked=false;

        if (layoutType == LAYOUT_ARTIST) {
            Timber.d("ztagger10: LAYOUT_ARTIST cntArtistActivity=%d cntAlbumActivity=%d",cntArtistActivity,cntAlbumActivity);
        }

        if (layoutType == LAYOUT_ALBUM) {
            Timber.d("ztagger10: LAYOUT_ALBUM cntArtistActivity=%d cntAlbumActivity=%d",cntArtistActivity,cntAlbumActivity);
        }

        adapter.resetChecks();
        if (isSearchForDupsMode || isSearchForMissingTags) startMainActivity();
        super.onBackPressed();

        // Example: with cntAlbumActivity 2, cntArtistActivity 1 and firstClickedListTrackActivity
        // LAYOUT_ARTIST, the artist sort screen starts; with cntAlbumActivity 1, nothing starts.
        if (cntAlbumActivity > 1) {
            if (cntArtistActivity > 0) {

                if (firstClickedListTrackActivity==LAYOUT_ARTIST) {
                    startSortByTagActivityArtist();
                } else if (firstClickedListTrackActivity==LAYOUT_ALBUM) {
                    startSortByTagActivityAlbum();
                }
            }
        }
        // The album screen that closes is no longer counted.
        if (layoutType == LAYOUT_ALBUM && cntAlbumActivity > 0) cntAlbumActivity--;
    }


    /**
     * Writes the adapter's row count as the subtitle. In duplicate mode rows are added in pairs,
     * so a count above 1 is halved: 6 rows show "3 tracks". Three equal neighbours A, A, A give
     * pairs (0,1) and (1,2), which means 4 rows and "2 tracks". A count of exactly 1 uses the
     * singular "track".
     */
    public void showToolBarSubtitle(int isDupsMode) {
        try {
            if (adapter!=null) {
                int count = adapter.getCount();
                if (isDupsMode==1 && count>1) count=count/2;

                String strTrack = count == 1 ? " track" : " tracks";
                getSupportActionBar().setSubtitle(String.valueOf(count)+strTrack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When another list screen has since become instance, the shared static state is restored from
     * this screen's adapter, which keeps its own layout type and track list. Checks are cleared on
     * every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adapter!=null) {
            if (instance != this) {
                // Back from another list screen: the shared instance and lists are this screen's again.
                instance = this;
                layoutType = adapter.layoutType;
                // Points tracklist and filteredMp3List at the adapter's own list and hands that
                // list back to the adapter.
                adapter.setTracks(tracklist = filteredMp3List = adapter.tracklist);
            }
            showBannerAd();
            setPlayerButtonVisibility();
            adapter.resetChecks();
        }
    }

    /**
     * Inflates the list menu and ties the search view to adapter.filterResult. Opening the search
     * view clears the filter and enters search mode. Closing it clears the filter, hides the
     * keyboard and shows all rows again. Every query change or submit clears checks before
     * filtering.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.list_track, menu);

        final MenuItem menuItem = menu.findItem(R.id.list_search);
        if (filterSong.isEmpty()) {
            final SearchView searchview = (SearchView) menuItem.getActionView();

            searchview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    isKeyboardVisible = false;
                    isSearchMode = true;
                    filterSong="";
                    adapter.resetChecks();

                    adapter.filterResult(filterSong);
                    logEvent("LA_SortSearchIconPressed");
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    isKeyboardVisible = false;
                    isSearchMode = false;
                    filterSong="";

                    UtilBasic.hideKeyboard(context,viewActivity);
                    adapter.filterResult(filterSong);
                    adapter.resetChecks();

                    logEvent("MA_SortSearchIconCanceled");
                }
            });

            searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String q) {

                    UtilBasic.hideKeyboard(context,viewActivity);
                    adapter.resetChecks();

                    logEvent("LA_SortSearchIconTextSubmit");
                    isKeyboardVisible = false;
                    filterSong=q;

                    adapter.filterResult(filterSong);
                    adapter.notifyDataSetChanged();

                    return true;
                }

                // Runs on every keystroke, so filtering is live; submit differs only by hiding the
                // keyboard and logging another event.
                @Override
                public boolean onQueryTextChange(String q) {
                    isKeyboardVisible = true;
                    filterSong=q;
                    adapter.resetChecks();

                    adapter.filterResult(filterSong);
                    adapter.notifyDataSetChanged();
                    return true;
                }
            });

            View closeButton = searchview.findViewById(R.id.search_close_btn);
            // Replaces the button's default handling: it empties the query without submitting it
            // and clears checks.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isKeyboardVisible = false;
                    searchview.setQuery("", false);
                    adapter.resetChecks();
                }
            });
        }
        return true;
    }

    /**
     * Returns a job that finds tracks equal to their neighbour after sorting, ignoring case.
     * Option 1 compares getShortPath, and option 2 compares artist followed by title. Any other
     * option sorts nothing and finds nothing. The cover frame is hidden and isSearchForDupsMode
     * set as soon as the job is built.
     */
    private JobRunner.Job searchForDups(int option) {
        FrameLayout frmCover =findViewById(R.id.coverFrame);
        if (frmCover!=null) frmCover.setVisibility(View.GONE);

        isSearchForDupsMode=true;

        return new JobRunner.Job() {

            // cntDups counts matching pairs, not tracks; onCancelled clears isRunning to stop the
            // loop between comparisons.
            int cntDups=0;
            boolean isRunning=false;
            // Reloads the tracks and sorts them by the chosen key, which doWork's neighbour
            // comparison needs, so this must run before doWork. Meanwhile the adapter shows the
            // still-empty filteredMp3List.
            @Override
            public void doUIBefore() {
                ListTrackActivity.tracklist = new ArrayList<>();
                filteredMp3List = new ArrayList<>();
                ListTrackActivity.tracklist = MusicProvider.getInstance().queryTracksFromDB(0, sortingCriteria);

                adapter = new ListTrackAdapter(context, filteredMp3List, SEARCH_FOR_DUPLICATES);
                listView.setAdapter(adapter);

                if (option==1) {
                    tracklist.sort(new Comparator<Mp3Info>() {
                        public int compare(Mp3Info t1, Mp3Info t2) {
                            return t1.getShortPath().compareToIgnoreCase(t2.getShortPath());
                        }
                    });
                }
                else if (option==2) {
                    Collections.sort(tracklist, new Comparator<Mp3Info>() {
                        public int compare(Mp3Info t1, Mp3Info t2) {
                            return (t1.getArtist()+t1.getTitle()).compareToIgnoreCase(t2.getArtist()+t2.getTitle());
                        }
                    });
                }
            }

            @Override
            public void doWork() {
                isRunning=true;
                cntDups=0;
                if (option==1) { // SHORT PATH
                    // Both members of each equal pair are added, so a track equal to both of its
                    // neighbours is added twice. Each pair posts a progress message with the pair
                    // count and the total.
                    for (int i = 0; i < ListTrackActivity.tracklist.size() - 1 && isRunning; i++) {
                        if (ListTrackActivity.tracklist.get(i).getShortPath().compareToIgnoreCase(ListTrackActivity.tracklist.get(i + 1).getShortPath()) == 0) {
                            filteredMp3List.add(ListTrackActivity.tracklist.get(i));
                            filteredMp3List.add(ListTrackActivity.tracklist.get(i + 1));
                            cntDups++;
                            updateMessage(getString(R.string.search_dups_format), cntDups, ListTrackActivity.tracklist.size());
                            SystemClock.sleep(10);
                        }
                    }
                } else if (option==2) { // METADATA
                    for (int i = 0; i < ListTrackActivity.tracklist.size() - 1 && isRunning; i++) {
                        String artistTitle = ListTrackActivity.tracklist.get(i).getArtist() + ListTrackActivity.tracklist.get(i).getTitle();
                        String nextArtistTitle = ListTrackActivity.tracklist.get(i + 1).getArtist() + ListTrackActivity.tracklist.get(i + 1).getTitle();
                        if (artistTitle.compareToIgnoreCase(nextArtistTitle) == 0) {
                            filteredMp3List.add(ListTrackActivity.tracklist.get(i));
                            filteredMp3List.add(ListTrackActivity.tracklist.get(i + 1));
                            cntDups++;
                            updateMessage(getString(R.string.search_dups_format), cntDups, ListTrackActivity.tracklist.size());
                            SystemClock.sleep(10);
                        }
                    }
                }

            }

            // Makes the found pairs the shared tracklist, shows them with a new adapter and halves
            // the row count in the subtitle.
            @Override
            public void doUIAfter() {
                tracklist = filteredMp3List;

                adapter = new ListTrackAdapter(context, filteredMp3List, SEARCH_FOR_DUPLICATES);
                listView.setAdapter(adapter);
                getSupportActionBar().setTitle("Found duplicate tracks");
                showToolBarSubtitle(1);
                String message="Found "+String.valueOf(cntDups)+" duplicate tracks";
                Toast.makeText(context,message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled() {
                isRunning=false;
            }
        };
    }

    /**
     * Returns a job that lists tracks with no embedded picture, or with an empty or "<unknown>"
     * title, artist or album. It also sets isSearchForDupsMode, so back from this screen goes to
     * the main activity too.
     */
    private JobRunner.Job searchForMissingTags() {
        FrameLayout frmCover =findViewById(R.id.coverFrame);
        if (frmCover!=null) frmCover.setVisibility(View.GONE);

        isSearchForDupsMode=true;

        return new JobRunner.Job() {

            boolean isRunning=false;
            int cntMissingTags=0;
            @Override
            public void doUIBefore() {
                ListTrackActivity.tracklist = new ArrayList<>();
                filteredMp3List = new ArrayList<>();
                ListTrackActivity.tracklist = MusicProvider.getInstance().queryTracksFromDB(0, sortingCriteria);

                // During the scan the adapter shows the full track list.
                adapter = new ListTrackAdapter(context, tracklist, SEARCH_MISSING_TAGS);
                listView.setAdapter(adapter);
            }

            @Override
            public void doWork() {
                isRunning=true;
                isSearchForMissingTags=true;

                int i=0;

                // Stops between tracks once onCancelled clears isRunning. Every track posts a
                // progress message with its index and the total, and each hit also posts its
                // title.
                for (Mp3Info mp3Info : tracklist) {
                  if (!isRunning) break;
                  i=i+1;
                  String artist=mp3Info.getArtist();
                  String title=mp3Info.getTitle();
                  String album=mp3Info.getAlbum();

                  // The picture check is evaluated first, so provider.isBitmapFromMediaFileExists
                  // runs for every track even when a tag is already missing.
                  if (!provider.isBitmapFromMediaFileExists(mp3Info.getPath()) || title.isEmpty() || title.equalsIgnoreCase("<unknown>") || artist.isEmpty() || artist.equalsIgnoreCase("<unknown>") || album.isEmpty() || album.equalsIgnoreCase("<unknown>")) {

                      filteredMp3List.add(mp3Info);
                      cntMissingTags++;
                      updateMessage(getString(R.string.search_missing_tags_found_format), mp3Info.getTitle());
                  }
                  updateMessage(getString(R.string.search_missing_tags_format), i, tracklist.size());
                }

                // Results are ordered by artist ignoring case.
                filteredMp3List.sort(new Comparator<Mp3Info>() {
                    public int compare(Mp3Info t1, Mp3Info t2) {
                        return t1.getArtist().compareToIgnoreCase(t2.getArtist());
                    }
                });

            }

            @Override
            public void doUIAfter() {
                // Swaps in the found tracks and reports their count in the subtitle and a toast.
                tracklist = filteredMp3List;

                adapter = new ListTrackAdapter(context, filteredMp3List, SEARCH_MISSING_TAGS);
                listView.setAdapter(adapter);
                getSupportActionBar().setTitle("Found tracks with missing tags");
                showToolBarSubtitle(0);
                String message="Found "+String.valueOf(cntMissingTags)+" tracks with missing tags";
                Toast.makeText(context,message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled() {
                isRunning = false;
            }
        };
    }

}
