/*
 * Hosts the main track list. It builds a list view over an Mp3ListAdapter fed by a MusicProvider,
 * and reads launch extras that preset the filter, reset sorting, swap the navigation icon, report
 * a purchase or start a tag replacement. It then asks for the audio storage permission. Once that
 * is granted, permissionsGranted and onResume load tracks through refreshList: a background job
 * queries the media store only when the shared track list is empty, and the UI step hands the
 * tracks to the adapter. Search, check mode and two bottom sheets share static and instance state
 * such as filterSong, the adapter's checks and mTrackSelectedSheetBehavior. Back must be pressed
 * twice within an interval to close the task.
 */
package com.mitarix.audiotagger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.model.Mp3InfoAdvanced;
import com.mitarix.audiotagger.model.MusicProvider;
import com.mitarix.audiotagger.model.UriInfoPermission;
import com.mitarix.audiotagger.util.FileUtil;
import com.mitarix.audiotagger.util.JobRunner;
import com.mitarix.audiotagger.util.UtilBasic;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Static so other classes can reach the selection sheet. It is set in onCreate and fetched
     * again from the same layout in hideSheetMenu.
     */
    public static BottomSheetBehavior mTrackSelectedSheetBehavior;
    public static List<Mp3InfoAdvanced> autotagList = new ArrayList<>();
    public static List<UriInfoPermission> uriInfoPermissions = new ArrayList<>();
    /**
     * Cleared when the activity is opened with the EXITPLAYERACTIVITY extra and on every back
     * press.
     */
    public static boolean isRunning;
    /**
     * Set only by permissionsGranted; onResume does its loading only while this is true.
     */
    static boolean isPermissionsGranted;

    // intent extra keys
    public static final String SORT_TYPE = "SORT_TYPE";
    /**
     * Its value is parsed as an integer and chosen among the TAGS_ constants in onCreate; while
     * present, the rating dialog is skipped.
     */
    public static final String REPLACE_TAG_ACTIVITY = "REPLACE_TAG_ACTIVITY";
    public static final String ACTION_BAR_TITLE = "ACTION_BAR_TITLE";
    public static final String SHOW_STATUSBAR = "SHOW_STATUSBAR";
    public static final String FILTER = "FILTER";
    public static final String EXITPLAYERACTIVITY = "EXITPLAYERACTIVITY";
    public static final String PLAYER_CALLED_FROM_NOTIFICATION = "PLAYER_PLAY";
    public static final String PROGRAM_PURCHASED = "PROGRAM_PURCHASED";
    public static ListView listView;
    /**
     * Static, so a filter outlives the activity instance. An empty string means no search, which
     * isSearchMode and onCreateOptionsMenu both test.
     */
    public static String filterSong = "";
    public static int navItemIndex;
    public static int count = 0;
    /**
     * Holds the most recently created activity; set in onCreate and returned by getInstance.
     */
    private static MainActivity instance;
    public String TAG = "TAG";
    public DrawerLayout drawer;
    public NavigationView navigationView;
    Mp3ListAdapter adapter;
    Boolean isSearchMode = false;
    BottomSheetBehavior mToolsSheetBehavior;
    LinearLayout bottom_tools_layout;
    View viewActivity = null;
    SharedPreferences mSharedPreferencesAppFirstTime;
    LinearLayout trackSelectedLinearLayout;
    String actionBarTitle;
    private Activity activity;
    private Context context;
    private String[] activityTitles;
    /**
     * This activity's provider. It is passed to the adapter and used for the media store queries
     * and track counts below.
     */
    private MusicProvider provider = new MusicProvider(this);
    /**
     * Time of the last back press in milliseconds; it starts at 0, so the first press never counts
     * as the second of a pair.
     */
    private long mBackPressed;


    /**
     * Returns the activity from the latest onCreate, or null before any has run.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    public Mp3ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Setup order matters. Views, the adapter and listeners are wired before the launch extras are
     * read, because the EXITPLAYERACTIVITY branch calls the adapter. The bottom sheets are hidden
     * before the permission check can start loading the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        context = this;
        activity = this;
        instance = this;

        activityTitles = getResources().getStringArray(R.array.nav_item_activity_titles);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.layoutButtons);
        AdView adView = findViewById(R.id.adView);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        viewActivity = getWindow().getDecorView().findViewById(android.R.id.content);

        setSupportActionBar(toolbar);
        loadPreferences();


        // The flag is true only while the adapter and sheets are set up, and is reset to false
        // further down in this method.
        isAppStarted = true;
        adapter = new Mp3ListAdapter(this, provider);
        Timber.d("ztagger8: MainAtivity onCreate()");
        invalidateOptionsMenu();

        // Get ListView object from xml
        listView = findViewById(R.id.listViewTracks);
        // Assign adapter to ListView
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // A filter passed in the intent becomes the static search text, which hides the search
        // wiring in onCreateOptionsMenu and makes refreshList filter the list.
        if (getIntent().hasExtra(FILTER)) {
            filterSong = getIntent().getStringExtra(FILTER);
        }

        if (getIntent().hasExtra(EXITPLAYERACTIVITY)) {
            String exitMode = getIntent().getStringExtra(EXITPLAYERACTIVITY);
            isRunning = false;
            // Mode "2" resets sorting to type 0 and clears the adapter's filter with an empty
            // query.
            if (exitMode.equals("2")) {
                adapter.setSortingType(0);
                adapter.filterResult("");
            }
        }

        // Opened with a sort type, the toolbar shows a back icon and the drawer is not wired;
        // otherwise the navigation view gets its listeners.
        if (getIntent().hasExtra(SORT_TYPE)) {
            toolbar.setNavigationIcon(R.drawable.ic_back);
        } else {
            setUpNavigationView(navigationView);
        }


        // After a purchase, orderDetails is posted asynchronously, the event is logged and the
        // store page is opened.
        if (getIntent().hasExtra(PROGRAM_PURCHASED)) {
            new UtilBasic(activity).webPostRequestAsync("http://music.app.example/z_scripts/googleplay_purchase.php",
                    orderDetails);
            logEvent("BillingProgramPurchased");
            goToGoogleStore();
        }

        loadPreferences();
        mSharedPreferencesAppFirstTime = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Reads false until the first full scan has run; permissionsGranted and onResume then
        // store true, so that scan happens once.
        isAppFirstTime = mSharedPreferencesAppFirstTime.getBoolean("pref_isAppFirstTime", false);


        trackSelectedLinearLayout = findViewById(R.id.trackSelectedLinearLayout);
        bottom_tools_layout = findViewById(R.id.bottom_tools_layout);

        mTrackSelectedSheetBehavior = BottomSheetBehavior.from(trackSelectedLinearLayout);
        mToolsSheetBehavior = BottomSheetBehavior.from(bottom_tools_layout);

        // Both sheets start hidden; a long click on a track expands the selection sheet later.
        mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mToolsSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        isAppStarted = false;
        isMp3ActivityTagsChanged = false;



        menuButtons(0);


        if (!getIntent().hasExtra(SHOW_STATUSBAR)) {
            // Without the SHOW_STATUSBAR extra, the title comes from activityTitles[navItemIndex],
            // which is 0 unless set elsewhere.
            setToolbarTitle();
        }


        // If the permission is already granted, this loads the list at once through
        // permissionsGranted. Otherwise loading waits for onRequestPermissionsResult.
        checkPermission();
        // RATING DIALOG
        if (!getIntent().hasExtra(REPLACE_TAG_ACTIVITY)) {
            showRatingDialog(false);
        }

        if (getIntent().hasExtra(REPLACE_TAG_ACTIVITY)) {
            String selectedListItem = getIntent().getStringExtra(REPLACE_TAG_ACTIVITY);
            // Throws if the extra is null or not a number; the parsed value picks the tag
            // operation, and values matching no case do nothing.
            int replaceTagValue = Integer.parseInt(Objects.requireNonNull(selectedListItem));
            switch (replaceTagValue) {
                case TAGS_REPLACE: {
                    replaceOrDeleteTags(TAGS_REPLACE);
                }
                break;
                case TAGS_COVER_DELETE: {
                    replaceOrDeleteTags(TAGS_COVER_DELETE);
                }
                break;
                case TAGS_LYRICS_DELETE: {
                    replaceOrDeleteTags(TAGS_LYRICS_DELETE);
                }
                break;
                case TAGS_DELETE_ALL_TAGS: {
                    replaceOrDeleteTags(TAGS_DELETE_ALL_TAGS);
                }
                break;
            }

        }
    }

    /**
     * Every receiver registered through this activity goes through this override. On API 33 and up
     * it passes RECEIVER_EXPORTED, since the export flag exists only from that level.
     */
    @Override
    public Intent registerReceiver(
            BroadcastReceiver receiver,
            IntentFilter filter) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }

    /**
     * Acts only when listEmptyView is in the layout. It hides that view and collapses the
     * selection sheet; it is called when the drawer opens and when check mode ends on back.
     */
    public void hideSheetMenu() {
        View sheetEmptyView = findViewById(R.id.listEmptyView);
        if (sheetEmptyView != null) {
            sheetEmptyView.setVisibility(View.GONE);
            mTrackSelectedSheetBehavior = BottomSheetBehavior.from(trackSelectedLinearLayout);
            mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            Timber.d("ztagger9 - MainActivity - hideSheetMenu()");
        }
    }

    public boolean isSearchMode() {
        // True for any non-empty filter text, whatever the isSearchMode field holds.
        return !filterSong.isEmpty();
    }


    private void menuTools() {
        ToolsSheetDialogFragment bottomSheetDialogFragment = new ToolsSheetDialogFragment();
        bottomSheetDialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * The subtitle shows tracks minus the rows the adapter counts as captions; for example, 120
     * tracks with 8 captions show a count of 112.
     */
    public void showStatusBarTrackCount() {

        invalidateOptionsMenu();
        int count = provider.getTracks().size() - adapter.countCaptions();
        String songCountCaption = getString(R.string.count_song);
        String countStr = String.valueOf(count);
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(songCountCaption + " " + countStr);
    }

    /**
     * navItemIndex must be a valid index into the nav_item_activity_titles array; the subtitle
     * gets the caption without a count until showStatusBarTrackCount runs.
     */
    private void setToolbarTitle() {
        invalidateOptionsMenu();
        Objects.requireNonNull(getSupportActionBar()).setTitle(activityTitles[navItemIndex]);
        String songCountCaption = getString(R.string.count_song);
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(songCountCaption);
    }


    /**
     * Each drawer choice closes the drawer before acting, so the next screen or the refreshed list
     * is not covered.
     */
    public void setUpNavigationView(NavigationView navigationView) {
        // Menu item click
        // This method will trigger on item Click of navigation menu
        navigationView.bringToFront();
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                // check to see which item was being clicked and perform appropriate action
                switch (menuItem.getItemId()) {

                    case R.id.nav_songs:
                        logEvent("NavMenuSongsRefreshAll");
                        drawer.closeDrawers();
                        // Puts every provider track back into the adapter, which also drops any
                        // filtered view.
                        refreshAdapterView();
                        break;

                    case R.id.nav_artists:
                        logEvent("NavMenuArtist");
                        drawer.closeDrawers();
                        startSortByTagActivityArtist();
                        break;
                    case R.id.nav_albums:
                        logEvent("NavMenuAlbum");
                        drawer.closeDrawers();
                        startSortByTagActivityAlbum();

                        break;
                    case R.id.nav_folder:
                        logEvent("NavMenuFolder");
                        drawer.closeDrawers();
                        startSortByTagActivityFolder();
                        break;

                    case R.id.nav_purchase:
                        logEvent("NavMenuPURCHASE");
                        drawer.closeDrawers();
                        startPurchaseActivity();
                        break;
                    case R.id.nav_preference:
                        logEvent("NavMenuPrefrerence");
                        drawer.closeDrawers();
                        startPreferenceActivity();
                        break;
                    case R.id.nav_license:
                        logEvent("NavMenuPURCHASE");
                        drawer.closeDrawers();
                        startLicenseActivity();
                        break;
                    case R.id.nav_about_us:
                        logEvent("NavMenuAboutUs");
                        drawer.closeDrawers();
                        aboutUs();
                        break;

                    case R.id.nav_rate_us:
                        logEvent("NavMenuRateUs");
                        drawer.closeDrawers();
                        launchGooglePlay();
                        break;
                }

                // Flips the item's checked state on every selection; returning true marks the
                // event as handled.
                menuItem.setChecked(!menuItem.isChecked());

                return true;
            }
        });

        // Initialize the DrawerListener interface
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            // Hides the selection sheet so it does not stay over the list while the drawer is
            // open.
            public void onDrawerOpened(View drawerView) {
                hideSheetMenu();
                super.onDrawerOpened(drawerView);
            }
        };

        // Set DrawerToggle instance
        drawer.setDrawerListener(actionBarDrawerToggle);

        // Makes the toolbar icon match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();


    }


    @Override
    protected void onStop() {
        super.onStop();
        Timber.d("ztagger8: onStop");

    }

    @Override
    protected void onPause() {
        Timber.d("ztagger8: onPause");
        super.onPause();
    }


    /**
     * Runs once access is granted, from checkPermission or the result callback. On the first run
     * it starts a full rescan in mode 2 and shows the intro slides. It then checks registration,
     * loads the list, shows the banner and sets up the menus and the interstitial ad.
     */
    private void permissionsGranted() {

        isPermissionsGranted = true;
        if (!isAppFirstTime) {
            mSharedPreferencesAppFirstTime.edit().putBoolean("pref_isAppFirstTime", true).apply();
            isAppFirstTime = true;
            refreshCount = 0;
            refreshAdapter(2);
            logEvent("RescanAllTracksAppFirsTime");
            // The intro slides, shown once over the list; the user swipes through and closes them.
            ViewPager slides = new ViewPager(this);
            slides.setAdapter(new ViewPagerAdapter(this));
            // The OK button has a null listener, so it only dismisses the dialog.
            new AlertDialog.Builder(this).setView(slides).setPositiveButton(android.R.string.ok, null).show();
        }
        Timber.d("ztagger9 - onResume refreshList");
        registrationInfo();
        refreshList();
        showBannerAd();
        menuAutoTagger(0);

        menuButtons(0);

        initInterstitialAd();
    }

    /**
     * Exactly one of the two branches runs. API 30 and up ask for the audio read permission, and
     * older levels ask for write access to external storage. Both use request code 1, which
     * onRequestPermissionsResult handles.
     */
    private void checkPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // READ_MEDIA_AUDIO exists from Android 13; Android 11 and 12 read audio with READ_EXTERNAL_STORAGE
            String audio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(this, audio) != PackageManager.PERMISSION_GRANTED) {
                // Do something, when permission is not granted
                String[] permissions = { audio };
                ActivityCompat.requestPermissions(this, permissions, 1);
            } else {
                permissionsGranted();
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Do something, when permission is not granted
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, 1);
            } else {
                permissionsGranted();
            }

        }

    }

    /**
     * An empty grantResults, as when the request is interrupted, takes the denied branch. That
     * branch opens this app's details page in system settings and then runs permissionsGranted as
     * well.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted();
                } else {
                    // Setting intent to search setting permission
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    permissionsGranted();
                }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    ///////////////////////////////////////////////////
    // update list if MP3 Tag changed
    ///////////////////////////////////////////////////

    @Override
    protected void onResume() {
        super.onResume();
        sortByTagLayoutType = -1;

        if (adapter != null) {
            // Clears any checks left from a previous visit so the list reappears unselected.
            adapter.resetChecks();
        }
        try {

            if (isPermissionsGranted) {
                if (!isAppFirstTime) {
                    mSharedPreferencesAppFirstTime.edit().putBoolean("pref_isAppFirstTime", true).apply();
                    isAppFirstTime = true;
                    refreshCount = 0;
                    // The first-run rescan here uses mode 1, which runs the query inside
                    // executeWithMessage, unlike the mode 2 used by permissionsGranted.
                    refreshAdapter(1);
                    logEvent("RescanAllTracksAppFirsTime");
                }
                Timber.d("ztagger9 - onResume refreshList");
                registrationInfo();
                refreshList();
                showBannerAd();
                setPlayerButtonVisibility();
                startFabAnimation();
            }
        } catch (Exception e) {
            Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
        }

    }

    ///////////////////////////////////////////////////
    // close application only if back button was pressed twice
    ///////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // A back press first leaves check mode if it is on. Otherwise it needs a second press
        // within TIME_BACK_PRESSED_INTERVAL to close the task. Example: a press at time T stores
        // T, and a press before T plus the interval exits.
        isRunning = false;
        if (drawer.isDrawerOpen(navigationView)) {
            drawer.closeDrawers();
        }

        if (adapter.isCheckMode()) {
            adapter.setCheckMode(false);
            adapter.resetChecks();
            hideSheetMenu();
        } else {

            if (mBackPressed + TIME_BACK_PRESSED_INTERVAL > System.currentTimeMillis()) {
                super.onBackPressed();
                // Stops the playlist, the progress updates and playback before finishAffinity
                // closes every activity of the task.
                if (mediaService != null) {
                    mediaService.setPlaylist(null);
                    mediaService.stopProgressUpdater();

                    mediaService.stopPlayback();
                    isPlayerRunning = false;
                }
                finishAffinity();
            } else {
                Toast.makeText(getApplicationContext(), (R.string.main_menu_back_button), Toast.LENGTH_SHORT).show();
            }
            // Updated after each press outside check mode, so every press starts a new window for
            // the next one.
            mBackPressed = System.currentTimeMillis();

        }
    }

    ///////////////////////////////////////////////////
    // check app registration
    // individualize layout items depending on registration status
    ///////////////////////////////////////////////////
    private void registrationInfo() {

        SharedPreferences mShmodelPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean isRegistered = mShmodelPreferences.getBoolean("pref_Registered", false);

        if (isGiveaway()) {
            setGiveaway();
        }

        // Values of ANDROID_STORE above 1 hide the rate item; all other values hide the license
        // item.
        if (ANDROID_STORE > 1) {
            hideDrawerItemRate(true);
        } else {
            hideDrawerItemLicense(true);
        }

        // Is DEVICE_ID exists
        if (!mShmodelPreferences.getString("pref_device_id", "").isEmpty()) {
            IS_DEVICE_ID = true;
            hideDrawerItemLicense(true);
            hideDrawerItem(true);
            setAppRegistered(true);

            hideDrawerItem(true);
        } else {
            IS_DEVICE_ID = false;
        }

        // Registered means either the stored pref_Registered flag or isRegistered(); when both are
        // false, the purchase item is shown and the app is marked unregistered.
        if (isRegistered) {
            setAppRegistered(true);
            hideDrawerItem(true);

        } else if (isRegistered()) {
            setAppRegistered(true);
            hideDrawerItem(true);

        } else {
            setAppRegistered(false);
            hideDrawerItem(false);

        }
    }

    /**
     * A true argument hides the purchase item and false shows it; the two helpers below work the
     * same way for their items.
     */
    private void hideDrawerItem(boolean bl) {
        navigationView.getMenu().findItem(R.id.nav_purchase).setVisible(!bl);
    }

    private void hideDrawerItemLicense(boolean bl) {
        navigationView.getMenu().findItem(R.id.nav_license).setVisible(!bl);
    }

    private void hideDrawerItemRate(boolean bl) {
        navigationView.getMenu().findItem(R.id.nav_rate_us).setVisible(!bl);
    }

    ///////////////////////////////////////////////////
    // handle main menu items in action bar
    ///////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        switch (menuItem.getItemId()) {

            // Both actions clear the checks before opening their bottom sheet, so no earlier
            // selection carries into it.
            case R.id.main_sort:
                adapter.resetChecks();
                SortingSheetDialogFragment sortingSheetDialogFragment = new SortingSheetDialogFragment();
                sortingSheetDialogFragment.show(getSupportFragmentManager(), "BS_DIALOG");
                return (true);

            case R.id.main_tools:
                adapter.resetChecks();
                menuTools();
                return (true);

            default:
                return super.onOptionsItemSelected(menuItem);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem actionItem = menu.findItem(R.id.main_search);
        MenuItem sortMenuItem = menu.findItem(R.id.main_sort);
        MenuItem toolsMenuItem = menu.findItem(R.id.main_tools);

        // The search view is wired only when no filter came in through the intent.
        if (filterSong.isEmpty()) {


            MenuItem searchMenuItem = menu.findItem(R.id.main_search);
            searchMenuItem.setVisible(true);
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
            // The search view attaches to the window when the search item expands and detaches
            // when it collapses. Sort and tools are hidden for the duration, and the filter is
            // cleared at both ends.
            searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                @Override
                public void onViewAttachedToWindow(View v) {
                    isKeyboardVisible = false;
                    adapter.resetChecks();
                    sortMenuItem.setVisible(false);
                    toolsMenuItem.setVisible(false);
                    isSearchMode = true;
                    filterSong = "";
                    adapter.filterResult(filterSong);
                    logEvent("MA_SortSearchIconPressed");
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    adapter.resetChecks();
                    isKeyboardVisible = false;
                    sortMenuItem.setVisible(true);
                    toolsMenuItem.setVisible(true);
                    isSearchMode = false;
                    filterSong = "";
                    UtilBasic.hideKeyboard(context, viewActivity);
                    adapter.filterResult(filterSong);
                    logEvent("MA_SortSearchIconCanceled");
                }

            });
            // Every keystroke filters the list at once; submitting also hides the keyboard and
            // clears the checks before filtering.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    UtilBasic.hideKeyboard(context, viewActivity);
                    logEvent("LA_SortSearchIconTextSubmit");
                    isKeyboardVisible = false;
                    filterSong = query;

                    adapter.resetChecks();
                    adapter.filterResult(filterSong);
                    adapter.notifyDataSetChanged();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    isKeyboardVisible = true;

                    filterSong = query;
                    adapter.filterResult(filterSong);
                    adapter.notifyDataSetChanged();
                    adapter.resetChecks();
                    return true;
                }
            });
            // Clearing the text fires onQueryTextChange with an empty query, which shows the whole
            // list again while the search stays open.
            searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isKeyboardVisible = false;
                    searchView.setQuery("", false);
                    adapter.resetChecks();
                }
            });
        }

        return true;
    }

    /**
     * Leaves check mode when the panel closes with nothing selected.
     */
    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
        if (getAdapter().getSelectedPaths().isEmpty()) {
            adapter.setCheckMode(false);
        }
    }

    ///////////////////////////////////////////////////
    // reload the track list in the UI, querying the MediaStore if it is empty
    ///////////////////////////////////////////////////
    private void refreshList() {

        // The background step is locked on the MusicProvider class so concurrent first loads do
        // not query twice. Its isFirstLoad result is read afterwards by the UI step.
        execute(new JobRunner.Job() {
            boolean isFirstLoad;

            @Override
            public void doWork() {
                // The first load queries the MediaStore and sorts here, off the UI thread, one job at a time.
                synchronized (MusicProvider.class) {
                    isFirstLoad = MusicProvider.getInstance().getTracks().isEmpty();
                    if (isFirstLoad) {

                        provider.queryTracksFromDB(0, BaseActivity.sortingCriteria);

                        // Re-sorts the freshly queried tracks and stores them back in the provider
                        // before the UI step reads them.
                        addTracksBySortingCriteria(true);
                        Timber.d("ztagger9: queryTracksFromDB - GET ALL TRACKS FROM MediaStore DB. and sort them");
                    }
                }
            }

            @Override
            public void doUIAfter() {
                Timber.d("ztagger9: refreshList() REFRESHING ADAPTER");

                List<Mp3Info> tracks = new ArrayList<>();
                try {
                    // After a first load the adapter gets every track. Later loads reapply an
                    // active search so the list stays filtered; otherwise they reload all tracks.
                    if (isFirstLoad) {

                        adapter.setFilteredSongs(provider.getTracks());


                        adapter.notifyDataSetChanged();
                    } else {
                        if (!filterSong.isEmpty()) {
                            adapter.filterResult(filterSong);
                            adapter.notifyDataSetChanged();
                            adapter.notifyDataSetInvalidated();
                        } else {
                            adapter.setFilteredSongs(provider.getTracks());
                            adapter.notifyDataSetChanged();
                        }

                        Timber.d("ztagger9: refreshList() REFRESHING ADAPTER - noRescan just update list");
                    }
                    // The count is set here, after the adapter has its rows, because captions are
                    // subtracted from it.
                    showStatusBarTrackCount();
                } catch (Exception e) {
                    Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                }

            }

        });
    }

    /**
     * A long click starts check mode with that row checked, shows how many rows are checked and
     * expands the selection sheet. listEmptyView is shown there only when no banner ad is visible.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        TextView sheetCountSelected = findViewById(R.id.sheet_count_selected);
        View emptyView = findViewById(R.id.listEmptyView);

        adapter.setCheckMode(true);
        adapter.toggleCheck(i);
        isShowCheckboxes = true;
        isItemLongClicked = true;

        sheetCountSelected.setText(String.valueOf(Mp3ListAdapter.checked.size()));
        mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        if (!isBannerAdVisible()) {
            emptyView.setVisibility(View.VISIBLE);
        }
        return true;

    }


    /**
     * After a long click, taps toggle checks and update the count. Otherwise a row with an empty
     * sort title opens the tag editor with the RE_ACTIVITY extra. Rows with a sort title do
     * nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        TextView sheetCountSelected = findViewById(R.id.sheet_count_selected);
        try {
            if (!isItemLongClicked) {
                adapter.resetChecks();
                Mp3Info tmpMp3Info = (Mp3Info) adapter.getItem(i);
                if (tmpMp3Info.getSortTitle().isEmpty()) {
                    Intent myIntent = new Intent(this, Mp3Activity.class);
                    myIntent.putExtra("MP3INFO", tmpMp3Info);
                    myIntent.putExtra("REFRESH_ACTIVITY", "1");
                    startActivity(myIntent);
                    Timber.d("ztagger9: onItemClick");
                    // The interstitial ad is skipped while the autotag dialog is showing.
                    if (!isShowAutotagDialog) {
                        showInterstitialAd(0);
                    }
                }
            } else {
                adapter.toggleCheck(i);
                sheetCountSelected.setText(String.valueOf(Mp3ListAdapter.checked.size()));
            }
        } catch (Exception err) {
            // A failing click, such as a row that cannot be cast to Mp3Info, is printed and logged
            // and the list stays as it is.
            err.printStackTrace();
            Timber.d("ztagger9: EXCEPTION onItemClick %s", err.getLocalizedMessage());
        }
    }


    public void aboutUs() {
        startAboutUsActivity();
    }

    /**
     * Puts every track from the shared provider into the adapter and invalidates the view, which
     * also undoes any filtered display.
     */
    public void refreshAdapterView() {
        MusicProvider musicProvider = MusicProvider.getInstance();
        final List<Mp3Info> fileInfoList = musicProvider.getTracks();
        getAdapter().setFilteredSongs(fileInfoList);
        getAdapter().notifyDataSetInvalidated();
    }


    /**
     * Reads the saved sort choice, with SORT_BY_ARTIST as the default. The adapter returns the
     * tracks re-sorted, and that list replaces the provider's tracks, so later reads get the new
     * order.
     */
    public void addTracksBySortingCriteria(boolean isRescan) {
        List<Mp3Info> fileInfoList;
        MusicProvider musicProvider = MusicProvider.getInstance();
        sortingCriteria = mSharedPreferences.getInt("pref_sortingCriteria", SORT_BY_ARTIST);
        fileInfoList = musicProvider.getTracks();
        List<Mp3Info> fileInfoListUri;
        fileInfoListUri = adapter.setAdapterListBySortingCriteria(fileInfoList, sortingCriteria, isRescan);
        musicProvider.setTracks(fileInfoListUri);
        logEvent("ACTIVE_SORT_" + String.valueOf(sortingCriteria));
    }


    public void refreshAdapter(int listLoaderMode) {
        try {

            rescanMusic(listLoaderMode);
        } catch (Exception e) {
            Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Deletes the cached thumbnails in the albumthumbs folder under the app's files directory,
     * then reloads the songs with a fresh refresh count.
     */
    public void rescanMusic(Integer mode) {
        FileUtil fileUtil = new FileUtil(this);
        String thumbsFolderPath = getFilesDir().getPath() + "/albumthumbs";
        fileUtil.deleteFolderFiles(thumbsFolderPath);

        refreshCount = 0;
        refreshSongs(mode);

    }

    public void refreshSongs(int listLoaderMode) {

        // Mode 1 runs the provider's query job behind a progress message. Other modes run the
        // query on a separate thread, while a one-second sleep job shows the message, so the
        // message does not wait for the query to end.
        if (listLoaderMode == 1) {
            executeWithMessage(R.string.main_processing_tracks, false, provider.executeQueryAllTracksFromDB());
        } else {
            new Thread(() -> {
                MusicProvider musicProvider = MusicProvider.getInstance();
                musicProvider.gueryAllTracksFromDB(listLoaderMode, sortingCriteria);

            }).start();
            executeWithMessage(R.string.main_processing_tracks, true, new JobRunner.Job() {

                @Override
                public void doWork() {
                    SystemClock.sleep(1000);
                }

            });
        }

        // Counts the loads since the last reset; it reads 1 right after a rescan.
        refreshCount += 1;
    }

    /**
     * Starts a new MainActivity, clears the provider's tracks and scrolls this list back to the
     * top.
     */
    @Override
    public void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        provider.deleteAllTracks();
        listView.setSelection(0);
    }


    /**
     * LAYOUT_TYPE is passed as a string of SEARCH_MISSING_TAGS, with an empty filter.
     */
    public void searchMissingTags() {
        logEvent("searchMissingTags");

        Intent myIntent = new Intent(this, ListTrackActivity.class);
        myIntent.putExtra("FILTER", "");
        myIntent.putExtra("LAYOUT_TYPE", String.valueOf(SEARCH_MISSING_TAGS));
        this.startActivity(myIntent);

        logEvent("MainActivityMissingTags");
    }


    /**
     * The duplicate list opens from the handler's onCancel callback with filter "1" and the
     * SEARCH_FOR_DUPLICATES layout; onOK has no action.
     */
    public void searchForDups() {
        logEvent("searchForDups");

        SearchForDupsDialog.show(this, "How to search?", "Search for duplicate files", "Cancel", "Ok", new SearchForDupsDialog.Handler() {
            @Override
            public void onOK() {
            }

            @Override
            public void onCancel() {
                Intent myIntent = new Intent(context, ListTrackActivity.class);
                myIntent.putExtra("FILTER", "1");
                myIntent.putExtra("LAYOUT_TYPE", String.valueOf(SEARCH_FOR_DUPLICATES));
                startActivity(myIntent);

                logEvent("MainActivityMissingTags");
            }
        });

    }


}
