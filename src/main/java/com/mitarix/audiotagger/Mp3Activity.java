/*
 * Edits the tags of one audio track, or of a batch handed over as a list, on four tabs: tags,
 * plain lyrics, synced lyrics and file details. onCreate reads the track from the launching
 * intent, loads its tags into the static working copy advanced and a baseline original, and builds
 * the tabs. Toolbar icons and a bottom sheet start an autotag lookup, a lyrics lookup, a cover
 * pick or paste, the player or a delete; lookups run as JobRunner jobs in the stages doUIBefore,
 * doWork and doUIAfter. A save passes through onClickSaveTag, which on API level R and later may
 * first need a MediaStore write grant and then resumes in onActivityResult, and saveTag writes the
 * file and refreshes the shared track lists. Batch stepping finishes the screen and starts it
 * again with the same intent after raising the static checkPos.
 */
package com.mitarix.audiotagger;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.model.Mp3InfoAdvanced;
import com.mitarix.audiotagger.model.MusicProvider;
import com.mitarix.audiotagger.model.TrackInfoAdvanced;
import com.mitarix.audiotagger.player.PlayerActivity;
import com.mitarix.audiotagger.tagger.TagUtil;
import com.mitarix.audiotagger.util.Clipboard;
import com.mitarix.audiotagger.util.Engine;
import com.mitarix.audiotagger.util.FileUtil;
import com.mitarix.audiotagger.util.GenericPageAdapter;
import com.mitarix.audiotagger.util.JobRunner;
import com.mitarix.audiotagger.util.PaletteUtils;
import com.mitarix.audiotagger.util.UtilBasic;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class Mp3Activity extends BaseActivity {

    /**
     * Tracks handed over by the intent: one entry for a single track, the whole selection for a
     * batch. checkPos indexes into it, and a size above one is what enables next-track stepping
     * after a save.
     */
    private List<Mp3Info> mCheckedList;

    private static boolean bIsFingerprintCover;
    /**
     * Code returned by the last TagUtil.saveTag call, later remapped inside saveTag; it is reset
     * to 0 at the start of each save.
     */
    private static int saveTagResult = 0;
    /**
     * Tab to open, read from the preference pref_mp3Tab that saveTabPos writes; 0 is the tags tab.
     */
    private static int currentFragment = 0;
    /**
     * Track being edited. Being static it outlives the finish and restart that batch stepping
     * uses, and onCreate sets it again from the intent.
     */
    public static Mp3Info info;
    Mp3InfoAdvanced mp3InfoAdvanced;

    TrackInfoAdvanced trackInfoAdvanced = new TrackInfoAdvanced();
    private TrackInfoAdvanced track;
    private List<TrackInfoAdvanced> trackList = new ArrayList<>();
    private List<TrackInfoAdvanced> albumList = new ArrayList<>();
    private static Mp3InfoAdvanced tagger;
    Mp3ListAdapter adapter;
    private static MenuItem miActionProgressItem;
    /**
     * Baseline copy of the tags as loaded, replaced by the current tags when a changed save
     * starts; the lyrics lookup checks it to decide whether existing lyrics would be replaced.
     */
    public static Mp3InfoAdvanced original;

    /**
     * Holds the four tab fragments, reached by the TAB_ index constants; the jobs built here fetch
     * the fragments from it to fill their fields.
     */
    public static GenericPageAdapter pageAdapter;
    ViewPager pager;
    Activity activity;
    private static Context context;
    /**
     * Set to true when a lookup job starts its doUIBefore stage.
     */
    public static boolean isRunning = false;
    /**
     * True while a lookup shows its progress; each change is followed by invalidateOptionsMenu so
     * the options menu is rebuilt with the new value.
     */
    public static boolean menuProgressCircle = false;
    /**
     * Request code of the gallery chooser; onActivityResult tests it before the write-request
     * branch and returns after handling it.
     */
    private static final int PICK_IMAGE = 1;

    /**
     * Intent extra keys: MP3INFO carries one Mp3Info, MP3LIST a list of them, and REFRESH_ACTIVITY
     * with the value "1" makes onCreate reload the tags and possibly autotag on open.
     */
    public static final String MP3INFO = "MP3INFO";
    public static final String MP3LIST = "MP3LIST";
    public static final String REFRESH_ACTIVITY = "REFRESH_ACTIVITY";
    public static final String LIST_ADAPTER = "LIST_ADAPTER";
    /**
     * Tab indices; they hold only because onCreate adds the tabs in this order, so a reordered
     * addTab sequence would shift the casts done through pageAdapter.getItem.
     */
    public static final int TAB_EDITTAGFRAGMENT = 0;
    public static final int TAB_LYRICSFRAGMENT = 1;
    public static final int TAB_SYNCEDLYRICSFRAGMENT = 2;
    public static final int TAB_TRACKINOFRAGMENT = 3;
    /**
     * Working copy of the current track's tags; lookups, cover changes and saves all go through
     * it, and getInfo returns it.
     */
    public static Mp3InfoAdvanced advanced;
    /**
     * Bottom sheet with the long menu; hidden on open, expanded by the menu icon, hidden again by
     * each sheet item and by touches above viewTop in dispatchTouchEvent.
     */
    static	BottomSheetBehavior mBottomSheetBehavior;
    private final boolean updateBitmap = false;
    private boolean autotagged = false;
    private boolean isBackFromPlayer = false;
    LinearLayout linearLayout;
    /**
     * MediaStore uri of the track, looked up from its song id before a write request or a delete.
     */
    public static Uri uriAudioFile;
    Toolbar toolbar;
    boolean saved;
    Boolean isPermissionOk = false;
    /**
     * Callback that does nothing, passed where a caller of saveTag has no follow-up step.
     */
    static OnDone noOp = () -> {};

    public static int counterFragment = 0;
    public static int counterLyricsFragment = 0;
    /**
     * Index in mCheckedList of the track on screen. It is static because batch stepping finishes
     * this instance and starts a new one with the same intent, and the new onCreate needs the
     * raised value.
     */
    public static int checkPos = 0;
    public static int counterSyncedLyricsFragment = 0;
    public static int counterTrackInfoFragment = 0;
    /**
     * Marks a cover picked from the gallery or pasted; saveTag then also stores the thumbnail, and
     * clears the flag after a write.
     */
    public static Boolean isCoverChanged = false;
    public static Boolean isAutoTagDialogCalled = false;
    public static Engine engine = new Engine();
    String sfingerprint, sduration;
    AudioFingerPrint.Fingerprint fingerprint;

    /**
     * Most recently created screen; requestAudioWritePermissions works through it, and onDestroy
     * clears it only if it still points to the destroyed screen.
     */
    static Mp3Activity instance;
    /**
     * Content view of the window, used to hide the keyboard and to scroll in focusOnView.
     */
    static View viewActivity = null;
    static boolean isBottomSheetOpen = false;
    String xml, url;

    public static Mp3InfoAdvanced getInfo() {
        return advanced;
    }
    public static Boolean isFabNextTrack = false;
    public static Boolean isPermissionDialogClosed = false;

    public static Boolean isBackPressed = false;
    static boolean isCalledFromBackPressed = false;
    public static Mp3Activity getInstance() {
        return instance;
    }
    /**
     * Gradient built from the cover, or null when there is no cover or the gradient preference is
     * off; getBackgroundBitmap hands it out.
     */
    static Bitmap backgroundDominantColorBitmap = null;
    /**
     * Whether the write grant for the track was in place at the last request; onBackPressed waits
     * for the grant dialog when it is false.
     */
    static boolean hasPermission = false;

    /**
     * Many fields are static, so onCreate first resets the flags that would otherwise carry over
     * from the previous screen or track, then picks the track, builds the tabs and loads the tags.
     * When info is null the tabs are not built and no tags are loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        isAutoTagDialogCalled = false;
        isCoverChanged = false;
        isSavedFromDialog = false;
        // From here on the static helpers, such as requestAudioWritePermissions, reach this
        // screen.
        instance = this;
        setContentView(R.layout.activity_mp3);
        isPermissionDialogClosed = false;
        // hasPermission starts true so a back press before any write request does not wait for a
        // grant dialog.
        hasPermission = true;

        // Binding the toolbar icons only attaches listeners; the bottom sheet behavior they use on
        // click is bound a few lines below.
        menuButtonsMp3Activity();
        sheetBehaviorIconClick(viewActivity);
        linearLayout = (LinearLayout) findViewById(R.id.bottom_sheet_layout);
        mBottomSheetBehavior = BottomSheetBehavior.from(linearLayout);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        activity = this;
        // The application context, not this activity, is kept in the static field, so that static
        // reference does not hold on to the screen.
        context = getApplicationContext();
        activity = this;
        viewActivity = getWindow().getDecorView().findViewById(android.R.id.content);
        isTrackSaved = false;

        isFragmentChanged = false;
        isCoverChanged = false;
        isAutoTagDialogCalled = false;
        isBackPressed = false;
        isFabNextTrack = false;

        // Fresh lists per screen; an empty mTrackList makes autoTagAsync run a new lookup instead
        // of reusing held results.
        mCheckedList = new ArrayList<Mp3Info>();
        mTrackList = new ArrayList<TrackInfoAdvanced>();

        // The next-track button stays hidden unless a list of more than one track arrives.
        FloatingActionButton fab_autotag = (FloatingActionButton) findViewById(R.id.fab_autotag);
        fab_autotag.setOnClickListener(this::fabNextTrack);
        fab_autotag.setVisibility(View.GONE);

        // A single track under MP3INFO takes precedence; MP3LIST is read only when MP3INFO is
        // absent.
        if (this.getIntent().hasExtra(MP3INFO)) {
            mCheckedList = new ArrayList<Mp3Info>();
            info = (Mp3Info) this.getIntent().getSerializableExtra(Mp3Activity.MP3INFO);
            mCheckedList.add(info);
            // A single track is at index 0 of its list, whatever a batch left before its end.
            checkPos = 0;
        } else if (this.getIntent().hasExtra(MP3LIST)) {
            try {
                mCheckedList = new ArrayList<Mp3Info>();
                // The same list arrives again after each batch restart, and checkPos picks the
                // entry. Example with 3 tracks: checkPos 1 shows the second one.
                mCheckedList = (ArrayList<Mp3Info>) this.getIntent().getSerializableExtra(MP3LIST); // full list of tracks
                if (mCheckedList.size() > 1) {
                    fab_autotag.setVisibility(View.VISIBLE);
                } else {
                    fab_autotag.setVisibility(View.GONE);
                }
                    if (checkPos == 0) {
                        info = mCheckedList.get(checkPos);
                    }
                    // Past the end of the list the batch is over: with 3 tracks, checkPos 3 resets
                    // the index and list and closes the screen.
                    if (checkPos < mCheckedList.size()) {
                        info = mCheckedList.get(checkPos);
                    } else {
                        Timber.d("ztagger9: LAST ITEM  %d %d", checkPos, mCheckedList.size());
                        mCheckedList = new ArrayList<Mp3Info>();
                        checkPos = 0;
                        Mp3Activity.this.finish();
                    }

            } catch (Exception e) {
                // A missing or unreadable list also closes the screen.
                Timber.d("ztagger9: onCreate EXCEPTION checkPos > mCheckedList.size() %d %d %s", checkPos, mCheckedList.size(), e.getMessage());
                Mp3Activity.this.finish();
            }
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        changeTitle(info);
        cancelNotification();
        // The adapter is created fresh and stored statically before any tab is added to it.
        pageAdapter = new GenericPageAdapter(getSupportFragmentManager(), this);

        // Tabs and tag loading need a track.
        if (info != null) {
            addTab(R.string.edit_tags, new EditTagFragment());
            addTab(R.string.tracks_lyrics, new LyricsFragment());
            addTab(R.string.tracks_synced_lyrics, new SyncedLyricsFragment());
            addTab(R.string.filo_info, new TrackInfoFragment());

            TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
            tabs.setTabGravity(TabLayout.GRAVITY_FILL);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // Last tab stored by saveTabPos, so stepping through a batch keeps the same tab open.
            currentFragment = prefs.getInt("pref_mp3Tab", 0);
            pager = findViewById(R.id.pager);
            pager.setAdapter(pageAdapter);
            tabs.setupWithViewPager(pager);
            pager.setCurrentItem(currentFragment);
            // Changing, leaving or reselecting a tab hides the soft keyboard.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                   Timber.d("ztagger6: onTabSelected");
                    UtilBasic.hideKeyboard(context, viewActivity);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Timber.d("ztagger6: onTabUnselected");
                    UtilBasic.hideKeyboard(context, viewActivity);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Timber.d("ztagger6: onTabReselected");
                    UtilBasic.hideKeyboard(context, viewActivity);
                }
            });

            if (this.getIntent().hasExtra(REFRESH_ACTIVITY)) {

                String strRefreshActivity = this.getIntent().getStringExtra(REFRESH_ACTIVITY);
                // Only the value "1" triggers this reload, which also zeroes the tab counters
                // before reading the file.
                if (strRefreshActivity.equals("1")) {
                    setEmptyAdvancedMp3Info();
                    resetFragmentsCounters();
                    TagUtil tagAdvanced = new TagUtil(context);
                    // getTagInfo reads the tags from the file; song id, duration and file size are
                    // then taken from the list entry.
                    advanced = tagAdvanced.getTagInfo(info);
                    advanced.setSongId(info.getSongId());
                    advanced.setDuration(info.getDuration());
                    advanced.setFileSize(info.getFileSize());

                    // Baseline: artist, title, album and year come from the list entry, the other
                    // fields from the file's tags.
                    original = new Mp3InfoAdvanced(
                            info.getId(), info.getPath(), info.getArtist(), info.getTitle(),
                            info.getAlbum(),
                            advanced.getGenre(), info.getYear(), advanced.getTrack(),
                            advanced.getComment(), advanced.getAlbumArtist(), advanced.getComposer(),
                            advanced.getDiscnumber(),
                            advanced.getLyrics(), advanced.getSyncedLyrics(), advanced.getCoverURL(),
                            advanced.getFileSize(), advanced.getDuration(), advanced.getSongId(),
                            advanced.getCover());
                    changeTitle(info);

                    // Built after the tags are read so the background follows the file's own
                    // cover.
                    backgroundDominantColorBitmap = getRadiantBitmapBackground(advanced.getCover());

                    // Autotag on open runs when the preference asks for it and the track list is
                    // not empty; both outcomes are logged.
                    if (isShowAutotagDialog && !mCheckedList.isEmpty()) {
                        this.autoTagAsync(0);
                        logEvent("Mp3ActivityAutotagShowDialog");
                    } else {
                        logEvent("Mp3ActivityAutotagShowDialogHidden");
                    }
                }
            }else {
                    // Plain open: the same load as a refresh, without zeroing the counters or
                    // autotagging.
                    setEmptyAdvancedMp3Info();
                    TagUtil tagInfo = new TagUtil(context);
                    advanced = tagInfo.getTagInfo(info);
                    advanced.setSongId(info.getSongId());
                    advanced.setDuration(info.getDuration());
                    advanced.setFileSize(info.getFileSize());
                    backgroundDominantColorBitmap = getRadiantBitmapBackground(advanced.getCover());

                    original = new Mp3InfoAdvanced(
                            info.getId(),
                            info.getPath(),
                            info.getArtist(),
                            info.getTitle(),
                            info.getAlbum(),
                            advanced.getGenre(),
                            info.getYear(),
                            advanced.getTrack(),
                            advanced.getComment(),
                            advanced.getAlbumArtist(),
                            advanced.getComposer(),
                            advanced.getDiscnumber(),
                            advanced.getLyrics(), advanced.getSyncedLyrics(), advanced.getCoverURL(), advanced.getFileSize(),
                            advanced.getDuration(), advanced.getSongId(),
                            advanced.getCover());
            }
        }

        showBannerAd();
        showToolBarSubtitle();
    }

    /**
     * Returns the gradient last built from a cover, which is null when none could be built.
     */
    public Bitmap getBackgroundBitmap(){
        return backgroundDominantColorBitmap;
    }

    /**
     * Clears the static gradient, then builds it at the cover's own width and height when a cover
     * exists and the preference is on. The result is both stored in the static field and returned,
     * so callers that assign it get the same value.
     */
    private Bitmap getRadiantBitmapBackground(Bitmap coverBitmap) {
        backgroundDominantColorBitmap = null;
        if (coverBitmap != null && isShowGradientBackground) {
            Timber.d("ztagger6: Bitmap: width: %d, height: %d", coverBitmap.getWidth(), coverBitmap.getHeight());
            backgroundDominantColorBitmap = PaletteUtils.getGradientBitmap(coverBitmap, coverBitmap.getWidth(), coverBitmap.getHeight());
        }
        return backgroundDominantColorBitmap;
    }

    /**
     * Opens a chooser for any image type; the pick comes back to onActivityResult under
     * PICK_IMAGE.
     */
    private void selectCoverFromGallery(){
        Intent getIntent = new Intent();
        getIntent.setType("image/*");
        getIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(getIntent, getString(R.string.item_cover_select_from_storage)), PICK_IMAGE);
    }

    /**
     * Binds the bottom sheet items. Each action has an icon and a text label that run the same
     * action, and each handler hides the sheet before acting so it does not stay over the dialog
     * or screen that follows.
     */
    private void sheetBehaviorIconClick(View fragmentView){
        ImageView menuAutoTag = (ImageView) findViewById(R.id.menu_autotag);
        ImageView menuAddLyrics = (ImageView) findViewById(R.id.menu_add_lyrics);
        ImageView menuSelectImage = (ImageView) findViewById(R.id.menu_select_image);
        ImageView menuSaveToGallery = (ImageView) findViewById(R.id.menu_save_to_gallery);
        ImageView menuSearchWeb = (ImageView) findViewById(R.id.menu_search_web);
        ImageView menuPlayTrack = (ImageView) findViewById(R.id.menu_play_track);
        ImageView menuClipboard = (ImageView) findViewById(R.id.menu_clipboard);
        ImageView menuClipboardPaste = (ImageView) findViewById(R.id.menu_clipboard_paste);
        ImageView menuPlayYoutube = (ImageView) findViewById(R.id.menu_play_youtube);
        ImageView menuDeleteTrack = (ImageView) findViewById(R.id.menu_delete_track);

        TextView txtMenuAutoTag = (TextView) findViewById(R.id.txt_menu_autotag);
        TextView txtMenuAddLyrics = (TextView) findViewById(R.id.txt_menu_add_lyrics);
        TextView txtMenuSelectImage = (TextView) findViewById(R.id.txt_menu_select_image);
        TextView txtMenuSaveToGallery = (TextView) findViewById(R.id.txt_menu_save_to_gallery);
        TextView txtMenuSearchWeb = (TextView) findViewById(R.id.txt_menu_search_web);
        TextView txtMenuPlayTrack = (TextView) findViewById(R.id.txt_menu_play_track);
        TextView txtMenuClipboard = (TextView) findViewById(R.id.txt_menu_clipboard);
        TextView txtMenuClipboardPaste = (TextView) findViewById(R.id.txt_menu_clipboard_paste);
        TextView txtMenuPlayYoutube = (TextView) findViewById(R.id.txt_menu_play_youtube);
        TextView txtMenuDeleteTrack = (TextView) findViewById(R.id.txt_menu_delete_track);

        menuAutoTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                autoTagAsync(0);
                BaseActivity.logEvent("Mp3ActivityAutotag");
            }
        });

        menuAddLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                getLyricsAsync();
                BaseActivity.logEvent("Mp3ActivityAddLyrics");
            }
        });

        menuSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                selectCoverFromGallery();
                BaseActivity.logEvent("Mp3ActivityAddImageFromStorage");
            }
        });

        menuSaveToGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                saveImageToGallery();
                BaseActivity.logEvent("Mp3ActivitySaveImageToGallery");
            }
        });

        menuSearchWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                // UTF-8 is a charset every Java platform must support, so this rethrow is not
                // expected to run.
                try {
                    searchWebForCover();
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        menuPlayYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                try {
                    playInYouTube();
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        menuPlayTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                startPlayer();
                BaseActivity.logEvent("Mp3ActivityPlayTrack");
            }
        });

        menuClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                copyToClipboard();
                BaseActivity.logEvent("CopyToClipboard");
            }
        });

        menuClipboardPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                pasteFromClipboard();
                BaseActivity.logEvent("PasteFromClipboard");
            }
        });

        menuDeleteTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                deleteTrack();
                BaseActivity.logEvent("PasteFromClipboard");
            }
        });

        // The autotag label does the same as its icon but logs no event.
        txtMenuAutoTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                autoTagAsync(0);
            }
        });

        txtMenuAddLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                getLyricsAsync();
                BaseActivity.logEvent("Mp3ActivityAddLyrics");
            }
        });

        txtMenuSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                selectCoverFromGallery();
                BaseActivity.logEvent("Mp3ActivityAddImageFromStorage");
            }
        });

        txtMenuSaveToGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                saveImageToGallery();
                BaseActivity.logEvent("Mp3ActivitySaveImageToGallery");
            }
        });

        txtMenuSearchWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                try {
                    searchWebForCover();
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        txtMenuPlayYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                try {
                    playInYouTube();
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        txtMenuPlayTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                startPlayer();
                BaseActivity.logEvent("Mp3ActivityPlayTrack");
            }
        });

        txtMenuClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                copyToClipboard();
                BaseActivity.logEvent("CopyToClipboard");
            }
        });

        txtMenuClipboardPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                pasteFromClipboard();
                BaseActivity.logEvent("PasteFromClipboard");
            }
        });

        txtMenuDeleteTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                isBottomSheetOpen = false;
                deleteTrack();
                BaseActivity.logEvent("PasteFromClipboard");
            }
        });
    }

    /**
     * Title and artist are URL-encoded as UTF-8 as one query value, so spaces and ampersands in
     * tags stay inside q; the word cover and the udm parameter follow it as they are.
     */
    private void searchWebForCover() throws UnsupportedEncodingException {
        String query = info.getTitle() + " " + info.getArtist();
        // Example: title Rock & Roll and artist Band give q=Rock+%26+Roll+Band followed by
        // ++cover.
        String encodedUrl = "http://www.duckduckgo.com/?q=" + URLEncoder.encode(query, "UTF-8")+"++cover&udm=2&t=h_&start=1&ia=images&iax=images";
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(encodedUrl));
        startActivity(viewIntent);
        logEvent("Mp3ActivitySearchWeb");
    }

    /**
     * Opens a video search for title and artist, encoded the same way as the cover search, in
     * whatever app handles the view intent.
     */
    private void playInYouTube() throws UnsupportedEncodingException {
        String queryYouTube = info.getTitle() + " " + info.getArtist();
        String encodedUrl = "https://www.youtube.com/results?search_query=" + URLEncoder.encode(queryYouTube, "UTF-8");
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(encodedUrl));
        startActivity(viewIntent);
        logEvent("playInYouTube");
    }

    /**
     * Copies the cover by file: the bitmap is written under albumthumbs in the app's files
     * directory and that path is what goes to the clipboard.
     */
    private void copyToClipboard() {
        //Get Clipboard instance
        new Clipboard(this);

        //Save the cover bitmap to a file for the clipboard
        String fileUri = context.getFilesDir().getPath() + "/albumthumbs/clipboard.bmp";
        new FileUtil(context).saveBitmapToThumbs(context, fileUri, advanced.getCover());

        Clipboard.doCopy(fileUri);
    }

    /**
     * Takes an image uri from the clipboard, shows it in the cover view and captures that view as
     * the new cover. The cover flag, the save icon and the gradient change only after a valid
     * paste; a failure before setCover is printed and leaves the earlier cover in advanced.
     */
    private void pasteFromClipboard(){
        try{
            //Get Clipboard instance
            Clipboard clipboard = new Clipboard(this);

            //Get paste data as Uri
            Uri getUri = Clipboard.doPaste();

            if(getUri != null){
                //Check Uri is valid or not
                boolean isValid = clipboard.isClipboardValid();
                if(isValid){
                    Toast.makeText(getApplicationContext(), "Image pasted from clipboard.", Toast.LENGTH_SHORT).show();
                    ImageView getImg = (ImageView) findViewById(R.id.coverImg);
                    getImg.setImageURI(getUri);
                    Bitmap bitmap = advanced.getCover();
                    getImg.setDrawingCacheEnabled(true);
                    // Lays the view out at the clipboard image's width and height so the captured
                    // drawing cache has that size.
                    getImg.layout(0,0,clipboard.getBitmapWidth(),clipboard.getBitmapHeight());
                    getImg.buildDrawingCache(true);
                    // The cache is copied first because disabling the drawing cache on the next
                    // line releases it.
                    Bitmap b = Bitmap.createBitmap(getImg.getDrawingCache());
                    getImg.setDrawingCacheEnabled(false);

                    advanced.setCover(b);
                    isCoverChanged = true;
                    changeSaveIcon(true);
                    backgroundDominantColorBitmap = getRadiantBitmapBackground(b);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores the visible tab under pref_mp3Tab for the next open; does nothing when the pager was
     * never built because there was no track.
     */
    private void saveTabPos() {
        if (pager != null) {
            int pos = pager.getCurrentItem();

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("pref_mp3Tab", pos);
            editor.apply();
        }
    }

    /**
     * Moves to the next track of a batch. With pending edits a dialog offers Save, which goes
     * through onClickSaveTag as a dialog save that steps on after a successful write, or Discard,
     * which steps on without writing. Stepping finishes this screen, raises checkPos and starts
     * the same intent with transitions off, so the swap shows no animation; onCreate closes the
     * batch once checkPos reaches the list size. Example: with 2 tracks, next on the second raises
     * checkPos to 2 and the restart closes.
     */
    private void fabNextTrack(View v) {
        boolean exit = false;
        boolean isChanged = false;
        // Tells onClickSaveTag and onActivityResult that the save belongs to batch stepping.
        isFabNextTrack = true;
        saveTabPos();
        saveAllFragments(0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (isFragmentChanged){
            Timber.d("ztagger9: fabNextTrack");
            logEvent("Mp3ActivityfabNextTrack");
            CustomDialogTwoButtons.show(this, getString(R.string.save_title),
                    getString(R.string.save_dialog_title), "Save", "Discard", new CustomDialogTwoButtons.Handler() {
                        @Override
                        public void onOK() {
                            Timber.d("ztagger9: FabNext - onClickSaveTag()");
                            onClickSaveTag(viewActivity, null, 2);
                        }

                        @Override
                        public void onCancel() {
                            Timber.d("ztagger9: FABNEXT CANCELED. CheckPos %d  mCheckedList.size() %d", checkPos, mCheckedList.size());
                            // close the current activity
                            finish();
                            overridePendingTransition(0, 0);
                            // move to the next track and restart the activity
                            checkPos++;
                            startActivity(getIntent());
                            overridePendingTransition(0, 0);
                        }
                    });
        }
        else {
            Timber.d("ztagger9: FABNEXT tags are not changed. CheckPos %d  mCheckedList.size() %d", checkPos, mCheckedList.size());
            // close the current activity
            finish();
            overridePendingTransition(0, 0);
            // move to the next track and restart the activity
            checkPos++;
            startActivity(getIntent());
            overridePendingTransition(0, 0);
        }
    }

    //Shows the floating player button while a player is running
    public void setButtonVisibility() {
        FloatingActionMenu fab_player = (FloatingActionMenu) findViewById(R.id.fab_player);
        if (isPlayerRunning()) {
            fab_player.setVisibility(View.VISIBLE);
            startFabAnimation();
        }else {
            fab_player.setVisibility(View.GONE);
        }
    }

     //if returning to the mp3activity - check if a player is running to show the button
    public void setsMp3ActivityPlayerButtonVisibility(){
        FloatingActionMenu fab_player = (FloatingActionMenu) findViewById(R.id.fab_player);
        if(fab_player != null){
            if (isPlayerRunning()) {
                fab_player.setVisibility(View.VISIBLE);
                startFabAnimation();
            }
            else {
                fab_player.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the toolbar icons and the player button, and disables save until changeSaveIcon
     * enables it. startPlayer calls it again, which is why it then restores the save icon itself.
     */
    public void menuButtonsMp3Activity() {
        ImageButton menu = (ImageButton) findViewById(R.id.menu_bottom);
        ImageButton autotag = (ImageButton) findViewById(R.id.track_autotag);
        ImageButton search_lyrics = (ImageButton) findViewById(R.id.track_search_lyrics);
        ImageButton play = (ImageButton) findViewById(R.id.track_play);
        ImageButton save = (ImageButton) findViewById(R.id.track_save);
        ImageButton mp3activitySearch = (ImageButton) findViewById(R.id.track_search);
        FloatingActionMenu fab_player = (FloatingActionMenu) findViewById(R.id.fab_player);
        save.setEnabled(false);

        setPlayerButtonVisibility();

        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                isBottomSheetOpen = true;
            }
        });

        // Switches to the tags tab, whose fields the results fill, runs the lookup with position
        // 0, which allows the fingerprint fallback, then scrolls to the cover.
        autotag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(TAB_EDITTAGFRAGMENT);
                autoTagAsync(0);
                logEvent("IconMp3ActivityAutotagger");
                scrollToView(1);
            }
        });

        // Opens the manual search dialog; its words drive a lookup with position 1.
        mp3activitySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchForSong();
            }
        });

        search_lyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLyricsAsync();
                logEvent("IconMp3ActivityAddLyrics");
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayer();
                logEvent("IconMp3ActivityPlayer");
            }
        });

        // Position 1 marks a toolbar save, so a single-track screen closes after the write.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSaveTag(v, noOp,1);
                logEvent("IconMp3ActivitySave");
            }
        });

        // Turns off the menu's animations, closes it and brings up the running player.
        fab_player.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean animated = false;
                fab_player.setIconAnimated(animated);
                fab_player.setAnimated(animated);
                fab_player.toggle(animated);
                startRunningPlayer();
            }
        });
    }
    /**
     * Enabling also flags pending edits through setTagsAreChanged, so marking a change and
     * enabling save are one step. Disabling only changes the icon; the pending flag is cleared by
     * saveTag or resetTextWatchersFromFragments.
     */
    public void changeSaveIcon(boolean saveState) {
        ImageButton saveImgButton;
        saveImgButton = (ImageButton) findViewById(R.id.track_save);
        if (saveState) {
            setTagsAreChanged();
            saveImgButton.setImageResource(R.drawable.ic_save);
            saveImgButton.setEnabled(true);
        } else {
            saveImgButton.setImageResource(R.drawable.ic_save_disabled);
            saveImgButton.setEnabled(false);
        }
    }

    /**
     * Hands the player a one-path list under MP3LIST with the caller marker. isBackFromPlayer
     * makes the next autotag run, when the autotag-on-open preference is on, skip its result
     * screen and, without pending edits, its lookup; that run then clears the flag.
     */
    private void startPlayer() {
        isBackFromPlayer = true;
        ArrayList<String> trackpath = new ArrayList<>();
        trackpath.add(info.getPath());
        Intent startIntent = new Intent(Mp3Activity.this, PlayerActivity.class);
        startIntent.putExtra("MP3LIST", trackpath);
        startIntent.putExtra("PLAYERACTIONBARTITLE", "");
        startIntent.putExtra("CALLEDFROMACTIVTY", "MP3ACTIVITY");
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(startIntent);
        logEvent("Mp3ActivityPlayer");
        menuButtonsMp3Activity();
        // menuButtonsMp3Activity disables save; pending edits keep it usable.
        changeSaveIcon(isTagsChanged());
    }

    /**
     * True while a confirmed delete waits for the write grant; onActivityResult handles it before
     * any save and then clears it.
     */
    public static boolean isDeleteTrack = false;
    
    /**
     * Asks for confirmation, then deletes the file. On API level R and later a grant for the
     * track's MediaStore uri is needed: if it is already there the file goes now, otherwise the
     * system dialog opens and onActivityResult finishes the delete. After a deletion the screen
     * closes and the track leaves the shared provider list and, when the list screen is on top,
     * its adapter too.
     */
    private void deleteTrack(){
        CustomDialogTwoButtons.show(this, "Are you sure you want to delete this track?",
                "Deletion", "Yes", "No", new CustomDialogTwoButtons.Handler() {
                    @Override
                    public void onOK() {
                        isDeleteTrack = true;
                        BaseActivity.logEvent("MP3_Delete_OK");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            uriAudioFile = MusicProvider.getInstance().getMediaStoreFileUriId(advanced.getSongId());
                            isPermissionOk = requestAudioWritePermissions(activity, uriAudioFile);
                        }else {
                            // Below Android 11 the file is deleted without a grant.
                            isPermissionOk = true;
                            Timber.d("ztagger9: saveTag2() - onClickSaveTag");
                        }

                        // With the grant missing, isDeleteTrack stays true so onActivityResult
                        // knows to delete.
                        if(isPermissionOk) {
                            if (new FileUtil(context).deleteFile(advanced.getPath())) {
                                finish();
                                // The shared list is searched by path; the top activity's class
                                // name decides which lists are updated.
                                int pos = new UtilBasic(context).getListPosition(advanced.getPath(), provider.getTracks());
                                String topActivityName = UtilBasic.getTopActivity(context);
                                if (topActivityName.equals("com.mitarix.audiotagger.ListTrackActivity")) {
                                    provider.getTracks().remove(pos);
                                    listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
                                    int listPos = new UtilBasic(context).getListPosition(advanced.getPath(), listTrackAdapter.getTracks());
                                    if (listPos != -1) {
                                        listTrackAdapter.deleteTrack(listPos);
                                    }

                                } else if (topActivityName.equals("com.mitarix.audiotagger.MainActivity")) {
                                    provider.getTracks().remove(pos);
                                }
                            }
                            isDeleteTrack = false;
                        }
                    }

                    @Override
                    public void onCancel() {
                        BaseActivity.logEvent("MP3_Delete_Canceled");
                        isDeleteTrack = false;
                    }
                });
    }
    /**
     * Static flag for pending edits, set through setTagsAreChanged and read through isTagsChanged;
     * saveTag and resetTextWatchersFromFragments clear it.
     */
    public static boolean isFragmentChanged;
    /**
     * Leaving with pending edits asks Save or Discard: Save runs a dialog save, Discard closes
     * without writing, and without edits the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        // Marks the exit as a back press, which the grant-waiting thread below checks.
        saveAllFragments(1);
        // update listtracks activity list after getting back from mp3 activity
        if(isListTrackActivity && isTrackSaved){
            // After a save while the list screen is open, its filter is set to the saved album.
            ListTrackActivity.filterArtistAlbumFolder = advanced.getAlbum();
        }

        if (isFragmentChanged) {
            isMp3ActivityTagsChanged = true;
            Timber.d("ztagger9: onBackPressed tags changed");
            logEvent("Mp3ActivityChangesNotSaved");
            CustomDialogTwoButtons.show(this, getString(R.string.save_title),
                    getString(R.string.save_dialog_title), "Save", "Discard", new CustomDialogTwoButtons.Handler() {
                        @Override
                        public void onOK() {
                            Timber.d("ztagger9: buttonOk onClick");
                            onClickSaveTag(viewActivity, null, 2);

                            // When the save had to ask for write access, the exit waits for the
                            // answer. The thread polls once a second until onActivityResult sets
                            // isPermissionDialogClosed, for an allowed or a refused request. It
                            // then finishes only if the exit started from a back press, which
                            // saveAllFragments(1) marks, and the tags were saved; otherwise the
                            // screen stays with its edits.
                            if (!hasPermission) {
                                Timber.d("ztagger9: onBackPressed no permissions.");
                                new Thread() {
                                    public void run() {
                                        while (!isPermissionDialogClosed) {
                                            try {
                                                Timber.d("ztagger9: Thread sleeping waiting for dialog answer ...");
                                                SystemClock.sleep(1000);
                                            } catch (Exception e) {
                                                Log.d("ztagger9:", "\nEXCEPTION " + e.getMessage() + "\n");
                                            }
                                        }
                                        if (isCalledFromBackPressed && !isTagsChanged()) {
                                            Timber.d("ztagger9: isCalledFromBackPressed buttonOk onClick");
                                            Mp3Activity.this.finish();
                                        }
                                    }
                                }.start();
                                Thread.interrupted();
                            } else if (!isTagsChanged()) {
                                // The grant was already there and the save cleared the pending
                                // flag, so the screen closes; when the save failed the flag stays
                                // set and the screen stays with its edits.
                                isMp3ActivityTagsChanged = true;
                                Timber.d("ztagger9: Just exit the activity");
                                Mp3Activity.this.finish();
                            }
                        }

                        @Override
                        public void onCancel() {
                            Mp3Activity.this.finish();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    private void destroyFragments() {
        try {
            EditTagFragment editTagFragment = (EditTagFragment) pageAdapter.getItem(TAB_EDITTAGFRAGMENT);
            FragmentTransaction theTransaction = editTagFragment.getFragmentManager().beginTransaction();
            theTransaction.remove(editTagFragment);
            theTransaction.commit();

            LyricsFragment lyricsFragment = (LyricsFragment) pageAdapter.getItem(TAB_LYRICSFRAGMENT);
            FragmentTransaction theTransaction2 = lyricsFragment.getFragmentManager().beginTransaction();
            theTransaction2.remove(lyricsFragment);
            theTransaction2.commit();

            TrackInfoFragment trackinfoFragment = (TrackInfoFragment) pageAdapter.getItem(2);
            FragmentTransaction theTransaction4 = trackinfoFragment.getFragmentManager().beginTransaction();
            theTransaction4.remove(trackinfoFragment);
            theTransaction4.commit();
        } catch (Exception e) {
            Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the banner and the player button animation each time the screen returns to the
     * front.
     */
    @Override
    public void onResume() {
        super.onResume();
        showBannerAd();
        startFabAnimation();
    }

    @Override
    protected void onDestroy() {
        // Clears the manual-search values that mitarixTagger reads when position is 1.
        dlgSearchArtist = "";
        dlgSearchAlbum = "";
        dlgSearchTitle = "";

        super.onDestroy();
        // Runs on every destroy, including the finish before a batch restart, so the next track
        // opens on the same tab.
        saveTabPos();
        // The static references let go of this screen, unless a newer editor (the next track of a
        // batch) has taken them already.
        if (instance == this) {
            instance = null;
            viewActivity = null;
        }
    }

    /**
     * Shows "Title - Artist", for example Song - Band, when both are set and the artist is
     * non-empty or either contains <unknown>; an empty artist otherwise keeps the previous title.
     * Errors such as a null track or a missing action bar are logged and ignored.
     */
    private void changeTitle(Mp3Info info) {
        try {
            if (info.getArtist() != null && info.getTitle() != null) {
                if (info.getArtist().contains("<unknown>") || info.getTitle().contains("<unknown>")) {
                    getSupportActionBar().setTitle(info.getTitle() + " - " + info.getArtist());
                }
                else if (!info.getArtist().isEmpty()) {
                    getSupportActionBar().setTitle(info.getTitle() + " - " + info.getArtist());
                }
            }
        } catch (Exception e) {
            Timber.d("ztagger9 -  EXCEPTION is is  %s ", e.getLocalizedMessage());
        }
    }
    public void showToolBarSubtitle(){

    }

    /**
     * Follow-up callback that saveTag takes with a save request.
     */
    interface OnDone {
        void onDone();
    }

    /**
     * position 1 is the toolbar icon and 2 a Save answer in a dialog; it sets isSavedFromDialog,
     * which decides in saveTag whether a single-track screen closes. Nothing is written when no
     * edit is pending. Otherwise original becomes the current tags, and the write runs at once or,
     * on API level R and later without a grant, after the system dialog in onActivityResult.
     */
    private void onClickSaveTag(View view, OnDone done, int position) {
        if(position == 1){
            isSavedFromDialog = false;
        }else if(position == 2){
            isSavedFromDialog = true;
        }

        UtilBasic.hideKeyboard(context, viewActivity);
        saveAllFragments(0);
        // Song id, duration and size come from the list entry, as on load.
        advanced.setSongId(info.getSongId());
        advanced.setDuration(info.getDuration());
        advanced.setFileSize(info.getFileSize());
        if (!isTagsChanged()) {
            saved = false;
            logEvent("Mp3ActivityNothingChanged");
        }
        else {
            // The baseline takes the current tags before the write, so later comparisons start
            // from the state being saved.
            original = new Mp3InfoAdvanced(
                    advanced.getId(),
                    advanced.getPath(),
                    advanced.getArtist(),
                    advanced.getTitle(),
                    advanced.getAlbum(),
                    advanced.getGenre(), advanced.getYear(), advanced.getTrack(),
                    advanced.getComment(), advanced.getAlbumArtist(), advanced.getComposer(),
                    advanced.getDiscnumber(),
                    advanced.getLyrics(), advanced.getSyncedLyrics(), advanced.getCoverURL(),
                    advanced.getFileSize(), advanced.getDuration(), advanced.getSongId(),
                    advanced.getCover());

            // On API level R and later the write needs a user grant for the track's MediaStore
            // uri; without it, requestAudioWritePermissions has opened the system dialog and
            // returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                uriAudioFile = MusicProvider.getInstance().getMediaStoreFileUriId(advanced.getSongId());
                isPermissionOk = requestAudioWritePermissions(activity, uriAudioFile);
                if (isPermissionOk) {
                    // The pending flag is checked again right before the write.
                    if (isTagsChanged()) {
                        saveTag(3, noOp);
                    }
                    Timber.d("ztagger9: saveTag() - onClickSaveTag");
                    saved = true;
                    // Batch stepping when the next-track button started the save and it went
                    // through. Example with 3 tracks: checkPos 0 or 1 restarts on the next track.
                    // checkPos 2 is the last one, so the list and index reset and the screen
                    // backs out.
                    if (mCheckedList.size() > 1 && isFabNextTrack && !isTagsChanged()) {
                        if (checkPos < mCheckedList.size() - 1) {
                            Timber.d("ztagger9:save and next got permissions");
                            // close the current activity
                            finish();
                            overridePendingTransition(0, 0);
                            // move to the next track and restart the activity
                            checkPos++;
                            startActivity(getIntent());
                            overridePendingTransition(0, 0);
                        } else if (mCheckedList.size() == checkPos + 1 ) {
                            mCheckedList = new ArrayList<Mp3Info>();
                            checkPos = 0;
                            Timber.d("ztagger9:save and next LAST ITEM");
                           onBackPressed();
                        }
                    }
                }

            }else {
                // Below API level R no grant is asked; the uri is still refreshed and the caller's
                // callback is passed on.
                uriAudioFile = MusicProvider.getInstance().getMediaStoreFileUriId(advanced.getSongId());
                Timber.d("ztagger9: saveTag2() - onClickSaveTag");
                saveTag(5, done);
                saved = true;
                // The next-track save steps on here too; past the last track onCreate resets the
                // list and closes, as after Discard.
                if (mCheckedList.size() > 1 && isFabNextTrack && !isTagsChanged()) {
                    finish();
                    overridePendingTransition(0, 0);
                    checkPos++;
                    startActivity(getIntent());
                    overridePendingTransition(0, 0);
                }
            }
        }
    }

    /**
     * Touches above the bottom edge of viewTop's visible rectangle drop the focus and hide the
     * bottom sheet; the event then goes on to normal dispatch in every case.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Rect dialogBounds = new Rect();
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.getGlobalVisibleRect(dialogBounds);

        int y = (int) event.getY();
        View topView = findViewById(R.id.viewTop);
        topView.getGlobalVisibleRect(dialogBounds);
        if (y < dialogBounds.bottom) {
            View view = getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * position 0 targets the lyrics block and 1 the cover image; the scroll runs only when the
     * target is fully out of view and is posted so it uses the settled layout.
     */
    private void scrollToView(int position) {
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
        ScrollView scrollView = findViewById(R.id.scrollView);
        LinearLayout layout = findViewById(R.id.layoutLyrics);
        ImageView coverViewImg = findViewById(R.id.coverImg);
        Rect visibleBounds = new Rect();
        if (position == 0) {
            layout.requestFocus();
            scrollView.getHitRect(visibleBounds);
            if (!layout.getLocalVisibleRect(visibleBounds)) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, layout.getTop());
                    }
                });
            }
        }
        if (position == 1) {
            coverViewImg.requestFocus();
            scrollView.getHitRect(visibleBounds);
            if (!coverViewImg.getLocalVisibleRect(visibleBounds)) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, coverViewImg.getTop());
                    }
                });
            }
        }
    }

    /**
     * Scrolls the content view down to the bottom of the lyrics editor
     */
    public void focusOnView() {
        EditText syncedLyricsEdit = findViewById(R.id.lyricsEdit);

        // Posted so getBottom is read after layout.
        viewActivity.post(new Runnable() {
            public void run() {
                viewActivity.scrollTo(0, syncedLyricsEdit.getBottom());
            }
        });
    }

    private void setEmptyAdvancedMp3Info() {
        advanced = new Mp3InfoAdvanced();
    }

    /**
     * Builds the lyrics job. The three text fragments are fetched up front so doUIAfter can fill
     * their fields. doWork asks Engine for lyrics and cover for the current tags and keeps the
     * result in mp3InfoAdvanced; failures are logged.
     */
    private JobRunner.Job getLyricsFromMitarix() {
        EditTagFragment editTagFragment = (EditTagFragment) pageAdapter.getItem(TAB_EDITTAGFRAGMENT);
        LyricsFragment lyricsFragment = (LyricsFragment) pageAdapter.getItem(TAB_LYRICSFRAGMENT);
        SyncedLyricsFragment syncedLyricsFragment = (SyncedLyricsFragment) pageAdapter.getItem(TAB_SYNCEDLYRICSFRAGMENT);

        // doUIBefore turns on the progress flag and rebuilds the menu before the lookup starts.
        return new JobRunner.Job() {
            @Override
            public void doUIBefore() {
                menuProgressCircle = true;
                isRunning = true;
                invalidateOptionsMenu();
            }

            @Override
            public void doWork() {
                try {
                   Engine engine = new Engine();
                   mp3InfoAdvanced = engine.getWebLyricsAndCover(advanced, 3);
                } catch (Exception e) {
                    Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                }
            }

            // Clears progress first, then decides from the result what to apply.
            @Override
            public void doUIAfter() {
                menuProgressCircle = false;
                invalidateOptionsMenu();
                logEvent("IconFragmentGetLyrics");
                // When the lookup returned null, the "not found" toast below is shown.
                try {
                    if (mp3InfoAdvanced != null && (!mp3InfoAdvanced.getLyrics().isEmpty() || !mp3InfoAdvanced.getSyncedLyrics().isEmpty())) {
                        if (mp3InfoAdvanced.getLyrics().isEmpty() && mp3InfoAdvanced.getSyncedLyrics().isEmpty()) {
                            Toast.makeText(getApplicationContext(), R.string.lyrics_not_found, Toast.LENGTH_SHORT).show();
                        } else if (original.getLyrics().isEmpty() || original.getSyncedLyrics().isEmpty()) {
                            // Applies without asking when the baseline lacks plain or synced
                            // lyrics. Example: a baseline with plain lyrics but no synced ones
                            // takes both found texts directly, replacing the plain ones too.
                            advanced.setLyrics(mp3InfoAdvanced.getLyrics());
                            advanced.setSyncedLyrics(mp3InfoAdvanced.getSyncedLyrics());
                            editTagFragment.setCtrlText(R.id.lyricsEdit, advanced.getLyrics());
                            lyricsFragment.setCtrlText(R.id.plainLyricsEdit, advanced.getLyrics());
                            syncedLyricsFragment.setCtrlText(R.id.syncedLyricsEdit, advanced.getSyncedLyrics());
                            resetFragmentsCounters();
                            changeSaveIcon(true);

                            new UtilBasic(Mp3Activity.context).shortVibrate(50);

                            logEvent("Mp3ActivityLyricsSaved");
                            Toast.makeText(getApplicationContext(), R.string.lyrics_found, Toast.LENGTH_SHORT).show();
                        } else {
                            // With existing plain and synced lyrics, the overwrite preference
                            // replaces them directly; otherwise a dialog asks first.
                            if (isOverwriteMode) {
                                advanced.setLyrics(mp3InfoAdvanced.getLyrics());
                                advanced.setSyncedLyrics(mp3InfoAdvanced.getSyncedLyrics());
                                editTagFragment.setCtrlText(R.id.lyricsEdit, advanced.getLyrics());
                                lyricsFragment.setCtrlText(R.id.plainLyricsEdit, advanced.getLyrics());
                                syncedLyricsFragment.setCtrlText(R.id.syncedLyricsEdit, advanced.getSyncedLyrics());
                                resetFragmentsCounters();
                                changeSaveIcon(true);

                                new UtilBasic(context).shortVibrate(50);
                                logEvent("Mp3ActivityLyricsSaved");
                                Toast.makeText(getApplicationContext(), R.string.lyrics_found, Toast.LENGTH_SHORT).show();
                            } else {
                                // Yes writes the found lyrics into advanced and the three fields;
                                // No keeps the current ones.
                                CustomDialogTwoButtons.show(
                                        Mp3Activity.this,
                                        "Are you sure you want to replace existing lyrics?",
                                        "Lyrics found.",
                                        "Yes",
                                        "No", new CustomDialogTwoButtons.Handler() {
                                            @Override
                                            public void onCancel() {
                                                logEvent("Mp3ActivityLyricsDialogSavedNot");
                                            }

                                            @Override
                                            public void onOK() {
                                                advanced.setLyrics(mp3InfoAdvanced.getLyrics());
                                                advanced.setSyncedLyrics(mp3InfoAdvanced.getSyncedLyrics());
                                                editTagFragment.setCtrlText(R.id.lyricsEdit, advanced.getLyrics());
                                                lyricsFragment.setCtrlText(R.id.plainLyricsEdit, advanced.getLyrics());
                                                syncedLyricsFragment.setCtrlText(R.id.syncedLyricsEdit, advanced.getSyncedLyrics());
                                                resetFragmentsCounters();
                                                new UtilBasic(context).shortVibrate(50);
                                                logEvent("Mp3ActivityLyricsDialogSaved");
                                            }
                                        });
                            }
                        }
                    }else {
                        Toast.makeText(getApplicationContext(), R.string.lyrics_not_found, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                }
            }
        };
    }

    /**
     * Zeroes the four per-tab counters; called after loads and lookups and before saves.
     */
    public void resetFragmentsCounters() {
        counterFragment = 0;
        counterLyricsFragment = 0;
        counterSyncedLyricsFragment = 0;
        counterTrackInfoFragment = 0;
    }

    /**
     * Puts the screen back to an unchanged state: the text watchers and change markers of the tags
     * and lyrics tabs, the counters and the activity flags for edits, cover and autotag. Failures,
     * such as tabs not yet built, are printed and the remaining steps are skipped.
     */
    public void resetTextWatchersFromFragments() {
        try {
            EditTagFragment editFr = (EditTagFragment) pageAdapter.getItem(TAB_EDITTAGFRAGMENT);
            editFr.resetTextWatcher();

            LyricsFragment lyricsFr = (LyricsFragment) pageAdapter.getItem(TAB_LYRICSFRAGMENT);
            lyricsFr.resetTextWatcher();

            resetFragmentsCounters();

            editFr.isTxtChangedEditTagFragment = false;
            lyricsFr.isTxtChangedLyricsFragment = false;
            isAutoTagDialogCalled = false;
            isCoverChanged = false;
            isFragmentChanged = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call after lookup results have been written into advanced: marks the autotag result as used,
     * zeroes the counters and rebuilds the gradient from the possibly new cover.
     */
    public void loadInfoToFragments() {
        isAutoTagDialogCalled = true;
        resetFragmentsCounters();
        backgroundDominantColorBitmap = getRadiantBitmapBackground(advanced.getCover());
    }

    /**
     * Does nothing without a pager. From the file details tab it first moves to the tags tab, then
     * runs the lyrics job behind a progress message.
     */
    private void getLyricsAsync() {
        if (pager != null) {
            if (pager.getCurrentItem() == TAB_TRACKINOFRAGMENT) { // reset the position from trackinfo to edittagfragment fragment
                pager.setCurrentItem(TAB_EDITTAGFRAGMENT);
            }
            executeWithMessage(R.string.mp3_autotag_search_lyrics, true, getLyricsFromMitarix());
        }

    }

    /**
     * An empty mTrackList means a fresh lookup with a progress message and index 0; otherwise the
     * job runs with index 1 and no message. position 0 allows the fingerprint fallback, 1 is the
     * manual search.
     */
    public void autoTagAsync(int position) {
        if (mTrackList.isEmpty()) {
            executeWithMessage(R.string.fab_autotag_files, true, mitarixTagger(0, position));
        } else {
            execute(mitarixTagger(1, position));
        }
    }
    /**
     * Tags before the current search, so typed search words can stand in during the lookup and be
     * put back afterwards.
     */
    String orgArtist, orgAlbum, orgTitle;
    /**
     * Builds the autotag job. A text search by artist, album and title is tried against two
     * lookups in turn, the second only when the first finds nothing; for position 0 a fingerprint
     * of the audio can supply a title and artist to search with instead. Results open the autotag
     * result screen, and index 0 tags that request with TYPE "0".
     */
    public JobRunner.Job mitarixTagger(final int index, int position) {

        return new JobRunner.Job() {
            @Override
            public void doUIBefore() {
                orgArtist = advanced.getArtist();
                orgAlbum = advanced.getAlbum();
                orgTitle = advanced.getTitle();

                // position 1 puts the dialog's words into advanced for the search; doUIAfter
                // restores the saved tags.
                if (position == 1) {
                    advanced.setArtist(dlgSearchArtist);
                    advanced.setAlbum(dlgSearchAlbum);
                    advanced.setTitle(dlgSearchTitle);
                } else {
                    advanced.setArtist(orgArtist);
                    advanced.setAlbum(orgAlbum);
                    advanced.setTitle(orgTitle);
                }

                // When autotag-on-open is off, the back-from-player skip does not apply.
                if(!isShowAutotagDialog){
                    isBackFromPlayer = false;
                }
                menuProgressCircle = false;
                invalidateOptionsMenu();
                // Progress shows unless this run is the skipped one after the player.
                if (!isBackFromPlayer) {
                    menuProgressCircle = true;
                    invalidateOptionsMenu();
                }
                // Per-run flags start clear.
                bIsFingerprintCover = false;
                autotagged = false;
                isRunning = true;
            }
            @Override
            public void doWork() {
                try {
                    // && binds before ||, so the search runs when (no results are held and the run
                    // is not the one after the player) or edits are pending. Example: results of
                    // an earlier run still in mTrackList and no edits means no new search, and
                    // doUIAfter opens those results again.
                    if (mTrackList.isEmpty() && !isBackFromPlayer || isTagsChanged()) {
                        if (!autotagged) {
                            xml = "";
                            // A text search needs both artist and title.
                            if (!advanced.getArtist().isEmpty() && !advanced.getTitle().isEmpty()) {
                                xml = getiTunesTracks(advanced, false);
                                trackInfoAdvanced = parseAutotagXml(advanced, xml);
                                if (trackInfoAdvanced != null) {
                                    autotagged = true;
                                    logEvent("MP3A_TrackFoundScript_IT");
                                    Timber.d("ztagger9: MP3A_TrackFoundScript_iTunes");
                                } else {
                                    logEvent("MP3A_TrackNotFoundScript_IT");
                                    Timber.d("ztagger9: MP3A_TrackNotFoundScript_iTunes");
                                }

                                // Second lookup: artist, album and title go to the autotag script
                                // as encoded query values.
                                if (!autotagged) {
                                    url = "http://music.tagserver.example/z_scripts/z_autotag.php?" + "artist=" + encodeQueryValue(advanced.getArtist()) + "&album=" + encodeQueryValue(advanced.getAlbum()) + "&tracktitle=" + encodeQueryValue(advanced.getTitle());
                                    xml = UtilBasic.getHttpContent(url);
                                    // An empty response is not parsed.
                                    if (!xml.isEmpty()) {
                                        trackInfoAdvanced = parseAutotagXml(advanced, xml);
                                        if (trackInfoAdvanced != null) {
                                            autotagged = true;
                                            logEvent("MP3A_TrackFoundScript_Z");
                                            Timber.d("ztagger9: Tracks FOUND tagserver");
                                        } else {
                                            logEvent("MP3A_TrackNotFoundScript_Z");
                                            Timber.d("ztagger9: Tracks NOT FOUND tagserver");
                                            autotagged = false;
                                        }
                                    }
                                }
                            }
                            logEvent("MP3A_TrackNotFoundAtAll");
                            Timber.d("ztagger9: MP3A_TrackNotFoundAtAll");
                        }

                        // The fingerprint fallback runs only for position 0, so a manual search
                        // relies on the typed words.
                        if(autotagged == false && position == 0) {
                            fingerprint = AudioFingerPrint.Fingerprint.getFingerprintForFile(context, info.getPath());
                            if (fingerprint != null) {
                                if (fingerprint.isValid()) {
                                    // The duration is kept as text and parsed back to a whole
                                    // number for the fingerprint lookup.
                                    sduration = String.valueOf(fingerprint.getDuration());
                                    sfingerprint = fingerprint.getFingerprint();
                                    Timber.d("ztagger9: FpcalcResult is %s", fingerprint.getFingerprint());
                                    logEvent("MP3A_FingerprintOK");
                                    Timber.d("ztagger9: MP3A_Fingerprint OK");

                                    // Both values must be non-empty before the fingerprint lookup
                                    // is asked.
                                    if (!sfingerprint.isEmpty() && !sduration.isEmpty()) {
                                        AudioFingerPrint.AcusticID acusticId = new AudioFingerPrint.AcusticID();
                                        Timber.d("ztagger9 duration: %d", Integer.parseInt(sduration));

                                        // On a match, title and artist from the match, passed
                                        // through cutParenthesis, replace those in advanced and
                                        // feed the same two text lookups.
                                        if (acusticId.getTrackInfo(Integer.parseInt(sduration), fingerprint.getFingerprint())) {
                                            logEvent("MP3A_AcusticIdOk");
                                            Timber.d("ztagger9: MP3A_AcusticId OK");
                                            String tempTitle = AudioFingerPrint.AcusticID.getTitle();
                                            String tempArtist = AudioFingerPrint.AcusticID.getArtist();
                                            String title = new UtilBasic(context).cutParenthesis(tempTitle);
                                            String artist = new UtilBasic(context).cutParenthesis(tempArtist);

                                            advanced.setTitle(title);
                                            advanced.setArtist(artist);

                                            xml = "";
                                            // The text lookups run only when both trimmed values
                                            // are non-empty.
                                            if (!title.isEmpty() && !artist.isEmpty()) {
                                                xml = getiTunesTracks(advanced, false);
                                                trackInfoAdvanced = parseAutotagXml(advanced, xml);
                                                if (trackInfoAdvanced != null) {
                                                    autotagged = true;
                                                    logEvent("MP3A_TrackFoundScriptFingerprint_IT");
                                                    Timber.d("ztagger9: parseiTunesJson - MP3A_Track FOUND iTunes");
                                                } else {
                                                    logEvent("MP3A_TrackNotFoundScriptFingerprint_IT");
                                                    Timber.d("ztagger9: MP3A_Track NOT FOUND iTunes");
                                                }

                                                if (!autotagged) {
                                                    url = "http://music.tagserver.example/z_scripts/z_autotag.php?" + "artist=" + encodeQueryValue(advanced.getArtist()) + "&album=" + encodeQueryValue(advanced.getAlbum()) + "&tracktitle=" + encodeQueryValue(advanced.getTitle());
                                                    xml = UtilBasic.getHttpContent(url);
                                                    if (!xml.isEmpty()) {
                                                        trackInfoAdvanced = parseAutotagXml(advanced, xml);
                                                        if (trackInfoAdvanced != null) {
                                                            autotagged = true;
                                                            logEvent("MP3A_TrackFoundScriptFingerprint_Z");
                                                            Timber.d("ztagger9: MP3A_Track FOUND tagserver");
                                                        } else {
                                                            autotagged = false;
                                                            logEvent("MP3A_TrackNotFoundScriptFingerprint_Z");
                                                            Timber.d("ztagger9: MP3A_Track NOT FOUND tagserver");
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            logEvent("MP3A_acusticIdNotFound");
                                            Timber.d("ztagger9: MP3A_acusticId didn't find the track");
                                        }
                                    }
                                } else {
                                    logEvent("MP3A_FingerprintNotFound");
                                    Timber.d("ztagger9: MP3A_Fingerprint NOT OK");
                                }
                            }
                            // Vibrates once the fingerprint attempt is over.
                            new UtilBasic(context).shortVibrate(50);
                        }
                    }
                } catch (Exception e) {
                    // After a failure mTrackList is empty, so doUIAfter shows the no-results
                    // message and the next run starts a fresh lookup.
                    mTrackList = new ArrayList<>();
                    Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                    logEvent("MP3A_Exception_Work");
                    Timber.d("ztagger9: MP3A_Exception_Work tagger");
                }
            }

            // Clears progress, then shows the results or the no-results toast.
            @Override
            public void doUIAfter() {
                menuProgressCircle = false;
                invalidateOptionsMenu();
                try {
                    // The result screen gets the held results and a snapshot of the current tags
                    // to compare against.
                    if (!mTrackList.isEmpty() && !isBackFromPlayer) {
                        logEvent("MP3A_Autotag_Mp3ActivityFoundTracks");
                        Timber.d("ztagger9: Tagger track found %s - %s -%s", advanced.getArtist(), advanced.getTitle(),  advanced.getAlbum());
                        TrackInfoAdvanced originalTrackInfo = new TrackInfoAdvanced(advanced.getId(), advanced.getPath(), advanced.getArtist(), advanced.getTitle(),
                                advanced.getAlbum(), advanced.getGenre(), advanced.getYear(), advanced.getTrack(),
                                advanced.getComment(), advanced.getComment(), advanced.getAlbumArtist(), advanced.getComposer(),
                                advanced.getDiscnumber(), "", advanced.getLyrics(), advanced.getSyncedLyrics(), advanced.getCoverURL());
                        Intent startIntent = new Intent(context, AutotagActivity.class);
                        startIntent.putExtra("TRACKLIST", (Serializable) mTrackList);
                        startIntent.putExtra("ORIGINALTRACK", originalTrackInfo);

                        // index 0 marks a fresh lookup; reused results go without TYPE.
                        if(index == 0) {
                            startIntent.putExtra("TYPE","0");
                        }
                        Mp3Activity.this.startActivity(startIntent);
                    } else {
                        // The run after the player clears its flag silently so the next run
                        // behaves normally.
                        if(isBackFromPlayer){
                            isBackFromPlayer = false;
                        }else {
                            logEvent("MP3A_Autotag_Mp3ActivityNoResults");
                            Toast.makeText(Mp3Activity.this.getApplicationContext(), R.string.autotag_mgs_no_results, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // After a manual search the tags go back and the results are dropped, so a
                    // later run searches fresh.
                    if(position == 1){
                        advanced.setArtist(orgArtist);
                        advanced.setAlbum(orgAlbum);
                        advanced.setTitle(orgTitle);
                        mTrackList = new ArrayList<>();
                    }
                } catch (Exception e) {
                    // A failure here also shows the no-results toast and clears the progress.
                    Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                    logEvent("MP3A_Exception_doUIAfter");
                    Timber.d("ztagger9: MP3A_Exception_doUIAfter tagger");
                    Toast.makeText(Mp3Activity.this.getApplicationContext(), R.string.autotag_mgs_no_results, Toast.LENGTH_SHORT).show();
                    menuProgressCircle = false;
                    invalidateOptionsMenu();
                }
            }
        };
    }

    /**
     * True when the save came from a dialog answer; saveTag then leaves a single-track screen
     * open.
     */
    boolean isSavedFromDialog = false;

    /**
     * Result codes from TagUtil.saveTag: 0 is success, and only success updates list entries and
     * the save counter. -1, a failed write, returns at once: the edits stay pending with the save
     * icon on, and the screen stays open. -2 is mapped to -3, which runs the external SD card check
     * and withholds the vibration and the saved flag. position is only logged.
     */
    private void saveTag(int position,  OnDone done) {
        // Per-call reset, so a failed write leaves saved false.
        saveTagResult = 0;
        saved = false;
        MusicProvider musicProvider = MusicProvider.getInstance();
        try {
            advanced.setSongId(info.getSongId());
            TagUtil filoTag = new TagUtil(activity);
            saveTagResult = filoTag.saveTag(advanced, 0);
            // A failed write skips the list updates and the clearing of the pending state below.
            if (saveTagResult == -1) return;

            // Marks that this screen wrote a file; onBackPressed uses it for the list screen
            // filter.
            isTrackSaved = true;
            // The MediaStore entry gets the new text tags, year, track number and duration.
            musicProvider.updateMediaStoreMp3FileId(info.getSongId(), advanced.getPath(), advanced.getArtist(),
                                advanced.getTitle(), advanced.getAlbum(), advanced.getYear(), advanced.getTrack(), advanced.getDuration());

            if (isCoverChanged) {
                musicProvider.saveBitmapToThumbs( advanced.getCover(), advanced.getSongId());
                Timber.d("ztagger9: NEW COVER SAVED");
            } else {
                Timber.d("ztagger9: COVER NOT CHANGED");
            }
            // From here the edit counts as saved: save icon off and the edit, cover and autotag
            // flags cleared.
            changeSaveIcon(false);
            isFragmentChanged = false;
            isCoverChanged = false;
            isAutoTagDialogCalled = false;

            advanced.setDuration(advanced.getDuration());
            advanced.setFileSize(advanced.getFileSize());
            Timber.d("ztagger9: ORIGINAL - saveTag() functions - saveTag() %d", position);

            // On success the track lists are refreshed by path: first the list screen's filtered
            // list when that screen is in use, then the provider's full list; -1 means the track
            // is not in that list.
            if(saveTagResult == 0){
                    if (isListTrackActivity) {
                        int listPos = new UtilBasic(context).getListPosition(advanced.getPath(), ListTrackAdapter.filteredMp3List);
                        if (listPos != -1 && !ListTrackAdapter.filteredMp3List.isEmpty()) {
                            info = musicProvider.setInfoFromAdvanced(info, advanced);
                            musicProvider.setTracks(listPos, info);
                            ListTrackAdapter.setListTrackItem(listPos, info);
                            Timber.d("ztagger9: TagUtil saveTag isListTrackActivity true Mp3Activity %s ", advanced.getAlbum());
                        }
                    }
                    int pos = new UtilBasic(context).getListPosition(advanced.getPath(), musicProvider.getTracks());
                    if (pos != -1 && !musicProvider.getTracks().isEmpty()) {
                        info = musicProvider.setInfoFromAdvanced(info, advanced);
                        musicProvider.setTracks(pos, info);
                        Mp3ListAdapter.setListTrackItem(pos, info);
                        Timber.d("ztagger9: TagUtil saveTag Mp3Activity %s ", advanced.getAlbum());
                    }
            }else {
                Timber.d("ztagger9: saveTag() - COVER NOT CHANGED");
            }

            if (saveTagResult == -2) {
                    saveTagResult = -3;
            } else if (saveTagResult == -1) {
                saveTagResult = -1;
            }
            // The external card check runs only for -3, and its result is tested below. Example: 0
            // skips the check, vibrates and sets saved; -2 becomes -3, runs the check and neither
            // vibrates nor sets saved.
            boolean checkforExtSdCard = saveTagResult == -3 && !checkForExternalSdCards(2, advanced.getPath());

            if (saveTagResult != -3 && !checkforExtSdCard) {
                new UtilBasic(context).shortVibrate(50);
                saved = true;
            }

            if(saveTagResult == 0){
                isBatchTagLimit(true);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // Above 14 counted saves, for example at 15, each successful save logs a limit
                // event with the app version.
                int counter = prefs.getInt("pref_count", 0);
                if(counter > 14){
                    new UtilBasic(this);
                    appVersion = UtilBasic.getAppVersion(this);
                    logEvent("TrialLimitReachedSingleSave_v" +appVersion);
                }
                Timber.d("ztagger4: advanced title: %s ", advanced.getTitle());

            }
            // A toolbar save of a single track closes the screen with a fade; a batch or a dialog
            // save leaves closing to the caller.
            if(mCheckedList.size() == 1 && !isSavedFromDialog) {
                Timber.d("ztagger10: Tag saved activity still active. Reload tags");
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        } catch (Exception e){
            // Failures are logged; flags set before the failure keep their values.
            Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
        }

    }

    /**
     * Inserts the cover into the device gallery with title and description "ok"; the toast appears
     * only when an image was stored.
     */
    private void saveImageToGallery(){
        Bitmap bitmap = advanced.getCover();
        // insertImage gives null when nothing was stored, such as for a track without a cover.
        if (MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "ok", "ok") != null)
            Toast.makeText(context,R.string.cover_saved_to_gallery, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tabs are numbered in the order of these calls.
     */
    private void addTab(int title, BaseFragment fragment) {
        pageAdapter.addFragment(fragment, title);
    }

    public void setTagsAreChanged() {
        isFragmentChanged = true;
    }

    public boolean isTagsChanged() {
        return isFragmentChanged;
    }

    /**
     * Writes nothing; it zeroes the counters and, for position 1, records that the exit started
     * from a back press.
     */
    public void saveAllFragments(int position) {
        if(position == 1){
            isCalledFromBackPressed = true;
        }
        resetFragmentsCounters();
    }

    /**
     * Handles the gallery pick and the answer to a MediaStore write request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activeActivity = 3;
        Timber.d("ztagger9: - Mp3Activity onActivityResult() started");
        // request code 55 is the media store write request
        if (requestCode == PICK_IMAGE) {
            try {
                // A closed chooser can return without data; the outer catch logs that and nothing
                // changes.
                Uri pickedImage = data.getData();
                // Let's read picked image path using content resolver
                if (pickedImage != null) {
                    try{
                        // The picked image becomes the cover at full size and enables save; a
                        // failure shows a toast and keeps the old cover.
                        InputStream inputStream = getContentResolver().openInputStream(pickedImage);
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        getInfo().setCover(bitmap);
                        isCoverChanged = true;
                        changeSaveIcon(true);
                        backgroundDominantColorBitmap = getRadiantBitmapBackground(bitmap);
                    }catch (Exception e){
                        Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                        Toast.makeText(getApplicationContext(), R.string.cover_select_failed, Toast.LENGTH_SHORT).show();
                    }
                }

            }catch (Exception e){
                Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
            }
            return;
        }
        // Only a granted write request gets past here; a refused one falls to the else branch,
        // which only ends the wait in onBackPressed and drops a pending delete. The order inside
        // matters: a pending delete is handled first and returns, then the single or batch save
        // runs, then the screen is left.
        if (requestCode == WRITE_MEDIA_AUDIO_FILE && requestCode != PICK_IMAGE && resultCode == Activity.RESULT_OK) {
                    // This releases the thread in onBackPressed that waits for the answer.
                    isPermissionDialogClosed = true;
                    //Permission dialog closed
                    UtilBasic.hideKeyboard(context, viewActivity);
                    // Without a list there is nothing to save, so the screen backs out.
                    if (mCheckedList == null) {
                       Timber.d("ztagger9: onActivityResult permission mCheckedList IS NULL");
                        isPermissionDialogClosed = true;
                        onBackPressed();
                        return;
                    }

                    // A confirmed delete waiting for this grant is handled first, the same way as
                    // in deleteTrack, and returns before any save.
                    if(isDeleteTrack){
                        if (new FileUtil(Mp3Activity.context).deleteFile(advanced.getPath())) {
                            finish();
                            int pos = new UtilBasic(Mp3Activity.context).getListPosition(advanced.getPath(), provider.getTracks());
                            String topActivityName = UtilBasic.getTopActivity(context);
                            if(topActivityName.equals("com.mitarix.audiotagger.ListTrackActivity")){
                                provider.getTracks().remove(pos);
                                listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
                                int listPos = new UtilBasic(context).getListPosition(advanced.getPath(), listTrackAdapter.getTracks());
                                if(listPos != -1) {
                                    listTrackAdapter.deleteTrack(listPos);
                                }
                            } else if(topActivityName.equals("com.mitarix.audiotagger.MainActivity")){
                                provider.getTracks().remove(pos);
                            }
                        }

                        isDeleteTrack = false;
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    }

                    Timber.d("ztagger9: onActivityResult...");

                    // A plain save writes the tags if checkPos is still inside the list.
                    if (!isFabNextTrack) {
                        if (mCheckedList != null && checkPos < mCheckedList.size()) {
                            saveTag(1, noOp);
                            Timber.d("ztagger9: saveTag() - onActivityResult save tags.");
                        }
                    } else if (mCheckedList != null) {
                        // Stepping: not yet the last track, so save and, when the write went
                        // through, move on. Example with 3 tracks: checkPos 0 saves and restarts
                        // on checkPos 1.
                        if (checkPos < mCheckedList.size() - 1 ) {
                            Timber.d("ztagger9: onActivityResult FabNext clicked - tags saved");
                            saveTag(2, noOp);
                            // A failed save stays on this track with its edits.
                            if (!isTagsChanged()) {
                                // close the current activity
                                finish();
                                overridePendingTransition(0, 0);
                                // move to the next track and restart the activity
                                checkPos++;
                                startActivity(getIntent());
                                overridePendingTransition(0, 0);
                            }
                        }else {  // this is just the last item, no more switches to see..
                            // Last track, for example checkPos 2 of 3: save, reset the batch and
                            // back out.
                            Timber.d("ztagger9: onActivityResult FabNext clicked - LAST ITEM REACHED");
                            saveTag(3, noOp);
                            mCheckedList = new ArrayList<Mp3Info>();
                            checkPos = 0;
                            onBackPressed();
                        }
                    }

                    // Then the screen is left: through onBackPressed when back was pressed,
                    // otherwise by closing once the tags are saved.
                    if(isBackPressed){
                        Timber.d("ztagger9: onActivityResult back button is pressed.");
                        onBackPressed();
                        return;
                    }else if (!isTagsChanged()) {
                        isPermissionDialogClosed = true;
                        finish();
                    }
        } else {
            // A refused grant or another request code: the wait ends, a pending delete is dropped
            // and the edits stay pending.
            isPermissionDialogClosed = true;
            isDeleteTrack = false;
            Timber.d("ztagger9: Permission dialog closed with CANCEL");
            Timber.d("ztagger9: onActivityResult NEXT track");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when the write grant for the uri already exists. Otherwise, on API level R
     * and later, it opens the system write request, whose answer arrives in onActivityResult, and
     * returns false; a null uri returns false with no dialog, so nothing is written or deleted.
     * The result is also stored in hasPermission.
     */
    private static boolean requestAudioWritePermissions( Activity activity, Uri uriFile){
        if(uriFile == null){
            return false;
        }
        // Cleared before the check, so a failed check reads as no grant.
        hasPermission = false;
        // Check if we have write permission
        UtilBasic.hideKeyboard(context, viewActivity);
        // Outside an incoming binder call the calling pid and uid are the app's own, so this
        // checks the app's grant for the uri.
        int permission = getInstance().checkUriPermission(uriFile, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            Timber.d("ztagger9: requestAudioWritePermissions - permission denied");
            hasPermission = false;
        } else {
            hasPermission = true;
            Timber.d("ztagger9: requestAudioWritePermissions - permission already have been accepted");
        }

        // The request takes a list; here it holds the one track.
        List<Uri> uriList = new ArrayList<Uri>();
        uriList.add(uriFile);

        // createWriteRequest exists from API level R on.
        if (!hasPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createWriteRequest(getInstance().getContentResolver(), uriList);
            try {
                // The user's answer comes back to onActivityResult with this request code.
                getInstance().startIntentSenderForResult(pendingIntent.getIntentSender(), WRITE_MEDIA_AUDIO_FILE, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
            }
        }
        return hasPermission;
    }

    /**
     * Remembers the tags and opens the search dialog prefilled with them. On OK, held results are
     * dropped, the tags are put back and a lookup runs with position 1, which reads the typed
     * words from dlgSearchArtist, dlgSearchAlbum and dlgSearchTitle. Cancel changes nothing.
     */
    void searchForSong() {
        orgArtist = advanced.getArtist();
        orgAlbum = advanced.getAlbum();
        orgTitle = advanced.getTitle();
        DialogSearchSong.show(this, advanced.getArtist(), advanced.getAlbum(), advanced.getTitle(), "Ok", "Cancel", new DialogSearchSong.Handler() {
            @Override
            public void onOK() {
                // Dropping held results makes autoTagAsync run a fresh lookup.
                mTrackList = new ArrayList<>();

                advanced.setArtist(orgArtist);
                advanced.setAlbum(orgAlbum);
                advanced.setTitle(orgTitle);

                pager.setCurrentItem(TAB_EDITTAGFRAGMENT);
                // position 1 leaves out the fingerprint fallback.
                autoTagAsync(1);
                logEvent("IconMp3ActivityAutotagger");
                scrollToView(1);
            }

            @Override
            public void onCancel() {
                Timber.d("ztagger11: onCancel %s - %s - %s", advanced.getArtist(),advanced.getAlbum(), advanced.getTitle());
            }
        });
    }
}
