/*
 * Shared base screen for the tagger's list screens. It loads settings into static flags, runs tag
 * jobs through a JobRunner, and drives the bulk actions of the selection sheet: web autotagging,
 * lyrics lookup, field replacement, tag removal and file deletion. A bulk job's doWork reads each
 * selected file's tag and builds changed copies into the static autotagList, and its doUIAfter
 * writes them. On API 30 and later the writes wait for the user to approve a MediaStore write
 * request, whose result comes back through onActivityResult to updateFilesWithPermission. Matches
 * come from the iTunes Search API, then the autotag service, then a fingerprint lookup whose
 * result is searched again; parseAutotagXml reads all of them from one Autotag XML shape. Much
 * state is static and shared across screens (paths, autotagList, uriInfoPermissions and the mode
 * flags), so flows reset the flags they depend on before running.
 */
package com.mitarix.audiotagger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.suddenh4x.ratingdialog.AppRating;
import com.suddenh4x.ratingdialog.buttons.RateDialogClickListener;
import com.suddenh4x.ratingdialog.preferences.RatingThreshold;
import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.model.Mp3InfoAdvanced;
import com.mitarix.audiotagger.model.MusicProvider;
import com.mitarix.audiotagger.model.TrackInfoAdvanced;
import com.mitarix.audiotagger.model.UriInfoPermission;
import com.mitarix.audiotagger.player.MediaService;
import com.mitarix.audiotagger.player.PlayerActivity;
import com.mitarix.audiotagger.tagger.ExportSyncedLyrics;
import com.mitarix.audiotagger.tagger.TagUtil;
import com.mitarix.audiotagger.util.Engine;
import com.mitarix.audiotagger.util.FileUtil;
import com.mitarix.audiotagger.util.JobRunner;
import com.mitarix.audiotagger.util.UtilBasic;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import timber.log.Timber;

/**
 * Most collaborators are reached through static getInstance() calls and static fields. A
 * currentActivity of 0 selects MainActivity and any other value selects ListTrackActivity, and
 * that screen's instance must already exist when a method here uses it.
 */
@SuppressLint("Registered")
public class BaseActivity extends BaseMusicActivity {
    private static final String TAG = "TAG";

    /**
     * Name of the separate preferences file that holds only the lyrics export folder. The other
     * settings and the trial count live in the default shared preferences, so a key must be read
     * from the store it was written to.
     */
    public static final String PREFS_NAME = "lyrics_exporter_prefs";
    public static final String KEY_LYRICS_EXPORT_DIR_URI = "lyrics_export_dir_uri";
    /**
     * Request code for the folder picker opened by requestLyricsExportDirectory. onActivityResult
     * matches it to persist the chosen folder and start the LRC export.
     */
    private static final int REQUEST_CODE_OPEN_LYRICS_DIRECTORY = 123;

    /**
     * Values stored under pref_sortingCriteria and read back in loadPreferences. SORT_BY_ARTIST is
     * the default when nothing is stored.
     */
    public static final int SORT_BY_ARTIST = 1;
    public static final int SORT_BY_TITLE = 2;
    public static final int SORT_BY_ALBUM = 3;
    public static final int SORT_BY_YEAR = 4;
    public static final int SORT_BY_DATE_ADDED = 5;
    /**
     * These values 4 and 5 coincide with SORT_BY_YEAR and SORT_BY_DATE_ADDED, so a stored int
     * alone cannot tell the two sets apart.
     */
    public static final int SEARCH_MISSING_TAGS = 4;
    public static final int SEARCH_FOR_DUPLICATES = 5;

    /**
     * Layout types for SortByTagActivity. They are passed as the LAYOUT extra in string form, and
     * menuButtons compares them with sortByTagLayoutType to highlight the active tab.
     */
    public static final int LAYOUT_ARTIST = 1;
    public static final int LAYOUT_ALBUM = 2;
    public static final int LAYOUT_FOLDER = 3;

    /**
     * Task codes for replaceOrDeleteTags. Its doWork switch picks the field edits per code, and
     * its pre-API-30 branch picks the TagUtil.saveTag mode per code.
     */
    public static final int TAGS_REPLACE = 1;
    public static final int TAGS_COVER_DELETE = 2;
    public static final int TAGS_LYRICS_DELETE = 3;
    public static final int TAGS_DELETE_ALL_TAGS = 4;

    public static final String ITEM_SKU_PURCHASE_BUY = "audiotagger_buypro";

    /**
     * Set in onCreate to the most recently created BaseActivity and returned by getInstance. A
     * screen created later replaces it.
     */
    private static BaseActivity instance;
    /**
     * Current sort order; loadPreferences overwrites it from pref_sortingCriteria.
     */
    public static int sortingCriteria = SORT_BY_ARTIST;
    /**
     * The working selection shared by most flows. The menu handlers, mitarixAutotag, manuallyTag
     * and the lyrics export refill it from the active adapter, and onActivityResult exports from
     * it after the folder pick. mitarixAutotag updates its entries in place with the new tag
     * values.
     */
    public static List<Mp3Info> paths;
    /**
     * Default shared preferences, assigned in onCreate. loadPreferences reads through it, so it
     * must be set before that call.
     */
    public static SharedPreferences mSharedPreferences;
    public static String appVersion;
    public static NotificationManager notificationManager;
    public static String[] orderDetails;
    public static String dlgSearchArtist, dlgSearchAlbum, dlgSearchTitle;
    public static long refreshCount;


    public static final boolean IS_GIVEAWAY = false;

    /**
     * When true, showBannerAd and showInterstitialAd skip the registered-user check, so ads can
     * show on a registered install.
     */
    public static boolean IS_SHOW_ADS_TESTING= false;


    public static final boolean IS_CONSUME_ALL_PURCHASES = false;
    public static final boolean IS_FIREBASE = false;

    public static boolean IS_DEVICE_ID = false;
    /**
     * Read through isRegistered and assigned only in setRegistered. True turns IS_SHOW_ADS off and
     * lifts the limits in isBatchTagLimit, isShowTrialMessage and isSelectedMoreThanAllowed.
     */
    public static boolean IS_REGISTERED;
    /**
     * Master ad switch, checked by isShowAds, onCreate and showInterstitialAd. setRegistered(true)
     * and setShowAds(false) clear it.
     */
    public static boolean IS_SHOW_ADS = false;
    public static boolean IS_SHOW_INTERSTITIAL_ADS = false;
    public static final boolean IS_DEBUG = false;

    /**
     * ANDROID_STORE picks the store this build targets by matching one of the other two values.
     * showRatingDialog builds its prompt only when it equals GOOGLE_STORE.
     */
    public static int GOOGLE_STORE = 1, PAYPRO_STORE = 2, ANDROID_STORE = 2;


    /**
     * Last interstitial handed over by a load callback. It stays null until a load succeeds and is
     * set back to null when a load fails.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Chance out of 100 that showInterstitialAd goes on. The first applies when a caller passes 0;
     * updateFilesWithPermission passes the second after a batch.
     */
    public static int AD_PERCENTAGE_FREQUENCY = 20, AD_PERCENTAGE_FREQUENCY_HIGHER = 35;

    public static boolean isAppFirstTime, isChangeCoverAlbumForAllTracks, isShowNotification;
    public static boolean isAskedForPermission, isShowLyrics, isOverwriteMode, isMp3ActivityTagsChanged;
    public static boolean isShowGradientBackground = true, isShowCheckboxes, isShowAutotagDialog;
    /**
     * These field defaults hold only until loadPreferences runs, and its defaults can differ. For
     * example, isPlayerIconActive starts true but reads false when pref_showPlayerIcon is unset.
     */
    public static boolean isPlayerIconActive = true, isPlayerShuffle, isPlayerRepeat = true;
    public static boolean isPlayerModeForeground = true, isAppStarted = false, isItemLongClicked = false,
                          isListTrackActivity = false, isPlayerRunning = false;
    /**
     * Static, so a new screen's startFabAnimation can cancel the animator started by an earlier
     * screen before starting its own.
     */
    static ValueAnimator valueAnimator = null;

    Context context;
    public Bundle bundle;
    public Toolbar toolbar;
    public static final int TIME_BACK_PRESSED_INTERVAL = 1500;
    /**
     * Number of counted operations (pref_count) an unregistered user gets. isBatchTagLimit refuses
     * once the stored count reaches 15, and isShowTrialMessage shows the purchase dialog at the
     * same point.
     */
    public static final int TRIAL_AUTOTAGGING_LIMIT = 15;
    public static final int TRIAL_SELECT = 5;
    /**
     * Request code of the MediaStore write request sent in requestAudioWritePermissions.
     * onActivityResult uses it to resume the pending writes.
     */
    public static final int WRITE_MEDIA_AUDIO_FILE = 55;

    /**
     * REQUEST is the storage picker's code used by checkForExternalSdCards. When it returns,
     * onActivityResult persists the granted folder and marks the permission question as asked.
     */
    static final int REQUEST = 0;
    static final int REQUEST_CLOSE_ACTIVITY = 1;


    private Activity activity;
    /**
     * Fallback lookup queried by mitarixAutotag with artist, album and tracktitle parameters.
     * parseAutotagXml reads its reply, so the reply must use the same Autotag/Tracks/Track XML
     * that getiTunesTracks builds.
     */
    public static final String AUTOTAG_URL = "https://music.autotag.example/z_scripts/z_autotag.php";
    Random generator = null;
    /**
     * Queue of changed tags. A job's doWork builds it, and its doUIAfter or
     * updateFilesWithPermission writes it. mitarixAutotag and replaceOrDeleteTags replace it with
     * a new list in doUIBefore.
     */
    public static List<Mp3InfoAdvanced> autotagList = new ArrayList<>();
    /**
     * On API 30 and later, one entry per queued file, holding the file's MediaStore URI and its
     * index into autotagList. requestAudioWritePermissions and updateFilesWithPermission walk it
     * in order.
     */
    public static List<UriInfoPermission> uriInfoPermissions = new ArrayList<>();
    /**
     * The two counters are reset when SortByTagActivity opens for artists or albums.
     * firstClickedListTrackActivity records which of those two layouts was opened.
     */
    public static int cntArtistActivity = 0, cntAlbumActivity=0, firstClickedListTrackActivity = -1;
    /**
     * Loop guard for the batch jobs. Their doWork loops stop when it turns false, and their
     * doUIAfter writes results only while it is true.
     */
    static boolean isRunning=false;

    /**
     * Mode flags that doWork, doUIAfter and updateFilesWithPermission read to choose between
     * tagging, lyrics and deletion. The menu handlers and showDeleteDialog set them before a run.
     */
    public static boolean isAutoTag=false, isDeleteFiles=false, isAddLyrics= false;
    TextView txtCount;
    public static boolean isTrackSaved=false, isListTrackChanged=false;
    /**
     * Every Track parsed by the latest parseAutotagXml call; each call replaces it.
     */
    public static List<TrackInfoAdvanced> mTrackList = new ArrayList<>();
    Mp3ListAdapter mp3ListAdapter = null;
    ListTrackAdapter listTrackAdapter = null;
    /**
     * Layout of the sort-by-tag screen in view, compared with the LAYOUT_ constants by
     * menuButtons. -1 means none.
     */
    public static int sortByTagLayoutType = -1;
    MusicProvider provider;
    boolean isFileDeleted = false;
    /**
     * Set by replaceOrDeleteTags from the top screen's class name: 0 for MainActivity, 1 for
     * ListTrackActivity. It is -1 before the first run.
     */
    int replaceTagsCurrentActivity = -1;

   Mp3InfoAdvanced infoAdvanced;
   TrackInfoAdvanced trackInfoAdvanced;
    public static List<String> playerFiles = new ArrayList<>();
  public static boolean  isKeyboardVisible = false;
  /**
   * Files a replaceOrDeleteTags run works on. Its doUIAfter pairs index i of autotagList with
   * index i of this list.
   */
  public  static  List<Mp3Info> replaceTrackList = new ArrayList<>();
  /**
   * Which fields the replace screen changed; for TAGS_REPLACE only the flagged fields are copied
   * from replaceTagsAdvanced onto each file's tag. isCoverDelete and isRemoveAllTags also pick the
   * TagUtil.saveTag mode. updateFilesWithPermission clears both after a run, and mitarixAutotag
   * clears both before one.
   */
  public static boolean isArtistChanged=false, isAlbumChanged=false, isTrackChanged=false, isYearChanged=false,
                          isGenreChanged=false, isAlbumArtistChanged=false, isComposerChanged=false,
                          isCommentChanged=false,isDiscNumberChanged=false, isCoverDelete=false, isRemoveAllTags=false;
    /**
     * Holds the new field values for TAGS_REPLACE. Its cover is applied when it is not null and
     * isCoverDelete is false.
     */
    public static Mp3InfoAdvanced replaceTagsAdvanced;

    /**
     * Screen that sent the pending MediaStore write request: 0 MainActivity, 1 ListTrackActivity.
     * With the value 3, onActivityResult skips its permission handling.
     */
    static int activeActivity = -1;
    /**
     * Set once any banner has loaded; showBannerAd only logs from it.
     */
    static boolean isAddLoaded = false;

    /**
     * Empty on purpose in this class: the base screen does no work when the media service connects
     * or disconnects. The inherited mediaService field is read directly in startFabAnimation and
     * startRunningPlayer.
     */
    @Override
    protected void onMediaServiceConnected() {

    }

    @Override
    protected void onMediaServiceDisconnected() {

    }

    /**
     * Runs the Job objects given to execute and executeWithMessage. It is created in onCreate, so
     * neither method may be called before that.
     */
    protected JobRunner runner;
    /**
     * Fingerprint of the file being autotagged. mitarixAutotag refreshes it per file when the
     * fingerprint step runs.
     */
    public AudioFingerPrint.Fingerprint fingerprint;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The static instance and mSharedPreferences must be set before
        // loadPreferences. requestWindowFeature must run before a subclass sets its content view,
        // because the platform rejects feature requests after content is added.
        super.onCreate(savedInstanceState);
        activity = this;
        instance = this;
        context = this;
        provider = MusicProvider.getInstance();
        // The default preferences hold the settings, the permission flag, the rating flag and the
        // trial count.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        generator = new Random(System.currentTimeMillis());

        // Enables the title-bar spinner that showProgress and hideProgress toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        runner = new JobRunner(this);

        // Sets the recent-apps entry's label, icon and color for this screen.
        setUpTask(R.string.app_name, R.mipmap.icon_search, R.color.AppTitleBackgroundEnd);
        trackInfoAdvanced = new TrackInfoAdvanced();
        loadPreferences();



        // Firebase Analytics
        MitarixApp.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Collection is switched on here and off again a few lines down. The later calls win, so
        // analytics and crash reporting are both disabled once onCreate has run.
        MitarixApp.mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        MitarixApp.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Crashlytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        MitarixApp.mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);


        // With ads on, an interstitial is preloaded, so a later showInterstitialAd may find it
        // ready in mInterstitialAd.
        if(IS_SHOW_ADS){
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context,getString(R.string.ad_interstitial), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    // The mInterstitialAd reference will be null until
                    // an ad is loaded.
                    mInterstitialAd = interstitialAd;
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    mInterstitialAd = null;
                }
            });

        }

    }

    /**
     * Returns the last BaseActivity created, or null before any has run onCreate.
     */
    public static BaseActivity getInstance() {
        return instance;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds the recent-apps task description from a string, a drawable and a color resource. Any
     * failure, such as a drawable that cannot be decoded, is ignored and the default entry stays.
     */
    protected void setUpTask(int appName, int iconRessource , int color){
        try {
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getString(appName), BitmapFactory.decodeResource(getResources(), iconRessource), getResources().getColor(color));
            this.setTaskDescription(taskDescription);
        }catch (Exception e){}
    }


    /**
     * Copies stored settings into the static flags. pref_Player_RepeatMode and
     * pref_Gradient_Background default to true, and the other booleans to false. It is called from
     * onCreate and again whenever the permission question is answered, so isAskedForPermission
     * picks up the new value.
     */
    public void loadPreferences() {
        isPlayerIconActive = mSharedPreferences.getBoolean("pref_showPlayerIcon", false);
        isOverwriteMode = mSharedPreferences.getBoolean("pref_Autotag", false);
        isChangeCoverAlbumForAllTracks = mSharedPreferences.getBoolean("pref_ChangeCoverAlbum", false);
        isShowNotification = mSharedPreferences.getBoolean("pref_Notification", false);
        isAskedForPermission = mSharedPreferences.getBoolean("pref_IsAskedForPermission", false);
        isShowLyrics = mSharedPreferences.getBoolean("pref_Lyrics", false);
        isShowGradientBackground = mSharedPreferences.getBoolean("pref_Gradient_Background", true);
        isShowCheckboxes = mSharedPreferences.getBoolean("pref_Checkboxes", false);
        isShowAutotagDialog = mSharedPreferences.getBoolean("pref_autotagdialog", false);
        // Foreground mode decides whether the player button is shown by setPlayerButtonVisibility
        // and whether startRunningPlayer opens the player screen.
        isPlayerModeForeground = mSharedPreferences.getBoolean("pref_Player_Mode", false);
        isPlayerShuffle = mSharedPreferences.getBoolean("pref_Player_ShuffleMode", false);
        isPlayerRepeat = mSharedPreferences.getBoolean("pref_Player_RepeatMode", true);
        // An unset value gives SORT_BY_ARTIST.
        sortingCriteria = mSharedPreferences.getInt("pref_sortingCriteria", SORT_BY_ARTIST);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            // The toolbar's home arrow acts like back. The item is still handed to super
            // afterwards, also when the back handling throws.
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
            return super.onOptionsItemSelected(item);
        }catch (Exception e){
            Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Runs the job without a progress message. executeWithMessage shows the given string while the
     * job runs, as an indeterminate or determinate progress depending on the flag.
     */
    protected void execute(JobRunner.Job job) {
        runner.runBackground(job);
    }

    protected void executeWithMessage(int resId, boolean indeterminate, JobRunner.Job job) {
        runner.run(resId, indeterminate, job);
    }


    /**
     * Opens this package's store page through the market: scheme. With no app to handle that
     * scheme, a short toast is shown instead.
     */
    protected void launchGooglePlay() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.rate_error, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Works only because onCreate requested FEATURE_INDETERMINATE_PROGRESS. Failures, for instance
     * on a window without that feature, are swallowed.
     */
    public void showProgress() {
        try {
            setProgressBarIndeterminateVisibility(true);
        } catch (Exception ignored) {
        }
    }


    public void hideProgress() {
        try {
            setProgressBarIndeterminateVisibility(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * The layout must contain R.id.adView, since the view is used without a null check.
     */
    public boolean isBannerAdVisible() {
        AdView adView = (AdView) findViewById(R.id.adView);
        return adView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the rating prompt until the user has pressed Rate now once, which stores
     * pref_isRatingDialogConfirmed. isDebug bypasses that flag and puts the dialog library in
     * debug mode.
     */
    public void showRatingDialog(boolean isDebug) {
        // rate goggle play dialog
        Boolean isConfirmed = mSharedPreferences.getBoolean("pref_isRatingDialogConfirmed", false);
        if (!isConfirmed || isDebug) {
            if (ANDROID_STORE == GOOGLE_STORE) {
                AppRating.Builder builder = new AppRating.Builder(this);
                builder.setDebug(isDebug);
                builder.setCustomTheme(R.style.AppRateDialog);
                // The library shows the prompt after at least 5 launches spread over at least 1
                // day. After that it waits at least 3 more launches and 3 more days before showing
                // it again.
                builder.setMinimumLaunchTimes(5)
                        .setMinimumDays(1)
                        .setMinimumLaunchTimesToShowAgain(3)
                        .setMinimumDaysToShowAgain(3)
                        .setRatingThreshold(RatingThreshold.NONE)
                        .showIfMeetsConditions();


                // Replaces the library's Rate now action. In debug only a toast appears. Otherwise
                // the confirmation is stored before the store opens, so later calls without
                // isDebug skip the prompt.
                builder.overwriteRateNowButtonClickListener(new RateDialogClickListener() {
                    @Override
                    public void onClick() {
                        if (isDebug) {
                            Toast.makeText(getApplicationContext(),  "DEBUG MODE - Go Goggle Play", Toast.LENGTH_SHORT).show();
                        }else {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this.getBaseContext());
                            // A separate preferences handle is fetched here because the listener
                            // may run well after this method returned.
                            pref.edit().putBoolean("pref_isRatingDialogConfirmed", true).apply();
                            launchGooglePlay();
                        }
                    }
                });
            }
        }
    }

    /**
     * The banner starts hidden and becomes visible only in onAdLoaded, so a failed or skipped load
     * leaves it gone. Ads are skipped when turned off, or outside testing mode when the app is
     * registered.
     */
    public void showBannerAd() {
        final AdView mAdView = findViewById(R.id.adView);
        mAdView.setVisibility(View.GONE);

        if(!isShowAds()){
            mAdView.setVisibility(View.GONE);
            return;
        }

        // Outside testing mode a registered user gets no banner. With testing on, the registration
        // check is bypassed.
        if(!IS_SHOW_ADS_TESTING){           // Allow display ads for testing
            if(isRegistered()){
                mAdView.setVisibility(View.GONE);
                return; // Purchases not to show ads
            }
        }

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        // Init Ad
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
            }

            private void showToast(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdClosed() {
            }

            // The only place the banner is made visible: it appears only once an ad has actually
            // arrived.
            @Override
            public void onAdLoaded() {
                isAddLoaded = true;
                Timber.d("ztagger9: showing banner ad onAdLoaded OK.");
                if (mAdView.getVisibility() == View.GONE) {
                    mAdView.setVisibility(View.VISIBLE);
                }
            }
        });


        // loadAd returns before the ad arrives, so the isAddLoaded check below reflects earlier
        // loads rather than this one.
        mAdView.loadAd(adRequest);

        if(!isAddLoaded){
            Timber.d("ztagger9: showing banner ad FAILED.");
        }
    }


    /**
     * Shows an interstitial with a chance of adPercentageFrequency out of 100, or
     * AD_PERCENTAGE_FREQUENCY when 0 is passed. Ads must be enabled both by
     * IS_SHOW_INTERSTITIAL_ADS and by IS_SHOW_ADS, and outside testing mode the app must be
     * unregistered.
     */
    public void showInterstitialAd(int adPercentageFrequency) {
        if(!IS_SHOW_INTERSTITIAL_ADS){
            return;
        }

        if(!IS_SHOW_ADS){
                return;
        }

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        if(!isShowAds()){
            return; // Show ads only if not Purchased
        }

        if(!IS_SHOW_ADS_TESTING){
            if(isRegistered()){
                return; // Purchases not to show ads
            }
        }

        // randNum is uniform over 1..100. With 0 passed, the default cap of 20 declines randNum
        // 1..80 and leaves 81..100, a 20 in 100 chance. Passing 35 declines 1..65 and leaves 35 in
        // 100. A negative value matches neither branch, so the ad goes ahead.
        int randNum = new Random().nextInt(100) + 1;
        Timber.d("ztagger9: showing InterstitialAd freq.. %d", randNum );
        if ((randNum <= (100 - AD_PERCENTAGE_FREQUENCY)) && adPercentageFrequency == 0) {
            Timber.d("ztagger9: 1 showInterstitialAd declined by app freq. cap"); // Show ads rarely
            return;
        } else if ((randNum <= (100 - adPercentageFrequency)) && adPercentageFrequency > 0) {
            Timber.d("ztagger9: 2 showInterstitialAd declined by app freq. cap"); // To avoid too many ads
            return;
        }

        // Starts a new load for a later call. The load completes asynchronously, so the check
        // below can show only an ad kept from an earlier load or from onCreate.
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context,getString(R.string.ad_interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
                Timber.d("ztagger9: showInterstitialAd onAdLoaded OK!");
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                mInterstitialAd = null;
                Timber.d("ztagger9: showInterstitialAd onAdFailedToLoad");
            }
        });


        if (mInterstitialAd != null) {
            mInterstitialAd.show(BaseActivity.this);
        } else {
            Timber.d("ztagger9: showInterstitialAd The interstitial ad wasn't ready yet. FAILED.");
        }

        Timber.d("ztagger9: showing Interstitial Ad...");
    }

    /**
     * Only initializes the Mobile Ads SDK; no ad is loaded here.
     */
    public void initInterstitialAd() {

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
    }

    /**
     * Returns true when a running service's class name equals serviceClass's name, ignoring case.
     * The loop over the top task that comes first only shows toasts and writes log lines and has
     * no effect on the result.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {

        final ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(1);
        for(ActivityManager.RunningTaskInfo aTask : list){

            if(aTask.topActivity.getClassName().equals("com.android.phone.InCallScreen") ||
                    aTask.topActivity.getClassName().equals("com.android.contacts.DialtactsActivity")) {
                Toast.makeText(this, "Phone Call Screen.", Toast.LENGTH_SHORT).show();
            }
            if(
                    aTask.topActivity.getClassName().equals("com.android.mms.ui.ConversationList") ||
                            aTask.topActivity.getClassName().equals("com.android.mms.ui.ComposeMessageActivity")) {
                Toast.makeText(this, "Send SMS Screen.", Toast.LENGTH_SHORT).show();
            }
            if(aTask.topActivity.getClassName().equals("com.example.checkcurrentrunningapplication.Main")) {
                Toast.makeText(this, "Check Current Running Application Example Screen.", Toast.LENGTH_SHORT).show();
            }

            Log.i(TAG, "===============================");
            Log.i(TAG, "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
            Log.i(TAG, "aTask.baseActivity: " + aTask.baseActivity.getClassName());

            Log.i(TAG, "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
            Log.i(TAG, "aTask.topActivity: " + aTask.topActivity.getClassName());
            Log.i(TAG, "===============================");
        }

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equalsIgnoreCase(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows message with a single button whose OK only closes the dialog.
     */
    public void showNotifyDialog(String title, String message, String actionMessage){
        CustomDialogOneButton.show(this, message, actionMessage,
                new CustomDialogOneButton.Handler() {
                    // On OK
                    public void onOK() {
                    }
                });
    }

    /**
     * Asks first, and opens the store page through launchGooglePlay only on OK. Cancel does
     * nothing.
     */
    public void goToGoogleStore(){
        CustomDialogTwoButtons.show(this,  getString(R.string.rate_dialog_message),  getString(R.string.rate_dialog_title), getString(R.string.rate_dialog_ok), getString(R.string.rate_dialog_cancel),
                new CustomDialogTwoButtons.Handler() {
                    // On OK
                    public void onOK() {
                        launchGooglePlay();
                    }
                    // On Cancel
                    public void onCancel() {
                    }
                });
    }


    /**
     * Registering also turns ads off. Unregistering leaves the ad switch as it is, so ads come
     * back on only through setShowAds(true).
     */
    public void setAppRegistered(boolean isRegistered){
       if(isRegistered){
           setShowAds(false);
           setRegistered(true);
       }else{
           setRegistered(false);
       }
    }

    public boolean isShowAds(){
        return IS_SHOW_ADS;
    }

    public void setShowAds(boolean isShowAds){
        IS_SHOW_ADS = isShowAds;
    }
    public static boolean isGiveaway(){
         return IS_GIVEAWAY;
    }
    /**
     * Marks the app registered for the giveaway build and puts the app version in the logged event
     * name.
     */
    public void setGiveaway(){
        setRegistered(true);


        appVersion = UtilBasic.getAppVersion(this);
        logEvent("GiveAwayVersion_" + appVersion);
    }

    public static boolean isRegistered(){
        return IS_REGISTERED;
    }
    /**
     * true forces IS_SHOW_ADS to false; false leaves it unchanged.
     */
    public static void setRegistered(boolean isRegistered){
        IS_REGISTERED = isRegistered;
        if(isRegistered){
            IS_SHOW_ADS = false;
        }
    }

    public static void logEvent(String event){
    }

    /**
     * Cancels the notification with id 1, and does nothing while notificationManager is null.
     */
    public void cancelNotification(){
        if(notificationManager!=null){
            notificationManager.cancel(1);
        }
    }

     /**
      * Returns true when the caller may go on. It returns false after showing the storage access
      * dialog or on any error. Only request codes 0, 1 (the settings' request, whose screen closes
      * after the picker) and 2 are checked; others pass straight through.
      */
     public  Boolean checkForExternalSdCards(int request, String filePath){
        // Request code 2 also shows the dialog, but its picker result comes back under REQUEST.
        // When no external storage is found, the method returns true without asking.
        if (request == REQUEST || request == REQUEST_CLOSE_ACTIVITY || request == 2) {
            try {
                // The dialog text gets the name of the file's parent folder in place of "%s"; a
                // path without one (the settings' request) leaves it empty.
                File folder = new File(filePath).getParentFile();
                // Example: for /storage/sdcard1/Music/song.mp3 the inserted folder name is Music.
                String dialogText =  getString(R.string.main_dialog_text).replace("%s", folder == null ? "" : folder.getName());
                if(FileUtil.isExternalStorageExist()){
                    logEvent("PermissionAskBeforePermissionDialog");
                    CustomDialogTwoButtons.show(this, dialogText,  getString(R.string.main_dialog_title), getString(R.string.main_dialog_ok), getString(R.string.main_dialog_cancel),
                            new CustomDialogTwoButtons.Handler() {
                                // On OK
                                public void onOK() {
                                    Log.d("ztagger", "startActivityForResult - REQUEST");
                                    Intent intent1 = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    // The picker result returns under REQUEST and marks the
                                    // question as asked in onActivityResult; the settings'
                                    // request gets it back under its own code.
                                    BaseActivity.this.startActivityForResult(intent1, request == REQUEST_CLOSE_ACTIVITY ? request : REQUEST);
                                    BaseActivity.logEvent("PermissionAskFromMainActivity");
                                }
                                // On Cancel
                                public void onCancel() {
                                    // Declining still records that the question was asked, and
                                    // reloads the static flags so isAskedForPermission turns true
                                    // at once.
                                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this.getBaseContext());
                                    pref.edit().putBoolean("pref_IsAskedForPermission", true).apply();
                                    BaseActivity.this.loadPreferences();
                                    BaseActivity.logEvent("PermissionAskCanceled");
                                }
                            });
                    // false tells the caller not to go on now; the user's answer arrives later
                    // through the dialog's handler.
                    return false;
                }
            }catch (Exception e){
                Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                return false;
            }
        }
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("ztagger9: BASEACTIVITY onActivityResult %d", activeActivity);
        // Lyrics folder pick: write access is made persistent and the URI saved before the export
        // starts. A cancelled pick, or a result without data, does nothing in this branch.
        if (requestCode == REQUEST_CODE_OPEN_LYRICS_DIRECTORY && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri treeUri = data.getData();

                // Only write access is persisted here, which is what the LRC export needs to
                // create files in the folder.
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                saveLyricsDirectoryUri(treeUri); // Save the selected folder URI
                android.widget.Toast.makeText(this, "Lyrics folder selected: " + treeUri.getPath(), android.widget.Toast.LENGTH_LONG).show();
                // The export reads the static paths, which the export button filled before opening
                // the picker.
                new ExportSyncedLyrics(context).onBatchExportLrcsClicked(paths, treeUri);
            }
        }

        // The folder chosen in the storage picker keeps its access, whichever screen asked.
        if (requestCode == REQUEST && resultCode == RESULT_OK && data != null) {
            getContentResolver().takePersistableUriPermission(data.getData(), data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }

        // activeActivity 3 skips both the asked-flag update and the write-request handling. The
        // values 0 and 1 come from requestAudioWritePermissions.
        if(activeActivity!=3){
            if (requestCode == REQUEST) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
                pref.edit().putBoolean("pref_IsAskedForPermission", true).apply();
                loadPreferences();
            }

            // On API 30 and later, an approved write request resumes the queued writes for the
            // screen in activeActivity, with a progress message when more than one file waits. Any
            // other result on these versions, including other request codes, is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (requestCode == WRITE_MEDIA_AUDIO_FILE && resultCode == RESULT_OK) {
                    if (uriInfoPermissions.size() > 1) {
                        executeWithMessage(R.string.updating_tags, true, updateFilesWithPermission(activeActivity, true));
                    } else {
                        execute(updateFilesWithPermission(activeActivity, false));
                    }
                } else {
                    logEvent("MA_PermisionDilaogCanceled");
                    Timber.d("ztagger4: Permission dialog closed with CANCEL");
                }
            }
        }

        // super is called last, so it still receives every result after the shared handling here.
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Resets the artist and album screen counters and records LAYOUT_ARTIST as the first layout
     * opened. It then starts SortByTagActivity with the TAGTYPE and LAYOUT extras.
     */
    public void startSortByTagActivityArtist(){
        cntAlbumActivity=0;
        cntArtistActivity =0;
        firstClickedListTrackActivity = LAYOUT_ARTIST;
        final Intent intent = new Intent(this, SortByTagActivity.class);
          intent.putExtra("TAGTYPE", "TAG_ARTIST");
          intent.putExtra("LAYOUT", String.valueOf(LAYOUT_ARTIST));
          startActivity(intent);
    }

    public void startSortByTagActivityAlbum(){
        cntAlbumActivity=0;
        cntArtistActivity =0;
        firstClickedListTrackActivity = LAYOUT_ALBUM;
        final Intent intent = new Intent(this, SortByTagActivity.class);
          intent.putExtra("TAGTYPE", "TAG_ALBUM");
          intent.putExtra("LAYOUT", String.valueOf(LAYOUT_ALBUM));
          startActivity(intent);
    }


    /**
     * Delegates to the MainActivity instance, which must exist.
     */
    public void startMainActivity(){
        MainActivity.getInstance().startMainActivity();
    }
    /**
     * Unlike the artist and album starters, this leaves the counters and
     * firstClickedListTrackActivity unchanged.
     */
    public void startSortByTagActivityFolder(){
        final Intent intent = new Intent(this, SortByTagActivity.class);
          intent.putExtra("TAGTYPE", "TAG_FOLDER");
          intent.putExtra("LAYOUT", String.valueOf(LAYOUT_FOLDER));
          startActivity(intent);

    }

    public void startPurchaseActivity() {
        final Intent intent = new Intent(this, BillingActivity.class);
        startActivity(intent);
    }
    public void startLicenseActivity() {
        final Intent intent = new Intent(this, LicenseActivity.class);
        startActivity(intent);
    }
    public void startPreferenceActivity() {
        final Intent intent = new Intent(this, PreferenceActivity.class);
        startActivity(intent);
    }
    public void startAboutUsActivity() {
        final Intent intent = new Intent(this, AboutUsActivity.class);
        startActivity(intent);
    }


    /**
     * Registered users get false at once. An unregistered user whose stored count has reached
     * TRIAL_AUTOTAGGING_LIMIT sees the purchase dialog with message and gets true. The count is
     * only read here, not changed.
     */
    public boolean isShowTrialMessage(String message) {
        if (isRegistered()) return false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        int counter = sharedPref.getInt("pref_count", 0);
        if (counter >= TRIAL_AUTOTAGGING_LIMIT) {
            showBatchLimitDialog(message);
            return true;
        }
        return false;
    }

    /**
     * OK opens BillingActivity through startPurchaseActivity; cancel only logs.
     */
    public void showBatchLimitDialog(String message) {
        appVersion = UtilBasic.getAppVersion(this);
        logEvent("TrialLimitReachedDialog_v" + appVersion);

        CustomDialogTwoButtons.show(this, message, getString(R.string.batch_limit_dialog_title), getString(R.string.batch_limit_dialog_ok), getString(R.string.batch_limit_dialog_cancel),
                new CustomDialogTwoButtons.Handler() {
                    // On OK
                    public void onOK() {
                        startPurchaseActivity();
                        logEvent("BillingBatchLimitDialog_OK");
                    }
                    // On Cancel
                    public void onCancel() {
                        logEvent("BillingBatchLimitDialog_CANCELED");
                    }
                });
    }


    /**
     * Returns true when the caller may go on; registered users get true without the count being
     * touched. With isCounter true it also adds one to pref_count, but the decision uses the count
     * read before that. Example: a stored 14 returns true and stores 15; the next call reads 15,
     * passes 15 > 14 and returns false.
     */
    public boolean isBatchTagLimit(boolean isCounter){
        if(isRegistered()) return true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        int counter = sharedPref.getInt("pref_count", 0);
        if(isCounter)sharedPref.edit().putInt("pref_count", counter + 1).apply();

        if(counter> TRIAL_AUTOTAGGING_LIMIT -1){
            PackageManager pm = activity.getPackageManager();
            try {
                ActivityInfo activityInfo = pm.getActivityInfo(activity.getComponentName(), 0);
                String packageName = getApplicationContext().getPackageName() + ".";
                // Gets the screen's short class name for the event name by splitting the full name
                // on the package prefix. For a class outside the package the index [1] throws,
                // which is only logged.
                String className = activityInfo.name.split(packageName)[1];

                appVersion = UtilBasic.getAppVersion(this);
                logEvent(className + "TrialLimitReached_v" + appVersion);
            }catch (PackageManager.NameNotFoundException e){
                Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
            }catch (Exception e){
                Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
            }
            return false;
        }
        if(counter>(TRIAL_AUTOTAGGING_LIMIT -1) && isCounter){
            return false;
        }
        return true;
    }


    /**
     * Compares the class name of the top activity of the first task returned with activityTitle,
     * so activityTitle must be a fully qualified class name.
     */
    public  Boolean isActivityOnTop(String activityTitle){
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> activityList = am.getRunningTasks(10);

        String activeActivity = activityList.get(0).topActivity.getClassName();
        return activeActivity.equals(activityTitle);
    }




    /**
     * Form-encodes a query parameter in UTF-8, so 'Rock & Roll' becomes 'Rock+%26+Roll'. If the
     * charset were refused, the raw value is returned.
     */
    static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
            return value;
        }
    }

    /**
     * Searches the iTunes Search API by the tag's title and returns Autotag XML for
     * parseAutotagXml. A result counts only when its artist starts with the tag's artist and it
     * carries an album. With isWebTagger the XML is cut down to the first result that fits one of
     * three cover cases; otherwise it holds every accepted result. An empty reply or a parse
     * failure gives an empty string.
     */
    public static String getiTunesTracks(Mp3InfoAdvanced tagger, boolean isWebTagger) {
        String url = tagger.getTitle();
        url = new UtilBasic(MitarixApp.appContext).cutParenthesis(url);
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
        }
        // The title alone is the search term (attribute=songTerm), capped at 25 results. The
        // artist is checked against each result afterwards.
        url = UtilBasic.getHttpContent("https://itunes.apple.com/search?term=" + url + "&media=music&attribute=songTerm&limit=25");
        // An empty HTTP reply ends the search with an empty string, the same as a parse failure
        // below.
        if ((url.isEmpty())) {
            return "";
        }
        JSONArray jsonArr;
        List<TrackInfoAdvanced> mTrackListTemp = new ArrayList<>();
        StringBuilder xml = new StringBuilder();
        try {
            // Each hit is read field by field with getString, which throws JSONException when a
            // field is missing.
            JSONObject json = new JSONObject(url);
            jsonArr = json.getJSONArray("results");
            String artistvalue=null, albumvalue=null;
            TrackInfoAdvanced  trackInfoAdvanced;
            xml.append("<?xml version='1.0' encoding='UTF-8'?>\n");
            xml.append("<Autotag>\n");
            xml.append("<Tracks>\n");

            for (int cntFiles = 0; cntFiles < jsonArr.length(); cntFiles++) {
                trackInfoAdvanced = new TrackInfoAdvanced();
                StringBuilder xmlBegin = new StringBuilder();

                artistvalue = jsonArr.getJSONObject(cntFiles).getString("artistName");
               if(!artistvalue.isEmpty()){
                    trackInfoAdvanced.setArtist(artistvalue);
                    // loose match, if tagger partially match start of string
                    if ((artistvalue.toLowerCase(Locale.ROOT).indexOf(tagger.getArtist().toLowerCase(Locale.ROOT))) == 0) {
                        // Reached when the result's artist starts with the tag's artist, ignoring
                        // case. A tag artist 'queen' accepts 'Queen & David Bowie' but not 'The
                        // Queen', and an empty tag artist accepts every result.
                        xmlBegin.append("\t<Track>\n");
                        xmlBegin.append("\t\t<Source>").append("iTunes").append("</Source>\n");
                        xmlBegin.append("\t\t<Artist>").append(artistvalue).append("</Artist>\n");

                        try{
                            // A result missing one of the fields read below throws into the inner
                            // catch. xmlBegin is appended to xml only after the last field, so
                            // such a result leaves no partial Track behind.
                            albumvalue = jsonArr.getJSONObject(cntFiles).getString("collectionCensoredName");
                            if(!albumvalue.isEmpty()){
                                trackInfoAdvanced.setAlbum(albumvalue);
                                Timber.d("ztagger9 - Album !!! %s ", albumvalue);
                                xmlBegin.append("\t\t<Album>").append(trackInfoAdvanced.getAlbum()).append("</Album>\n");

                                trackInfoAdvanced.setTitle(jsonArr.getJSONObject(cntFiles).getString("trackName"));
                                xmlBegin.append("\t\t<TrackName>").append(trackInfoAdvanced.getTitle()).append("</TrackName>\n");

                                String date = jsonArr.getJSONObject(cntFiles).getString("releaseDate");
                                // Keeps the first four characters of releaseDate as the year. A
                                // value shorter than four characters throws and drops the result.
                                String tmpDate = date.substring(0, 4);
                                trackInfoAdvanced.setYear(tmpDate);

                                xmlBegin.append("\t\t<Year>").append(tmpDate).append("</Year>\n");
                                String value = jsonArr.getJSONObject(cntFiles).getString("artworkUrl100");
                                // Asks for larger artwork by rewriting the size token in the
                                // artwork URL.
                                value = value.replace("100x100","1000x1000");
                                trackInfoAdvanced.setCoverURL(value);
                                xmlBegin.append("\t\t<PictureURL>").append(value).append("</PictureURL>\n");

                                value = jsonArr.getJSONObject(cntFiles).getString("trackNumber");
                                trackInfoAdvanced.setTrack(value);
                                xmlBegin.append("\t\t<TrackNumber>").append(trackInfoAdvanced.getTrack()).append("</TrackNumber>\n");

                                value = jsonArr.getJSONObject(cntFiles).getString("trackCount");
                                trackInfoAdvanced.setTrackCount(value);
                                xmlBegin.append("\t\t<TrackCount>").append(trackInfoAdvanced.getTrackCount()).append("</TrackCount>\n");

                                value = jsonArr.getJSONObject(cntFiles).getString("discCount");
                                trackInfoAdvanced.setDiscCount(value);
                                xmlBegin.append("\t\t<DiscCount>").append(trackInfoAdvanced.getDiscCount()).append("</DiscCount>\n");

                                value = jsonArr.getJSONObject(cntFiles).getString("primaryGenreName");
                                trackInfoAdvanced.setGenre(value);
                                xmlBegin.append("\t\t<Genre>").append(trackInfoAdvanced.getGenre()).append("</Genre>\n");

                                xmlBegin.append("\t</Track>\n");
                                xml.append(xmlBegin);
                                mTrackListTemp.add(trackInfoAdvanced);
                            }else{
                                Timber.d("ztagger9 - NO ALBUM !!! %s ", albumvalue);
                            }

                        }catch (Exception e){
                            Timber.d("ztagger9 - EXCEPTION json %s ", e.getLocalizedMessage());
                        }
                    }
                }
            }
            xml.append("</Tracks>\n");
            xml.append("</Autotag>\n");

// If there are results in JSON that are the same as the Tag, keep only the first match
            if(isWebTagger) {
                // The full list is replaced by at most one Track: the first result that fits a
                // case wins and the loop breaks. If no result fits, the builder stays empty.
                xml = new StringBuilder();
                for (int mp3Counter = 0; mp3Counter < mTrackListTemp.size(); mp3Counter++) {
                    trackInfoAdvanced = mTrackListTemp.get(mp3Counter);
                    // Case 1: the result's album contains the tag's album and the file already has
                    // a cover. PictureURL is left empty, so the existing cover is kept.
                    if (!trackInfoAdvanced.getAlbum().isEmpty() && !tagger.getAlbum().isEmpty() && trackInfoAdvanced.getAlbum().toLowerCase().contains(tagger.getAlbum().toLowerCase()) && tagger.getCover() != null) {
                        xml.append("<?xml version='1.0' encoding='UTF-8'?>\n");
                        xml.append("<Autotag>\n");
                        xml.append("<Tracks>\n");
                        xml.append("\t<Track>\n");
                        xml.append("\t\t<Album>").append(trackInfoAdvanced.getAlbum()).append("</Album>\n");
                        // The Artist written is the tag's own, not the result's, so a match taken
                        // from here keeps the file's artist spelling.
                        xml.append("\t\t<Artist>").append(tagger.getArtist()).append("</Artist>\n");
                        xml.append("\t\t<TrackName>").append(trackInfoAdvanced.getTitle()).append("</TrackName>\n");
                        xml.append("\t\t<Year>").append(trackInfoAdvanced.getYear()).append("</Year>\n");
                        xml.append("\t\t<Genre>").append(trackInfoAdvanced.getGenre()).append("</Genre>\n");
                        xml.append("\t\t<PictureURL>").append("").append("</PictureURL>\n");
                        xml.append("\t\t<TrackNumber>").append(trackInfoAdvanced.getTrack()).append("</TrackNumber>\n");
                        xml.append("\t\t<TrackCount>").append(trackInfoAdvanced.getTrackCount()).append("</TrackCount>\n");
                        xml.append("\t\t<DiscCount>").append(trackInfoAdvanced.getDiscCount()).append("</DiscCount>\n");
                        xml.append("\t</Track>\n");
                        xml.append("</Tracks>\n");
                        xml.append("</Autotag>\n");
                        Timber.d("ztagger9 - iTunes case 1   LEAVE ORIGINAL COVER FROM TAG");
                        break;
                    } else if (!trackInfoAdvanced.getAlbum().isEmpty() && !tagger.getAlbum().isEmpty() && tagger.getCover() == null) {
                        // Case 2: both albums are set and the file has no cover. The album text is
                        // not compared in this case, so the first result with an album supplies
                        // its artwork URL.
                        xml.append("<?xml version='1.0' encoding='UTF-8'?>\n");
                        xml.append("<Autotag>\n");
                        xml.append("<Tracks>\n");
                        xml.append("\t<Track>\n");
                        xml.append("\t\t<Album>").append(trackInfoAdvanced.getAlbum()).append("</Album>\n");
                        xml.append("\t\t<Artist>").append(tagger.getArtist()).append("</Artist>\n");
                        xml.append("\t\t<TrackName>").append(trackInfoAdvanced.getTitle()).append("</TrackName>\n");
                        xml.append("\t\t<Year>").append(trackInfoAdvanced.getYear()).append("</Year>\n");
                        xml.append("\t\t<Genre>").append(trackInfoAdvanced.getGenre()).append("</Genre>\n");
                        xml.append("\t\t<PictureURL>").append(trackInfoAdvanced.getCoverURL()).append("</PictureURL>\n");
                        xml.append("\t\t<TrackNumber>").append(trackInfoAdvanced.getTrack()).append("</TrackNumber>\n");
                        xml.append("\t\t<TrackCount>").append(trackInfoAdvanced.getTrackCount()).append("</TrackCount>\n");
                        xml.append("\t\t<DiscCount>").append(trackInfoAdvanced.getDiscCount()).append("</DiscCount>\n");
                        xml.append("\t</Track>\n");
                        xml.append("</Tracks>\n");
                        xml.append("</Autotag>\n");
                        Timber.d("ztagger9 - iTunes case 2  ADD ITUNES COVER, COVER DOESN'T EXIST IN TAG");
                        Timber.d("ztagger9 - iTunes case 2  %s", trackInfoAdvanced.getCoverURL());
                        break;
                    } else if (!trackInfoAdvanced.getAlbum().isEmpty() && !trackInfoAdvanced.getCoverURL().isEmpty() && tagger.getAlbum().isEmpty()) {
                        // Case 3: the tag has no album, so the first result with an album and an
                        // artwork URL is taken whole, cover included.
                        xml.append("<?xml version='1.0' encoding='UTF-8'?>\n");
                        xml.append("<Autotag>\n");
                        xml.append("<Tracks>\n");
                        xml.append("\t<Track>\n");
                        xml.append("\t\t<Album>").append(trackInfoAdvanced.getAlbum()).append("</Album>\n");
                        xml.append("\t\t<Artist>").append(tagger.getArtist()).append("</Artist>\n");
                        xml.append("\t\t<TrackName>").append(trackInfoAdvanced.getTitle()).append("</TrackName>\n");
                        xml.append("\t\t<Year>").append(trackInfoAdvanced.getYear()).append("</Year>\n");
                        xml.append("\t\t<Genre>").append(trackInfoAdvanced.getGenre()).append("</Genre>\n");
                        xml.append("\t\t<PictureURL>").append(trackInfoAdvanced.getCoverURL()).append("</PictureURL>\n");
                        xml.append("\t\t<TrackNumber>").append(trackInfoAdvanced.getTrack()).append("</TrackNumber>\n");
                        xml.append("\t\t<TrackCount>").append(trackInfoAdvanced.getTrackCount()).append("</TrackCount>\n");
                        xml.append("\t\t<DiscCount>").append(trackInfoAdvanced.getDiscCount()).append("</DiscCount>\n");
                        xml.append("\t</Track>\n");
                        xml.append("</Tracks>\n");
                        xml.append("</Autotag>\n");
                        Timber.d("ztagger9 - iTunes case 3  OVERWRITE EXISTING WITH ITUNES COVER, BECAUSE ALBUM DOESN'T EXIST");
                        break;
                    }
                }
            }
        }catch (Exception e){Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());return "";}

        String tempxml = xml.toString();
        tempxml = UtilBasic.xmlCleanString(tempxml);
        return tempxml;
    }

    /**
     * Works like getiTunesTracks but is aimed at artwork. The search term falls back from title to
     * artist to album, a result's album is optional, and the output keeps every result that fits
     * one of three cases rather than only the first.
     */
    public static String getiTunesCoverForTracks(Mp3InfoAdvanced tagger, boolean isWebTagger) {
        String url, result;
        // Example: with an empty title and artist 'Queen', the search term is the artist; with all
        // three empty, the term is empty.
        if (!tagger.getTitle().isEmpty())
            url = tagger.getTitle();
        else if(!tagger.getArtist().isEmpty())
            url = tagger.getArtist();
        else if(!tagger.getAlbum().isEmpty())
           url = tagger.getAlbum();
       else
            url = "";
        url = new UtilBasic(MitarixApp.appContext).cutParenthesis(url);
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
        }
        result = UtilBasic.getHttpContent("https://itunes.apple.com/search?term=" + url + "&media=music&attribute=songTerm&limit=25");
        if ((result.isEmpty())) {
            return "";
        }
        JSONArray jsonArr;
        List<TrackInfoAdvanced> mTrackListTemp = new ArrayList<>();
        StringBuilder xml = new StringBuilder();
        String artistvalue;
        TrackInfoAdvanced tracktemp;
        try {
            JSONObject json = new JSONObject(result);

            jsonArr = json.getJSONArray("results");
            String albumvalue;

            xml.append("<?xml version='1.0' encoding='UTF-8'?>\n");
            xml.append("<Autotag>\n");
            xml.append("<Tracks>\n");


            for (int cntFiles = 0; cntFiles < jsonArr.length(); cntFiles++) {
                tracktemp = new TrackInfoAdvanced();
                StringBuilder xmlBegin = new StringBuilder();
                artistvalue = jsonArr.getJSONObject(cntFiles).getString("artistName");
                if(!artistvalue.isEmpty()){
                    tracktemp.setArtist(artistvalue);
                    // loose match, if tagger partially match start of string
                    if ((artistvalue.toLowerCase(Locale.ROOT).indexOf(tagger.getArtist().toLowerCase(Locale.ROOT))) == 0) {
                        xmlBegin.append("\t<Track>\n");
                        xmlBegin.append("\t\t<Source>").append("iTunes").append("</Source>\n");
                        xmlBegin.append("\t\t<Artist>").append(artistvalue).append("</Artist>\n");

                        try{
                           albumvalue = jsonArr.getJSONObject(cntFiles).getString("collectionCensoredName");
                            // A missing album is allowed here; the Track simply gets no Album
                            // element.
                            if(!albumvalue.isEmpty()){
                                tracktemp.setAlbum(albumvalue);
                                Timber.d("ztagger9 - Album !!! %s ", albumvalue);
                                xmlBegin.append("\t\t<Album>").append(tracktemp.getAlbum()).append("</Album>\n");
                            }else{
                               Timber.d("ztagger9 - NO ALBUM !!! %s ", albumvalue);
                            }

                            tracktemp.setTitle(jsonArr.getJSONObject(cntFiles).getString("trackName"));
                            xmlBegin.append("\t\t<TrackName>").append(tracktemp.getTitle()).append("</TrackName>\n");

                            String date = jsonArr.getJSONObject(cntFiles).getString("releaseDate");
                            String tmpDate = date.substring(0, 4);
                            tracktemp.setYear(tmpDate);

                            xmlBegin.append("\t\t<Year>").append(tmpDate).append("</Year>\n");
                            String value = jsonArr.getJSONObject(cntFiles).getString("artworkUrl100");
                            value = value.replace("100x100","1000x1000");
                            tracktemp.setCoverURL(value);
                            xmlBegin.append("\t\t<PictureURL>").append(value).append("</PictureURL>\n");



                            value = jsonArr.getJSONObject(cntFiles).getString("trackNumber");
                            tracktemp.setTrack(value);
                            xmlBegin.append("\t\t<TrackNumber>").append(tracktemp.getTrack()).append("</TrackNumber>\n");

                            value = jsonArr.getJSONObject(cntFiles).getString("trackCount");
                            tracktemp.setTrackCount(value);
                            xmlBegin.append("\t\t<TrackCount>").append(tracktemp.getTrackCount()).append("</TrackCount>\n");

                            value = jsonArr.getJSONObject(cntFiles).getString("discCount");
                            tracktemp.setDiscCount(value);
                            xmlBegin.append("\t\t<DiscCount>").append(tracktemp.getDiscCount()).append("</DiscCount>\n");


                            value = jsonArr.getJSONObject(cntFiles).getString("primaryGenreName");
                            tracktemp.setGenre(value);
                            xmlBegin.append("\t\t<Genre>").append(tracktemp.getGenre()).append("</Genre>\n");

                            xmlBegin.append("\t</Track>\n");
                            xml.append(xmlBegin);
                            mTrackListTemp.add(tracktemp);
                        }catch (Exception e){
                            Timber.d("ztagger9 - EXCEPTION json %s ", e.getLocalizedMessage());
                        }
                    }
                }
            }
            xml.append("</Tracks>\n");
            xml.append("</Autotag>\n");
            // The list built above is discarded. Only the filtered Tracks below go into the
            // result, and the loop keeps each result that fits instead of stopping at the first.
            xml = new StringBuilder();

// If there are results in JSON that are the same as the Tag
            xml.append("<?xml version='1.0' encoding='UTF-8'?>\n");
            xml.append("<Autotag>\n");
            xml.append("<Tracks>\n");
            for (int mp3Counter = 0; mp3Counter < mTrackListTemp.size(); mp3Counter++) {
                tracktemp = mTrackListTemp.get(mp3Counter);
                // Case 1: the result has artwork and its title contains the tag's title, ignoring
                // case.
                if (!tracktemp.getCoverURL().isEmpty() && !tagger.getTitle().isEmpty() && tracktemp.getTitle().toLowerCase().contains(tagger.getTitle().toLowerCase())) {

                    xml.append("\t<Track>\n");
                    xml.append("\t\t<Album>").append(tracktemp.getAlbum()).append("</Album>\n");
                    xml.append("\t\t<Artist>").append(tagger.getArtist()).append("</Artist>\n");
                    xml.append("\t\t<TrackName>").append(tracktemp.getTitle()).append("</TrackName>\n");
                    xml.append("\t\t<Year>").append(tracktemp.getYear()).append("</Year>\n");
                    xml.append("\t\t<Genre>").append(tracktemp.getGenre()).append("</Genre>\n");
                    xml.append("\t\t<PictureURL>").append(tracktemp.getCoverURL()).append("</PictureURL>\n");
                    xml.append("\t\t<TrackNumber>").append(tracktemp.getTrack()).append("</TrackNumber>\n");
                    xml.append("\t\t<TrackCount>").append(tracktemp.getTrackCount()).append("</TrackCount>\n");
                    xml.append("\t\t<DiscCount>").append(tracktemp.getDiscCount()).append("</DiscCount>\n");
                    xml.append("\t</Track>\n");
                    Timber.d("ztagger9 - iTunes case 1  album not empty track the same");
                }
                else if(!tracktemp.getCoverURL().isEmpty() && tagger.getTitle().isEmpty() && tagger.getAlbum().isEmpty()){

                    // Case 2: the tag has neither title nor album, so any result with artwork is
                    // taken.
                    xml.append("\t<Track>\n");
                    xml.append("\t\t<Album>").append(tracktemp.getAlbum()).append("</Album>\n");
                    xml.append("\t\t<Artist>").append(tagger.getArtist()).append("</Artist>\n");
                    xml.append("\t\t<TrackName>").append(tracktemp.getTitle()).append("</TrackName>\n");
                    xml.append("\t\t<Year>").append(tracktemp.getYear()).append("</Year>\n");
                    xml.append("\t\t<Genre>").append(tracktemp.getGenre()).append("</Genre>\n");
                    xml.append("\t\t<PictureURL>").append(tracktemp.getCoverURL()).append("</PictureURL>\n");
                    xml.append("\t\t<TrackNumber>").append(tracktemp.getTrack()).append("</TrackNumber>\n");
                    xml.append("\t\t<TrackCount>").append(tracktemp.getTrackCount()).append("</TrackCount>\n");
                    xml.append("\t\t<DiscCount>").append(tracktemp.getDiscCount()).append("</DiscCount>\n");
                    xml.append("\t</Track>\n");
                    Timber.d("ztagger9 - iTunes case 2  album not empty tracks the same");
                    Timber.d("ztagger9 - iTunes case 2  %s", tracktemp.getCoverURL());
                }
                else if(!tracktemp.getCoverURL().isEmpty() && tagger.getTitle().isEmpty() && !tagger.getAlbum().isEmpty() && tracktemp.getAlbum().toLowerCase().contains(tagger.getAlbum().toLowerCase())){

                    // Case 3: no title but an album, and the result's album contains it, ignoring
                    // case.
                    xml.append("\t<Track>\n");
                    xml.append("\t\t<Album>").append(tracktemp.getAlbum()).append("</Album>\n");
                    xml.append("\t\t<Artist>").append(tagger.getArtist()).append("</Artist>\n");
                    xml.append("\t\t<TrackName>").append(tracktemp.getTitle()).append("</TrackName>\n");
                    xml.append("\t\t<Year>").append(tracktemp.getYear()).append("</Year>\n");
                    xml.append("\t\t<Genre>").append(tracktemp.getGenre()).append("</Genre>\n");
                    xml.append("\t\t<PictureURL>").append(tracktemp.getCoverURL()).append("</PictureURL>\n");
                    xml.append("\t\t<TrackNumber>").append(tracktemp.getTrack()).append("</TrackNumber>\n");
                    xml.append("\t\t<TrackCount>").append(tracktemp.getTrackCount()).append("</TrackCount>\n");
                    xml.append("\t\t<DiscCount>").append(tracktemp.getDiscCount()).append("</DiscCount>\n");
                    xml.append("\t</Track>\n");
                    Timber.d("ztagger9 - iTunes case 3  album empty tracks are not the same");
                    Timber.d("ztagger9 - iTunes case 3  %s", tracktemp.getCoverURL());

                }

            }


            xml.append("</Tracks>\n");
            xml.append("</Autotag>\n");
        }catch (Exception e){Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());return "";}


        String tempxml = xml.toString();
        tempxml = UtilBasic.xmlCleanString(tempxml);
        return tempxml;
    }



    /**
     * Turns Autotag XML into TrackInfoAdvanced objects, fills mTrackList, and returns the last
     * Track parsed. It returns null when there are no Track elements or the XML cannot be parsed.
     * Path, disc number, composer, lyrics, album artist and comment are copied from the tag, since
     * the XML carries none of them. Other missing elements leave the new object's own defaults.
     */
    public static TrackInfoAdvanced parseAutotagXml(Mp3InfoAdvanced tagger, String xmlzort) {
        TrackInfoAdvanced trackInfoAdvanced = null;
        try {
            // The static list is replaced, not cleared, so a caller still holding the earlier list
            // keeps its contents.
            mTrackList = new ArrayList<>();
            Engine xmlParser = new Engine();
            Document doc = xmlParser.getDocument(xmlzort);
            // Track elements are read from anywhere in the document, in document order.
            NodeList nl = doc.getElementsByTagName("Track");
            for (int i = 0; i < nl.getLength(); i++) {
                trackInfoAdvanced = new TrackInfoAdvanced();
                Element e = (Element) nl.item(i);

                trackInfoAdvanced.setPath(tagger.getPath());
                trackInfoAdvanced.setDiscnumber(tagger.getDiscnumber());
                trackInfoAdvanced.setComposer(tagger.getComposer());
                trackInfoAdvanced.setLyrics(tagger.getLyrics());
                trackInfoAdvanced.setAlbumArtist(tagger.getAlbumArtist());
                trackInfoAdvanced.setComments(tagger.getComment());

                // When TrackName is missing, the tag's title is kept instead of the object's
                // default.
                String value = Engine.getNodeText(e, "TrackName");
                if (value != null) {
                    trackInfoAdvanced.setTitle(value);
                } else {
                    trackInfoAdvanced.setTitle(tagger.getTitle());
                }

                value = Engine.getNodeText(e, "Artist");
                if (value != null) {
                    trackInfoAdvanced.setArtist(value);
                }

                value = Engine.getNodeText(e, "Album");
                if (value != null) {
                    trackInfoAdvanced.setAlbum(value);
                }

                value = Engine.getNodeText(e, "PictureURL");
                if (value != null) {
                    trackInfoAdvanced.setCoverURL(value);
                }

                value = Engine.getNodeText(e, "Genre");
                if (value != null) {
                    trackInfoAdvanced.setGenre(value);
                }

                value = Engine.getNodeText(e, "TrackNumber");
                if (value != null) {
                    trackInfoAdvanced.setTrack(value);
                }

                value = Engine.getNodeText(e, "Year");
                if (value != null) {
                    trackInfoAdvanced.setYear(value);
                }

                value = Engine.getNodeText(e, "Publisher");

                value = Engine.getNodeText(e, "DiscCount");
                if (value != null) {
                    trackInfoAdvanced.setDiscCount(value);
                }

                value = Engine.getNodeText(e, "TrackCount");
                if (value != null) {
                    trackInfoAdvanced.setTrackCount(value);
                }
                mTrackList.add(trackInfoAdvanced);
            }

            // No Track elements gives null, the same as a parse failure, so callers test for null
            // to learn whether anything matched.
            if(mTrackList.isEmpty()){
               return null;
            }
        } catch (Exception e) {
            Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
            return null;
        }
        // With getiTunesTracks' filtered output there is at most one Track, so the last is also
        // the only one. For XML with several Tracks, the earlier ones are reachable only through
        // mTrackList.
        return trackInfoAdvanced;
    }


    /**
     * Animates the player button's icon through seven drawables while music plays. The animator is
     * started here and runs until cancelled.
     */
    public void startFabAnimation(){
        Timber.d("ztagger0 - BaseActivity - startFabAnimation()");

        // A previous animator is cancelled first, so one animator at a time drives the icon.
        if (valueAnimator != null) {
            Timber.d("ztagger0 - BaseActivity - startFabAnimation()");
            valueAnimator.cancel();
            Timber.d("ztagger0 - BaseActivity - valueAnimator CANCELED");
        }

        // Frame drawables in display order; the animated value indexes this array.
        final int[] ids = {R.drawable.ic_play_anim1, R.drawable.ic_play_anim2, R.drawable.ic_play_anim3, R.drawable.ic_play_anim4,
                R.drawable.ic_play_anim5,R.drawable.ic_play_anim6, R.drawable.ic_play_anim7};
        final FloatingActionMenu fabPlayer = (FloatingActionMenu) findViewById(R.id.fab_player);

        // Counts 0..6 over 1500 ms with a linear interpolator and repeats without end, so the
        // seven frames cycle about once every 1.5 seconds.
        valueAnimator = ValueAnimator.ofInt(0, ids.length - 1).setDuration(1500);

         valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
         valueAnimator.setInterpolator(new LinearInterpolator());
         valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            // Remembers the frame last drawn, so the drawable is swapped only when the index
            // changes and not on every animation tick.
            int lastFrame = -1;

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int frame = (int) animator.getAnimatedValue();
                // With a media service that is paused, the last drawn frame stays on screen.
                if (mediaService!=null) {
                    if(mediaService.isPlaying() && lastFrame!=frame){
                      fabPlayer.getMenuIconView().setImageDrawable(getResources().getDrawable(ids[frame]));
                       lastFrame = frame;
                    }
                }
                else{
                    // With no media service bound, the icon is reset to the first frame on every
                    // tick.
                    fabPlayer.getMenuIconView().setImageDrawable(getResources().getDrawable(ids[0]));
                }
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                valueAnimator.cancel();
            }
        });

        valueAnimator.start();
    }

    /**
     * Shows the player button and starts its animation while a media player exists, and hides it
     * otherwise. Foreground mode off hides it in either case. A layout without R.id.fab_player is
     * left alone.
     */
    public void setPlayerButtonVisibility() {
        final FloatingActionMenu fabPlayer = (FloatingActionMenu) findViewById(R.id.fab_player);
        if (fabPlayer != null) {
            if (isPlayerRunning()) {
                fabPlayer.setVisibility(View.VISIBLE);
                startFabAnimation();
            } else {
                    fabPlayer.setVisibility(View.GONE);
            }
            // Checked after the running test, so it overrides the VISIBLE set above.
            if(!isPlayerModeForeground){
                fabPlayer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the job that writes the queued tags once write access exists on API 30 and later. The
     * selection of the screen given by currentActivity is read now, while doWork and doUIAfter run
     * later over uriInfoPermissions and autotagList. Those two lists must still describe the same
     * batch when the job runs.
     */
    public JobRunner.Job updateFilesWithPermission(int currentActivity, boolean showMessage) {

        if(currentActivity == 0){
            mp3ListAdapter = MainActivity.getInstance().getAdapter();
            paths = MainActivity.getInstance().adapter.getSelectedPaths();
        }else{
            listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
            paths =  ListTrackActivity.getInstance().adapter.getSelectedPaths();
        }

        return new JobRunner.Job() {


            @Override
            public void doWork() {
                Timber.d("ztagger9 - doWork() - updateFilesWithPermission (save or delete) started for %d files", uriInfoPermissions.size());
                // The size is taken once for the progress message. Each permission entry points
                // into autotagList by position, and the file is then located in the provider's
                // track list by path.
                int uriInfoPermissionsSize = uriInfoPermissions.size();
                for(int i = 0; i <uriInfoPermissions.size(); i++ ){
                    final UriInfoPermission uriInfoPermission = uriInfoPermissions.get(i);
                    infoAdvanced = autotagList.get(uriInfoPermission.getPosition());
                    UtilBasic utilBasic = new UtilBasic(BaseActivity.this.context);
                    int listPosition = utilBasic.getListPosition(infoAdvanced.getPath(), provider.getTracks());

                    // A file no longer in the provider's list (-1) is skipped, whatever the mode.
                    if (listPosition != -1) {
                        if (!isDeleteFiles) {
                            // Tagging, lyrics and cover removal write the tag, with mode 1 when
                            // the cover is to go and 0 otherwise. The MediaStore row's text fields
                            // are then refreshed with the new values.
                            if (isAutoTag || isAddLyrics || isCoverDelete) {
                                if (!isCoverDelete) {
                                    new TagUtil(BaseActivity.this.context).saveTag( infoAdvanced, 0);
                                } else {
                                    new TagUtil(BaseActivity.this.context).saveTag(infoAdvanced, 1);

                                }
                                MusicProvider.getInstance().updateMediaStoreMp3FileId(
                                                      infoAdvanced.getSongId(),
                                                      infoAdvanced.getPath(),
                                                      infoAdvanced.getArtist(),
                                                      infoAdvanced.getTitle(),
                                                      infoAdvanced.getAlbum(),
                                                      infoAdvanced.getYear(),
                                                      infoAdvanced.getTrack(),
                                                      infoAdvanced.getDuration());

                                Timber.d("ztagger9 - TAG SAVED");
                                Bitmap srcBmp = infoAdvanced.getCover();
                                if (srcBmp != null) {
                                    // Only autotagging stores the new cover as the track's
                                    // thumbnail.
                                    if (isAutoTag && infoAdvanced.getCover() != null) {
                                        provider.saveBitmapToThumbs( srcBmp, infoAdvanced.getSongId());
                                        Timber.d("ztagger9 - BITMAP SAVED");
                                    }
                                }
                            } else if (isRemoveAllTags) {
                                // Mode 3 is the one used for removing all tags. The MediaStore
                                // row's text fields are blanked to match.
                                new TagUtil(BaseActivity.this.context).saveTag(infoAdvanced, 3);

                                provider.updateMediaStoreMp3FileId(
                                                  infoAdvanced.getSongId(),
                                                  infoAdvanced.getPath(),
                                                  "",
                                                  "",
                                                  "",
                                                  "", "", infoAdvanced.getDuration());
                            }

                            // Example: the third of eight files shows 'track 3 of 8'.
                            if(showMessage){
                               String message = "Please wait, updating tags for track %d of %d...";
                               updateMessage(message, (i+1), uriInfoPermissionsSize);
                            }
                        }

                        if (isDeleteFiles) {
                            Timber.d("ztagger9 - delete mode");
                            FileUtil fileUtil = new FileUtil(BaseActivity.this.context);

                            boolean isFileDeleted = fileUtil.deleteFile(infoAdvanced.getPath());
                            if (isFileDeleted) {
                                // The media row goes with the file, as below API 30.
                                provider.deleteMediaStoreMp3FileId(infoAdvanced.getSongId());
                                // Removing by index shifts later entries. That is fine here
                                // because each following file is looked up again by path before
                                // use.
                                BaseActivity.this.provider.getTracks().remove(listPosition);
                                Timber.d("ztagger9 - deleted files from Mp3ListAdapter or ListTrackAdapter");
                            }
                        }
                    }

                }
            }

            @Override
            public void doUIBefore() {
            }

            @Override
            public void doUIAfter() {
                // The one-shot cover and remove-all flags are cleared, so the next run starts
                // without them.
                isCoverDelete = false;
                isRemoveAllTags = false;
                Timber.d("ztagger9 - doUIAfter updateFilesWithPermission - refresh adapters");
                if (currentActivity == 0 && mp3ListAdapter != null) {
                    // Walks the queue from the end and puts a new Mp3Info, with the new artist,
                    // title, album and year, at each file's place in the provider's list.
                    for (int i = uriInfoPermissions.size() - 1; i >= 0; i--) {
                        final UriInfoPermission uriInfoPermission = uriInfoPermissions.get(i);
                        infoAdvanced = autotagList.get(uriInfoPermission.getPosition());
                        UtilBasic utilBasic = new UtilBasic(BaseActivity.this.context);
                        int listPosition = utilBasic.getListPosition(infoAdvanced.getPath(), provider.getTracks());
                        if (!isDeleteFiles) {
                            Mp3Info info = new Mp3Info(
                                    infoAdvanced.getId(),
                                    infoAdvanced.getPath(),
                                    infoAdvanced.getArtist(),
                                    infoAdvanced.getTitle(),
                                    infoAdvanced.getAlbum(),
                                    infoAdvanced.getSongId(),
                                    "",
                                    "",
                                    infoAdvanced.getFileSize(),
                                    infoAdvanced.getDuration(),
                                    infoAdvanced.getYear(),
                                    "");

                            provider.setTracks(listPosition, info);
                        }
                    }
                    // In search mode the adapter is also invalidated, so the filtered view is
                    // rebuilt.
                    if (!isDeleteFiles) {
                        mp3ListAdapter.notifyDataSetChanged();
                        if (MainActivity.getInstance().isSearchMode()) {
                            mp3ListAdapter.notifyDataSetInvalidated();
                        }
                    }
                    // After deletions the whole provider list is dropped rather than patched entry
                    // by entry.
                    if (isDeleteFiles) {
                        Timber.d("ztagger9 - doUIAfter isDeleteFiles true mp3ListAdapter");
                        if(mp3ListAdapter!=null){
                            provider.deleteAllTracks();
                        }
                    }
                }
                if (currentActivity == 1 && listTrackAdapter != null) {
                    Timber.d("ztagger9 - doUIAfter isDeleteFiles true listTrackAdapter");
                    for (int i = 0; i < uriInfoPermissions.size(); i++) {
                        final UriInfoPermission uriInfoPermission = uriInfoPermissions.get(i);
                        infoAdvanced = autotagList.get(uriInfoPermission.getPosition());
                        UtilBasic utilBasic = new UtilBasic(BaseActivity.this.context);
                        // Here the position is looked up in the adapter's own list, and a file
                        // missing from it is skipped.
                        int listPosition = utilBasic.getListPosition(infoAdvanced.getPath(), listTrackAdapter.getTracks());
                        if (!isDeleteFiles && listPosition != -1) {
                            Mp3Info info = new Mp3Info(
                                     infoAdvanced.getId(),
                                     infoAdvanced.getPath(),
                                     infoAdvanced.getArtist(),
                                     infoAdvanced.getTitle(),
                                     infoAdvanced.getAlbum(),
                                     infoAdvanced.getSongId(),
                                     "",
                                     "",
                                     infoAdvanced.getFileSize(),
                                     infoAdvanced.getDuration(),
                                     infoAdvanced.getYear(),
                                     "");
                            listTrackAdapter.setTracks(listPosition, info);
                        }

                        // In delete mode the row is removed from the adapter list too; the file
                        // itself was deleted in doWork.
                        if (listPosition != -1) {
                            if (isDeleteFiles) {
                                listTrackAdapter.deleteTrack(listPosition);
                            }
                            Timber.d("ztagger9 - deleted item (not file) from ListTrackAdapter");
                        }
                    }

                    // The notifications and the subtitle refresh run for the track list whether or
                    // not anything changed.
                    listTrackAdapter.notifyDataSetChanged();
                    listTrackAdapter.notifyDataSetInvalidated();
                    ListTrackActivity.getInstance().showToolBarSubtitle(0);

                }
                // Passes the higher cap, a 35 in 100 chance, instead of 0.
                BaseActivity.this.showInterstitialAd(AD_PERCENTAGE_FREQUENCY_HIGHER); // Higher probability to display an ad
            }
        };
    }


    /**
     * On API 30 and later, splits the queued URIs into those this app may already write and those
     * needing the user's approval. If all are already allowed, the writes run at once. Otherwise
     * one system dialog asks for the missing ones and records the screen in activeActivity, and
     * onActivityResult resumes under WRITE_MEDIA_AUDIO_FILE. An empty queue, or an older Android
     * version, does nothing.
     */
    private void requestAudioWritePermissions(int currentActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final List<Uri> requestUris = new ArrayList<>();

            List<Uri> alreadyPermittedUris = new ArrayList<>();

            try {
                for (int i = 0; i < uriInfoPermissions.size(); i++) {
                    final UriInfoPermission uriInfoPermission =  uriInfoPermissions.get(i);
                    // Checks whether the calling pid and uid reported by Binder may write the URI.
                    int contentUriPermission = BaseActivity.this.checkUriPermission(uriInfoPermission.getUri(), Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (contentUriPermission != PackageManager.PERMISSION_GRANTED) {
                        uriInfoPermission.setIsPermitted(false);
                        requestUris.add(uriInfoPermission.getUri());
                    }else {
                        uriInfoPermission.setIsPermitted(true);
                        alreadyPermittedUris.add(uriInfoPermission.getUri()); // permitted / write allowed files
                    }
                }
                Timber.d("ztagger9: %d URIs already have persisted permission.", alreadyPermittedUris.size());
                Timber.d("ztagger9: %d URIs need new permission request.", requestUris.size());


                // With more than one file, the writes run behind a progress message; a single file
                // runs quietly in the background.
                if ((!alreadyPermittedUris.isEmpty() && requestUris.isEmpty())) {
                      if (uriInfoPermissions.size() > 1) {
                          executeWithMessage(R.string.updating_tags, true, updateFilesWithPermission(currentActivity, true));
                      } else {
                          execute(updateFilesWithPermission(currentActivity, false));
                      }

                }else if(!requestUris.isEmpty()) {
                    if (currentActivity == 0) {
                        activeActivity = 0;
                    } else {
                        activeActivity = 1;
                    }

                    Timber.d("ztagger9: requestAudioWritePermissions - FALSE - Show permission dialog.");
                    // Only the URIs not yet permitted go into the request. Once it is approved,
                    // updateFilesWithPermission writes the whole queue.
                    startIntentSenderForResult(MediaStore.createWriteRequest(getContentResolver(), requestUris).getIntentSender(), WRITE_MEDIA_AUDIO_FILE, null, 0, 0, 0);
                }

            }catch (Exception ex) {
                Timber.d("ztagger9 - EXCEPTION %s ", ex.getLocalizedMessage());
            }
        }
    }


    /**
     * Runs a bulk change from the replace screen over replaceTrackList. doWork reads each file's
     * tag and applies the task's edits into autotagList. doUIAfter copies the results back to the
     * list entries and writes them, directly before API 30 or through the write request from API
     * 30 on. Unregistered users are stopped beyond five files.
     */
    public void replaceOrDeleteTags(int tagTasks) {
        // The mode flags are static: those of an earlier delete or lyrics run must not decide how
        // this run writes. Remove-all is set here, once the user has confirmed it.
        isDeleteFiles = false;
        isAddLyrics = false;
        isRemoveAllTags = tagTasks == TAGS_DELETE_ALL_TAGS;
        // The target screen comes from the top activity's class name. Any other screen keeps the
        // previous value, and any value other than 0 takes the ListTrackActivity branch.
        String className = UtilBasic.getTopActivity(context);
        if(className.equals("com.mitarix.audiotagger.MainActivity")){
            replaceTagsCurrentActivity = 0;
        }else if(className.equals("com.mitarix.audiotagger.ListTrackActivity")){
            replaceTagsCurrentActivity = 1;
        }

        if (replaceTagsCurrentActivity == 0) {
           mp3ListAdapter = MainActivity.getInstance().getAdapter();
        } else {
            listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
            // For the track list, the working selection becomes a copy of replaceTrackList.
            paths = new ArrayList<>(replaceTrackList);
        }

        // isDeleteFiles was just cleared, so this check depends only on the count: more than five
        // files needs registration.
        if (replaceTrackList.size() > 5  && !isDeleteFiles) {
            if(!isSelectedMoreThanAllowed()){
                if (replaceTagsCurrentActivity==0)  mp3ListAdapter.resetChecks(); else  listTrackAdapter.resetChecks();
                return;
            }
        }

        // The job runs behind an indeterminate progress message. The fields below hold per-run
        // state shared by its callbacks.
        executeWithMessage(R.string.main_processing_files, true, new JobRunner.Job() {

            Boolean isScreenAlwaysOn = true;

            Boolean isTrialLimit = false, isWebTagger = false, isCounter=false, autotagged = false ;
            String url = "", xml = "", sduration, sfingerprint;
            int nCount = 0;
            Mp3InfoAdvanced original, tagger;
            // A partial wake lock keeps the CPU running while the screen may turn off.
            // FLAG_KEEP_SCREEN_ON additionally keeps the display on during the run.
            final PowerManager powerManager = (PowerManager) BaseActivity.this.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MitarixApp::MyWakelockTag");


            @Override
            public void doUIBefore() {
               isRunning = true;
               autotagList = new ArrayList<>();
               uriInfoPermissions = new ArrayList<>();
               trackInfoAdvanced = new TrackInfoAdvanced();
               // If the user has selected to keep the screen on then apply
                isScreenAlwaysOn = true;
               // The timeout of 6,000,000,000 ms is about 69 days, so the release in doUIAfter, or
               // in its catch, is what ends the lock in practice.
               wakeLock.acquire(6000000000L);
               if (isScreenAlwaysOn) BaseActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onCancelled() {
                // Stopping offers to keep the work done so far. Yes runs doUIAfter over the files
                // processed so far; No clears the checks and turns the loop guard off.
                CustomDialogTwoButtons.show(BaseActivity.this.context, "Do you wish to save processed files?", "Auto Tagger stopped", "Yes", "No",
                    new CustomDialogTwoButtons.Handler() {
                    // On OK
                    public void onOK() {
                        doUIAfter();
                        isRunning = true;
                    }
                    // On Cancel
                    public void onCancel() {
                        if (replaceTagsCurrentActivity==0)  mp3ListAdapter.resetChecks(); else  listTrackAdapter.resetChecks();
                        isRunning = false;
                    }
                });
            }

            @Override
            public void doWork() {
                isRunning = true;
                // Reading stops early once isRunning turns false. A file that throws is logged and
                // left out of autotagList.
                for (int cntFiles = 0; cntFiles < replaceTrackList.size() && isRunning; cntFiles++) {
                    try {
                        Mp3Info info ;
                        info = replaceTrackList.get(cntFiles);
                        nCount++;

                        // Reads the current tag. The progress message shows the file's position
                        // and display name.
                        tagger = new TagUtil(BaseActivity.this.context).getTagInfo(info);
                        updateMessage( getString(R.string.main_processing_file_format), (cntFiles + 1), replaceTrackList.size(), info.getDisplayName());
                        tagger.setDuration(info.getDuration());
                        switch (tagTasks) {
                            case TAGS_REPLACE:
                                // Tag-writing mode for the later write. Only the fields the
                                // replace screen flagged are overwritten below.
                                isAutoTag = true;
                                isAddLyrics = false;
                                tagger.setDuration(info.getDuration());
                                tagger.setFileSize(info.getFileSize());
                                if (isArtistChanged) {
                                    tagger.setArtist(replaceTagsAdvanced.getArtist());
                                }
                                if (isAlbumChanged) {
                                    tagger.setAlbum(replaceTagsAdvanced.getAlbum());
                                }
                                if (isTrackChanged) {
                                    tagger.setTrack(replaceTagsAdvanced.getTrack());
                                }
                                if (isYearChanged) {
                                    tagger.setYear(replaceTagsAdvanced.getYear());
                                }
                                if (isGenreChanged) {
                                    tagger.setGenre(replaceTagsAdvanced.getGenre());
                                }
                                if (isAlbumArtistChanged) {
                                    tagger.setAlbumArtist(replaceTagsAdvanced.getAlbumArtist());
                                }
                                if (isComposerChanged) {
                                    tagger.setComposer(replaceTagsAdvanced.getComposer());
                                }
                                if (isCommentChanged) {
                                    tagger.setComment(replaceTagsAdvanced.getComment());
                                }
                                if (isDiscNumberChanged) {
                                    tagger.setDiscnumber(replaceTagsAdvanced.getDiscnumber());
                                }
                                // A new cover is applied unless cover deletion was chosen, in
                                // which case the cover is cleared instead.
                                if (replaceTagsAdvanced.getCover() != null && !isCoverDelete) {
                                    tagger.setCover(replaceTagsAdvanced.getCover());
                                }
                                if(isCoverDelete){
                                    tagger.setCover(null);
                                }
                                autotagList.add(tagger);
                                break;

                            // Only the cover is cleared; the other fields stay as read.
                            case TAGS_COVER_DELETE:
                                tagger.setCover(null);
                                autotagList.add(tagger);
                                break;

                            // Both plain and synced lyrics are emptied, so the later write stores
                            // them empty.
                            case TAGS_LYRICS_DELETE:
                                isAutoTag = true;
                                tagger.setLyrics("");
                                tagger.setSyncedLyrics("");
                                autotagList.add(tagger);
                                break;

                            // Every text field and the cover are blanked. isRemoveAllTags, set at
                            // the top of the method, selects this task's write path later.
                            case TAGS_DELETE_ALL_TAGS:
                                tagger.setTitle("");
                                tagger.setArtist("");
                                tagger.setAlbum("");
                                tagger.setTrack("");
                                tagger.setYear("");
                                tagger.setGenre("");
                                tagger.setAlbumArtist("");
                                tagger.setComposer("");
                                tagger.setComment("");
                                tagger.setDiscnumber("");
                                tagger.setCover(null);
                                isAutoTag = false;
                                isAddLyrics = false;
                                autotagList.add(tagger);
                                break;
                        }
                    } catch (Exception e) {
                        Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                        Log.d("ztagger9:", "\nEXCEPTION " + e.getMessage() + "\n");
                    }
                }
            }


            @Override
            public void doUIAfter() {
                Timber.d("ztagger9 - ztagger - doUIAfter() replaceTagsActivity");
                try {
                    // The wake lock and the keep-screen-on flag are released before any writing.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }

                    BaseActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // Checks are cleared whatever the outcome.
                    if (replaceTagsCurrentActivity==0)  mp3ListAdapter.resetChecks(); else  listTrackAdapter.resetChecks();
                    // Writes happen only when something was queued and the run was not stopped
                    // with No.
                    if (!autotagList.isEmpty() && isRunning) {
                        new UtilBasic(BaseActivity.this.context).shortVibrate(50);
                        Mp3Info info;
                        Mp3InfoAdvanced infoAdvanced;
                        for (int i = 0; i < autotagList.size(); i++) {
                            // Index i of autotagList is paired with index i of replaceTrackList.
                            info = replaceTrackList.get(i);
                            infoAdvanced = autotagList.get(i);

                            info.setArtist(infoAdvanced.getArtist());
                            info.setTitle(infoAdvanced.getTitle());
                            info.setAlbum(infoAdvanced.getAlbum());
                            info.setGenre(infoAdvanced.getGenre());
                            info.setSongId(infoAdvanced.getSongId());
                            info.setArtist(infoAdvanced.getArtist());

                            // API 30 and later: a permission entry with the file's MediaStore URI
                            // and its queue index is collected, and writing waits for
                            // requestAudioWritePermissions. Each queued file adds one to the trial
                            // count here.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                UriInfoPermission uriInfoPermission = new UriInfoPermission(null, 0, false);
                                uriInfoPermission.setUriPermission(provider.getMediaStoreFileUriId(infoAdvanced.getSongId()));
                                uriInfoPermission.setPosition(i);
                                uriInfoPermission.setIsPermitted(false);
                                uriInfoPermissions.add(uriInfoPermission);
                                BaseActivity.this.isBatchTagLimit(true); // perform for all files - changed flow
                            } else {
                                UtilBasic utilBasic = new UtilBasic(context);
                                utilBasic.getListPosition(infoAdvanced.getPath(), provider.getTracks());
                                // Before API 30 the tag is written directly; mode 1 also drops
                                // the cover, mode 0 writes the emptied lyrics.
                                switch (tagTasks) {
                                    // Replace and remove-all add one to the trial count per file;
                                    // cover and lyrics deletion do not.
                                    case TAGS_REPLACE:
                                        if(!isCoverDelete){
                                            new TagUtil(context).saveTag(infoAdvanced, 0);
                                        }else{
                                            new TagUtil(context).saveTag(infoAdvanced, 1);
                                        }
                                        BaseActivity.this.isBatchTagLimit(true);
                                        break;
                                    case TAGS_COVER_DELETE:
                                        new TagUtil(context).saveTag(infoAdvanced, 1);
                                        break;
                                    case TAGS_LYRICS_DELETE:
                                        new TagUtil(context).saveTag(infoAdvanced, 0);
                                        break;
                                    case TAGS_DELETE_ALL_TAGS:
                                        new TagUtil(context).saveTag(infoAdvanced, 3);
                                        provider.updateMediaStoreMp3FileId(infoAdvanced.getSongId(), infoAdvanced.getPath(), "", "", "", "","", infoAdvanced.getDuration());
                                        BaseActivity.this.isBatchTagLimit(true);
                                        break;
                                }
                            }
                        }
                        // Ask the user through the system dialog to approve writing the collected URIs
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Once all entries are collected, one request covers the whole batch.
                            requestAudioWritePermissions(replaceTagsCurrentActivity);
                        }
                    }
                } catch (Exception e) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    Timber.d("ztagger9 - replaceTags EXCEPTION %s ", e.getLocalizedMessage());
                }
            }
        });
    }


    /**
     * Hands the current selection, with the source screen, to ReplaceTagsActivity as a
     * serializable list, then clears the checks.
     */
    private void editTags( int currentActivity) {
        if (currentActivity == 0) {
            mp3ListAdapter = MainActivity.getInstance().getAdapter();
            paths = MainActivity.getInstance().adapter.getSelectedPaths();
                Intent intent = new Intent(BaseActivity.this, ReplaceTagsActivity.class);
                intent.putExtra("MP3LIST", (Serializable) paths);
                intent.putExtra("FROM_ACTIVITY", String.valueOf(currentActivity));
                startActivity(intent);
                Timber.d("ztagger11: editTags called activity 0 ");
            if (currentActivity==0)
                mp3ListAdapter.resetChecks();
            else
                mp3ListAdapter.resetChecks();
        } else {
                listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
                paths = ListTrackActivity.getInstance().adapter.getSelectedPaths();
                Intent intent = new Intent(BaseActivity.this, ReplaceTagsActivity.class);
                intent.putExtra("MP3LIST", (Serializable) paths);
                intent.putExtra("FROM_ACTIVITY", String.valueOf(currentActivity));
            // From the track list, the current filter and layout type go along as extras too.
            intent.putExtra("FILTER", ListTrackActivity.filterArtistAlbumFolder);
            intent.putExtra("LAYOUT_TYPE", String.valueOf(ListTrackActivity.layoutType));
            Timber.d("ztagger11: ListTrackActivity.LAYOUT_TYPE %s", ListTrackActivity.filterArtistAlbumFolder);
                startActivity(intent);
                Timber.d("ztagger11: editTags called activity 1");
            if (currentActivity==1)
                listTrackAdapter.resetChecks();
            else
                listTrackAdapter.resetChecks();
        }
    }

    /**
     * Opens Mp3Activity over copies of the selected tracks. The size check runs on paths as the
     * caller left it (closeMenuTrialReached refreshes it just before), and more than five files
     * requires registration.
     */
    public void manuallyTag(int currentActivity) {
        if (paths.size() > 5 && !isSelectedMoreThanAllowed()) {
            if (currentActivity==0)  mp3ListAdapter.resetChecks(); else  listTrackAdapter.resetChecks();
            return;
        }

        // The selection is then re-read from the screen's adapter before the copies are made.
        if (currentActivity==0) {
            mp3ListAdapter = MainActivity.getInstance().getAdapter();
            paths = MainActivity.getInstance().getAdapter().getSelectedPaths();
        }else{
            listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
            paths = ListTrackActivity.getInstance().getAdapter().getSelectedPaths();
        }

        // The list passed holds new Mp3Info objects built from the selected ones.
        List<Mp3Info> info = getMp3Infos(paths);
        final Intent intent = new Intent(this, Mp3Activity.class);
        intent.putExtra("MP3LIST", (Serializable) info);
        intent.putExtra("REFRESH_ACTIVITY", "1");
        // The editor steps through the list with the static checkPos, which a batch left before
        // its last file keeps: a new selection starts at its first file.
        Mp3Activity.checkPos = 0;
        startActivity(intent);

        if (currentActivity==0)  mp3ListAdapter.resetChecks(); else  listTrackAdapter.resetChecks();
    }

    /**
     * Builds a new Mp3Info for each entry, with the same twelve fields in the constructor's order;
     * an empty list gives an empty list.
     */
    private static List<Mp3Info> getMp3Infos(List<Mp3Info> pathsManually) {
        List<Mp3Info> mp3Infos = new ArrayList<>();
        for (int i = 0; i < pathsManually.size(); i++) {
            mp3Infos.add(
                    new Mp3Info(
                            pathsManually.get(i).getId(),
                            pathsManually.get(i).getPath(),
                            pathsManually.get(i).getArtist(),
                            pathsManually.get(i).getTitle(),
                            pathsManually.get(i).getAlbum(),
                            pathsManually.get(i).getSongId(),
                            pathsManually.get(i).getSortTitle(),
                            pathsManually.get(i).getComment(),
                            pathsManually.get(i).getFileSize(),
                            pathsManually.get(i).getDuration(),
                            pathsManually.get(i).getYear(),
                            pathsManually.get(i).getDate_added()));
        }
        return mp3Infos;
    }

    /**
     * Asks for confirmation, then runs the delete through mitarixAutotag with isDeleteFiles set.
     * Declining hides the sheet and clears the checks.
     */
    public void showDeleteDialog(final int currentActivity) {
        // The selection is fetched for the current screen here. mitarixAutotag reads it again once
        // the user confirms.
        if (currentActivity == 0) {
            mp3ListAdapter = MainActivity.getInstance().getAdapter();
            paths = MainActivity.getInstance().adapter.getSelectedPaths();
        } else {
            listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
            paths = ListTrackActivity.getInstance().adapter.getSelectedPaths();
        }
         // Reset first, so only a confirmed dialog marks a deletion.
         isFileDeleted = false;
        logEvent("TrialLimitReachedDialog_v" + appVersion);
        CustomDialogTwoButtons.show(this, "Are you sure you want to delete the selected music?","Deletion", "Yes", "No",
                new CustomDialogTwoButtons.Handler() {
                    // Choose Yes
                    public void onOK() {
                        // Delete mode is made the only mode flag set. The write paths test
                        // isAutoTag and isAddLyrics before isDeleteFiles, so a leftover flag would
                        // tag the file as well.
                        isFileDeleted = true;
                        isDeleteFiles = true;
                        isAutoTag = false;
                        isAddLyrics = false;
                        logEvent("MA_Delete_OK");
                        isListTrackChanged = true;

                        if (currentActivity == 0) {
                            mitarixAutotag(0);
                        } else {
                            mitarixAutotag(1);
                        }

                    }
                    // Choose No
                    public void onCancel() {
                        if(currentActivity==0){
                            MainActivity.getInstance().hideSheetMenu();
                        }else{
                            ListTrackActivity.getInstance().hideSheetMenu();
                        }
                        logEvent("MA_Delete_Canceled");
                        if (currentActivity == 0) {
                            mp3ListAdapter.resetChecks();
                        } else {
                            listTrackAdapter.resetChecks();
                        }
                    }
                });
    }




    /**
     * Returns true for registered users. Unregistered ones get the over-selection purchase dialog
     * and false, which callers treat as a stop.
     */
    private boolean isSelectedMoreThanAllowed() {

        if (!isRegistered()) {
            showBatchLimitDialog(getString(R.string.batch_overselected_title));
            logEvent("MainActivitLimityMoreThanAllowedSelected");
            return false;
        }
        return true;
    }

    /**
     * Clears the cover first and strips the rest only if that succeeded. On success the cached
     * bitmap is cleared and the MediaStore row's text fields are blanked. Returns false and skips
     * the rest when the cover could not be removed.
     */
    private boolean deleteAllTags(Mp3Info info) {
        if (new TagUtil(context).removeCoverArtFromTag(info.getPath())) {
            new TagUtil(context).deleteAllTags(info.getPath());
            provider.setBitmap(info, info.getSortTitle(), null, true);
            provider.updateMediaStoreMp3FileId(info.getSongId(), info.getPath(), "", "", "", "", "", "");
            return true;
        }
        return false;
    }


    /**
     * Wires the selection sheet's buttons for the screen given by activity. Most icons have a text
     * label wired to the same flow: select all, close, autotag, manual tag, edit tags, lyrics,
     * delete, player and LRC export.
     */
    @SuppressLint("StaticFieldLeak")
    public void menuAutoTagger(final int activity) {
        if(activity==0){
            mp3ListAdapter = MainActivity.getInstance().getAdapter();
            paths = MainActivity.getInstance().adapter.getSelectedPaths();
        }else{
            listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
            paths = ListTrackActivity.getInstance().adapter.getSelectedPaths();
        }

        ImageView btnSelectAll = findViewById(R.id.btn_selectall);
        ImageView btnExit = findViewById(R.id.btn_exit);
        ImageView btnAutotag = findViewById(R.id.btn_autotag);
        ImageView btnManuallyTag = findViewById(R.id.btn_manually_tag);
        ImageView btnLyrics = findViewById(R.id.btn_lyrics);
        ImageView btnPlayer = findViewById(R.id.btn_player);
        ImageView btnDelete = findViewById(R.id.btn_delete);
        ImageView btnEditTags = findViewById(R.id.btn_edit_tags);

        TextView btnTxtAutotag = findViewById(R.id.txt_btn_autotag);
        TextView btnTxtManuallyTag = findViewById(R.id.txt_btn_manually_tag);
        TextView btnTxtLyrics = findViewById(R.id.txt_btn_lyrics);
        TextView btnTxtPlayer = findViewById(R.id.txt_btn_player);
        TextView btnTxtDelete = findViewById(R.id.txt_btn_delete);
        TextView btnTxtEditTags = findViewById(R.id.txt_btn_edit_tags);
        TextView txtCount = findViewById(R.id.sheet_count_selected);

        // Toggles every check and shows the new count in the sheet.
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("ztagger: btn_selectall clicked");
                if (activity == 0) {
                    mp3ListAdapter.toggleAllChecks();
                } else {
                    listTrackAdapter.toggleAllChecks();
                }
                int count;
                if(activity == 0) {
                    count = mp3ListAdapter.countCheckedItems();
                }else{
                    count = listTrackAdapter.countCheckedItems();
                }
                txtCount.setText(String.valueOf(count));
                logEvent("sheetSelectAll");
            }
        });

        // Closing the sheet also clears the checks.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity == 0) {
                    MainActivity.getInstance().hideSheetMenu();
                } else {
                    ListTrackActivity.getInstance().hideSheetMenu();
                }
                if (activity == 0) {
                    mp3ListAdapter.resetChecks();
                } else {
                    listTrackAdapter.resetChecks();
                }
                logEvent("sheetDeselectAll");
            }
        });

        btnAutotag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trial check comes before the mode flags are set, so a refused run leaves
                // them as they were. Autotag and lyrics use tagMode 0, which checks the trial at
                // any selection size.
                if (closeMenuTrialReached(0,activity)) return;
                isAutoTag = true;
                isDeleteFiles = false;
                isAddLyrics = false;
                logEvent("MA_MenuAutotagMain");


                if (activity==0) {
                    MainActivity.getInstance().hideSheetMenu();
                }else{
                    ListTrackActivity.getInstance().hideSheetMenu();
                }
                mitarixAutotag(activity);
                Timber.d("ztagger9:  mitarixAutotag EXITED.");
            }
        });

        btnManuallyTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual tagging clears the web modes first and uses tagMode 1, which checks the
                // trial only when more than one file is checked.
                isAddLyrics = false;
                isAutoTag=false;
                isDeleteFiles=false;
                if (closeMenuTrialReached(1,activity)) {
                    return;
                }
                logEvent("MA_MenuManuallyTag");
                if (activity == 0) {
                    MainActivity.getInstance().hideSheetMenu();
                } else {
                    ListTrackActivity.getInstance().hideSheetMenu();
                }
                manuallyTag(activity);
            }
        });

        // Edit tags follows manual tagging's rule: a single checked file is allowed past the
        // trial.
        btnEditTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (closeMenuTrialReached(1, activity)) {
                    return;
                }

                if (activity == 0) {
                    MainActivity.getInstance().hideSheetMenu();
                } else {
                    ListTrackActivity.getInstance().hideSheetMenu();
                }

                editTags(activity);
            }
        });



        btnLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeMenuTrialReached(0,activity)) {
                    return;
                }
                isAddLyrics = true;
                isAutoTag=false;
                isDeleteFiles=false;
                logEvent("MA_MenuLyricsSearch");
                if(activity==0){
                    MainActivity.getInstance().hideSheetMenu();
                }else {
                    ListTrackActivity.getInstance().hideSheetMenu();
                }
                mitarixAutotag( activity);
            }
        });

        // Delete has no trial check; showDeleteDialog asks for confirmation before anything
        // happens.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(activity);
            }
        });

        // The player opens without any trial check.
        btnPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("MA_PlayerCalled");
                if(activity==0){
                    MainActivity.getInstance().hideSheetMenu();
                }else{
                    ListTrackActivity.getInstance().hideSheetMenu();
                }
                startPlayer(1, activity);
                // Refreshes the options menu after the player starts.
                BaseActivity.this.invalidateOptionsMenu();
            }
        });

        btnTxtAutotag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeMenuTrialReached(0,activity)) return;
                isAutoTag = true;
                isDeleteFiles = false;
                isAddLyrics = false;
                logEvent("MA_MenuAutotagMain");

                if (activity==0) {
                    MainActivity.getInstance().hideSheetMenu();
                }else{
                    ListTrackActivity.getInstance().hideSheetMenu();
                }

                mitarixAutotag(activity);
            }
        });


        btnTxtManuallyTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAddLyrics = false;
                isAutoTag=false;
                isDeleteFiles=false;
                if (closeMenuTrialReached(1,activity)) {
                    return;
                }

                logEvent("MA_MenuManuallyTag");
                if (activity == 0) {
                    MainActivity.getInstance().hideSheetMenu();
                } else {
                    ListTrackActivity.getInstance().hideSheetMenu();
                }
                manuallyTag(activity);
            }
        });

        btnTxtEditTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (closeMenuTrialReached(1, activity)) {
                    return;
                }

                if (activity == 0) {
                    MainActivity.getInstance().hideSheetMenu();
                } else {
                    ListTrackActivity.getInstance().hideSheetMenu();
                }

                editTags(activity);
            }
        });


        btnTxtLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeMenuTrialReached(0,activity)) {
                    return;
                }
                isAddLyrics = true;
                isAutoTag=false;
                isDeleteFiles=false;
                logEvent("MA_MenuLyricsSearch");

                if(activity==0){
                    MainActivity.getInstance().hideSheetMenu();
                }else{
                    ListTrackActivity.getInstance().hideSheetMenu();
                }

                mitarixAutotag(activity);
            }
        });



        btnTxtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(activity);
            }
        });

        btnTxtPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("MA_PlayerInvoked");
                if(activity==0){
                    MainActivity.getInstance().hideSheetMenu();
                }else{
                    ListTrackActivity.getInstance().hideSheetMenu();
                }
                startPlayer(1, activity);
            }
        });

        // The folder pick's result (onActivityResult) exports the synced lyrics of paths, so the
        // selection is taken before the checks are cleared.
        View.OnClickListener exportLyrics = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("MA_MenuExportLyrics");
                if (activity == 0) {
                    paths = mp3ListAdapter.getSelectedPaths();
                    mp3ListAdapter.resetChecks();
                } else {
                    paths = listTrackAdapter.getSelectedPaths();
                    listTrackAdapter.resetChecks();
                }
                requestLyricsExportDirectory();
            }
        };
        // The icon and the text label share one listener.
        findViewById(R.id.btn_export_lrc).setOnClickListener(exportLyrics);
        findViewById(R.id.txt_btn_export_lrc).setOnClickListener(exportLyrics);
    }

    /**
     * Refreshes the adapter and selection, then returns true when the trial blocks the action,
     * after showing the purchase dialog and clearing the checks. tagMode 1 checks only when more
     * than one file is checked; tagMode 0 checks at any count. Example: an unregistered user with
     * pref_count 15 can still manually tag one file but cannot autotag it.
     */
    public boolean closeMenuTrialReached(int tagMode ,int currentActivity ){
        if (currentActivity == 0) {
            mp3ListAdapter = MainActivity.getInstance().getAdapter();
            paths = MainActivity.getInstance().adapter.getSelectedPaths();
        } else {
            listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
            paths = ListTrackActivity.getInstance().adapter.getSelectedPaths();
        }

        int checks=0;
        if (currentActivity == 0) {
            checks = mp3ListAdapter.countCheckedItems();
        } else {
           checks = listTrackAdapter.countCheckedItems();
        }
        if(checks>1 && tagMode==1){
            if(isShowTrialMessage(getString(R.string.batch_limit_title))){
                if (currentActivity==0)  mp3ListAdapter.resetChecks(); else  listTrackAdapter.resetChecks();
                return true;
            }
        }
        else if(tagMode==0 && isShowTrialMessage(getString(R.string.batch_limit_title))){
            if (currentActivity==0)  mp3ListAdapter.resetChecks(); else  listTrackAdapter.resetChecks();
            return true;
        }

        return false;
    }


    /**
     * Opens the system folder picker, asking for read, write and persistable access. The choice
     * comes back to onActivityResult under REQUEST_CODE_OPEN_LYRICS_DIRECTORY. Without a picker
     * app, a toast is shown.
     */
    private void requestLyricsExportDirectory() {
        Toast.makeText(this, "Please select a folder to save your LRC files.", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_CODE_OPEN_LYRICS_DIRECTORY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app found to handle picking a directory.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Runs the selected files through one of three modes, chosen by the static flags the caller
     * set: deletion, lyrics lookup or full autotag. doWork builds autotagList with only the files
     * whose tags changed, or every file for deletion. doUIAfter applies them, directly before API
     * 30 or after a MediaStore write request from API 30 on.
     */
    public void mitarixAutotag(final int currentActivity) {
        if(currentActivity == 0){
            mp3ListAdapter = MainActivity.getInstance().getAdapter();
            paths = MainActivity.getInstance().adapter.getSelectedPaths();
        }else{
            listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
            paths =  ListTrackActivity.getInstance().adapter.getSelectedPaths();
        }

        // Deletion is exempt from the five-file limit for unregistered users.
        if(paths.size()>5 && !isDeleteFiles){
            if(!isSelectedMoreThanAllowed()){
                if (currentActivity==0)  mp3ListAdapter.resetChecks(); else  listTrackAdapter.resetChecks();
                return;
            }
        }

        executeWithMessage(R.string.main_processing_files, true, new JobRunner.Job() {

            Boolean isScreenAlwaysOn = true;

            Boolean isTrialLimit = false, isWebTagger = false, isCounter=false, autotagged = false ;
            String url = "", xml = "", sduration, sfingerprint;
            int nCount = 0;
            Mp3InfoAdvanced original, tagger;
            final PowerManager powerManager = (PowerManager) BaseActivity.this.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MitarixApp::MyWakelockTag");


            @Override
            public void doUIBefore() {
                // Clears the one-shot cover and remove-all flags, so a value left by
                // replaceOrDeleteTags cannot change how this run writes, and starts with empty
                // queues.
                isRunning = true;
                isCoverDelete = false;
                isRemoveAllTags = false;
                autotagList = new ArrayList<>();
                uriInfoPermissions = new ArrayList<>();
                trackInfoAdvanced = new TrackInfoAdvanced();
                // If the user has selected to keep the screen on then apply
                isScreenAlwaysOn = true;
                // Same lock and timeout as in replaceOrDeleteTags; doUIAfter releases it.
                wakeLock.acquire(6000000000L);
                if (isScreenAlwaysOn) BaseActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onCancelled() {
                // If Tagging etc has started ask if they want to save
                if (isAutoTag || isAddLyrics) {
                    CustomDialogTwoButtons.show(BaseActivity.this.context, "Do you wish to save processed files?", "Auto Tagger stopped", "Yes", "No",
                            new CustomDialogTwoButtons.Handler() {

                                // On OK
                                public void onOK() {
                                    doUIAfter();
                                    isRunning = true;
                                }

                                // On Cancel
                                public void onCancel() {
                                    if (currentActivity==0)  mp3ListAdapter.resetChecks(); else  listTrackAdapter.resetChecks();
                                    isRunning = false;
                                }
                            });
                }
            }



            @Override
            public void doWork() {
                isRunning = true;
                // One Engine serves the lyrics lookups for the whole batch.
                Engine engine = new Engine();

                // The loop re-reads paths.size() on each pass and stops once isRunning is false,
                // for instance after No in the stop dialog.
                for (int cntFiles = 0; cntFiles < paths.size() && isRunning; cntFiles++) {
                    // Per-file state is reset at the top of each pass.
                    isWebTagger = false;
                    isCounter = false;
                    try {
                        Mp3Info info;
                        info = paths.get(cntFiles);

                        nCount++;
                        String label;
                        // Deletion only queues a minimal record with path, ids, size and duration;
                        // the tag is not read.
                        if (isDeleteFiles) {
                            updateMessage( getString(R.string.main_deleting_file_format), (cntFiles + 1), paths.size(), info.getDisplayName());
                            tagger = new Mp3InfoAdvanced(
                                    info.getId(),
                                    info.getPath(),
                                    info.getArtist(),
                                    info.getTitle(),
                                    info.getAlbum(),
                                    info.getGenre(),
                                    info.getYear(),
                                    "", "", "", "", "", "", "", "",
                                    info.getFileSize(),
                                    info.getDuration(),
                                    info.getSongId(),
                                    null);
                            autotagList.add(tagger);
                        } else if (isAddLyrics) {
                            // Lyrics mode: the tag is read and copied into original, so the change
                            // test below has something to compare with.
                            updateMessage( getString(R.string.main_autotag_lyrics), (cntFiles + 1), paths.size(), info.getDisplayName());
                            autotagged = false;
                            tagger = new TagUtil(BaseActivity.this.context).getTagInfo(info);
                            tagger.setDuration(info.getDuration());
                            tagger.setFileSize(info.getFileSize());
                            original = new Mp3InfoAdvanced(
                                    tagger.getId(),
                                    tagger.getPath(),
                                    tagger.getArtist(),
                                    tagger.getTitle(),
                                    tagger.getAlbum(),
                                    tagger.getGenre(),
                                    tagger.getYear(),
                                    tagger.getTrack(),
                                    tagger.getComment(),
                                    tagger.getAlbumArtist(),
                                    tagger.getComposer(),
                                    tagger.getDiscnumber(),
                                    tagger.getLyrics(),
                                    tagger.getSyncedLyrics(),
                                    tagger.getCoverURL(),
                                    tagger.getFileSize(),
                                    tagger.getDuration(),
                                    tagger.getSongId(),
                                    tagger.getCover());


                            // The web lookup is skipped only when the file has both plain and
                            // synced lyrics and overwrite mode is off. Otherwise found lyrics
                            // replace the stored ones kind by kind, and an empty result leaves
                            // that kind alone.
                            if (!(!tagger.getLyrics().isEmpty() && !tagger.getSyncedLyrics().isEmpty() && !isOverwriteMode)) {
                                Mp3InfoAdvanced webLyricsAndCover = engine.getWebLyricsAndCover(tagger, 1);
                                if (webLyricsAndCover != null) {
                                    if (!webLyricsAndCover.getLyrics().isEmpty()) {
                                        tagger.setLyrics(webLyricsAndCover.getLyrics());
                                    }
                                    if (!webLyricsAndCover.getSyncedLyrics().isEmpty()) {
                                        tagger.setSyncedLyrics(webLyricsAndCover.getSyncedLyrics());
                                    }
                                    if (!webLyricsAndCover.getLyrics().isEmpty() || !webLyricsAndCover.getSyncedLyrics().isEmpty()) {
                                        label = BaseActivity.this.getString(R.string.main_autotag_lyrics_found);
                                        updateMessage( label, info.getTitle() + "  " + info.getArtist());
                                    } else {
                                        label = BaseActivity.this.getString(R.string.main_autotag_lyrics_not_found);
                                        updateMessage( label, info.getTitle() + "  " + info.getArtist());
                                    }
                                    // Short pauses keep each progress message on screen for a
                                    // moment before the next file.
                                    SystemClock.sleep(300);
                                }
                            }
                            // Unchanged files are dropped unless overwrite mode is on; in
                            // overwrite mode every file is queued.
                            if (original.equals(tagger) && !isOverwriteMode) {
                                Timber.d("ztagger9: MA_MitarixAutotag - autotagged lyrics NOT CHANGED (not added to the queue) - %s", tagger.getTitle());
                            } else {
                                autotagList.add(tagger);
                                label = BaseActivity.this.getString(R.string.main_autotag_lyrics_found);
                                updateMessage(label, info.getTitle() + "  " + info.getArtist());
                                SystemClock.sleep(600);
                                Timber.d("ztagger9: MA_MitarixAutotag - autotagged lyrics CHANGED (added to the queue) - %s", tagger.getTitle());
                            }
                        } else if (isAutoTag) {
                            // Autotag mode: autotagged was just reset, so the lookup branch below
                            // runs for each file.
                            autotagged = false;
                            updateMessage(getString(R.string.main_autotag_files), (cntFiles + 1), paths.size(), info.getShortPath());

                            tagger = new TagUtil(BaseActivity.this.context).getTagInfo(info);
                            original = new Mp3InfoAdvanced(
                                    tagger.getId(),
                                    tagger.getPath(),
                                    tagger.getArtist(),
                                    tagger.getTitle(),
                                    tagger.getAlbum(),
                                    tagger.getGenre(),
                                    tagger.getYear(),
                                    tagger.getTrack(),
                                    tagger.getComment(),
                                    tagger.getAlbumArtist(),
                                    tagger.getComposer(),
                                    tagger.getDiscnumber(),
                                    tagger.getLyrics(),
                                    tagger.getSyncedLyrics(),
                                    tagger.getCoverURL(),
                                    tagger.getFileSize(),
                                    tagger.getDuration(),
                                    tagger.getSongId(),
                                    tagger.getCover());
                            tagger.setDuration(info.getDuration());
                            tagger.setFileSize(info.getFileSize());

                            if (autotagged) {
                                Timber.d("ztagger9: MA_Track Found %d.%s - %s -%s - parseiTunesJson ", cntFiles, tagger.getArtist(), tagger.getTitle(), tagger.getAlbum());
                            } else {
                                xml = "";
                                // The web searches need both artist and title. A file missing
                                // either goes straight to the fingerprint step.
                                if (!tagger.getArtist().isEmpty() && !tagger.getTitle().isEmpty()) {
                                    xml = getiTunesTracks(tagger, true);
                                    // A non-null result means getiTunesTracks' filtered XML held a
                                    // Track.
                                    trackInfoAdvanced = parseAutotagXml(tagger, xml);
                                    if (trackInfoAdvanced != null) {
                                        autotagged = true;
                                        BaseActivity.logEvent("MA_TrackFoundScript_IT");
                                        Timber.d("ztagger9: Tracks FOUND parseiTunesJson");
                                    } else {
                                        BaseActivity.logEvent("MA_TrackNotFoundScript_IT");
                                        Timber.d("ztagger9: Tracks NOT FOUND parseiTunesJson");
                                    }
                                    if(!autotagged){
                                        // Fallback service. A match whose album is set but does
                                        // not contain the tag's album is rejected, and continue
                                        // then skips the rest of this file, so it is not queued.
                                        xml = UtilBasic.getHttpContent(url = AUTOTAG_URL + "?artist=" + encodeQueryValue(tagger.getArtist()) + "&album=" + encodeQueryValue(tagger.getAlbum()) + "&tracktitle=" + encodeQueryValue(tagger.getTitle()));
                                        if(!xml.isEmpty()) {
                                            trackInfoAdvanced = parseAutotagXml(tagger, xml);
                                            if(trackInfoAdvanced!=null){
                                                if (!trackInfoAdvanced.getAlbum().isEmpty() && !trackInfoAdvanced.getAlbum().toLowerCase().contains(tagger.getAlbum().toLowerCase())) {
                                                    Timber.d("ztagger11: mitarixAutotag() - AUTOTAG_URL %s is not accepted ...", trackInfoAdvanced.getAlbum());
                                                    continue;
                                                }
                                                Timber.d("ztagger11: mitarixAutotag() - AUTOTAG_URL %s is GOOD accepted ...", trackInfoAdvanced.getAlbum());
                                                autotagged = true;
                                                BaseActivity.logEvent("MA_TrackFoundScript_Z");
                                                Timber.d("ztagger9: Tracks FOUND mitarix");
                                            } else {
                                                BaseActivity.logEvent("MA_TrackNotFoundScript_Z");
                                                Timber.d("ztagger9: Tracks NOT FOUND mitarix");
                                                autotagged = false;
                                            }
                                        }
                                    }
                                }
                                BaseActivity.logEvent("MA_TrackNotFoundAtAll");
                                Timber.d("ztagger9: MA_TrackNotFoundAtAll - parseiTunesJson");
                            }

                            // Fingerprint the file when the tag is incomplete, no match or no cover was found
                            if ((!autotagged && (tagger.getAlbum().isEmpty() || tagger.getTitle().isEmpty() || tagger.getArtist().isEmpty()))
                                    || trackInfoAdvanced == null || trackInfoAdvanced.getCoverURL().isEmpty()) {
                                // Fingerprinting runs when no match was found and the tag lacks
                                // album, title or artist, when there is no match at all, or when
                                // the match has no artwork. Example: a file matched with a cover
                                // skips this step; a match without a cover URL is still
                                // fingerprinted.
                                fingerprint =  AudioFingerPrint.Fingerprint.getFingerprintForFile(BaseActivity.this.context, tagger.getPath());

                                if (fingerprint!=null) {
                                    if (fingerprint.isValid()) {
                                        // The duration is turned into a string here and parsed
                                        // back to an int for the lookup.
                                        sduration = String.valueOf(fingerprint.getDuration());
                                        sfingerprint = fingerprint.getFingerprint();
                                        BaseActivity.logEvent("MA_FingerprintOK");
                                        Timber.d("ztagger9: MA_Fingerprint OK");

                                        if (!sfingerprint.isEmpty() && !sduration.isEmpty()) {
                                            AudioFingerPrint.AcusticID acustid = new AudioFingerPrint.AcusticID();
                                            // A recognized recording replaces the tag's title and
                                            // artist with cleaned values. The search is then
                                            // repeated, iTunes first and then the fallback
                                            // service, with the same album rule.
                                            if (acustid.getTrackInfo(Integer.parseInt(sduration), fingerprint.getFingerprint())) {
                                                BaseActivity.logEvent("MA_AcusticIdOk");
                                                Timber.d("ztagger9: MA_AcusticId OK");
                                                String title = AudioFingerPrint.AcusticID.getTitle();
                                                String artist = AudioFingerPrint.AcusticID.getArtist();
                                                String cleanedtitle = new UtilBasic(BaseActivity.this.context).cutParenthesis(title);
                                                String cleanedartist = new UtilBasic(BaseActivity.this.context).cutParenthesis(artist);

                                                tagger.setTitle(cleanedtitle);
                                                tagger.setArtist(cleanedartist);
                                                xml = "";
                                                if (!cleanedtitle.isEmpty() && !cleanedartist.isEmpty()) {
                                                    xml = getiTunesTracks(tagger, true);
                                                    trackInfoAdvanced = parseAutotagXml(tagger, xml);
                                                    if (trackInfoAdvanced != null) {
                                                        autotagged = true;

                                                        BaseActivity.logEvent("MA_TrackFoundScriptFingerprint_IT");
                                                        Timber.d("ztagger9: MA_Track FOUND iTunes");
                                                    } else {
                                                        BaseActivity.logEvent("MA_TrackNotFoundScriptFingerprint_IT");
                                                        Timber.d("ztagger9: MA_Track NOT FOUND iTunes");
                                                    }
                                                    if (!autotagged) {
                                                        xml = UtilBasic.getHttpContent(url = AUTOTAG_URL + "?artist=" + encodeQueryValue(tagger.getArtist()) + "&album=" + encodeQueryValue(tagger.getAlbum()) + "&tracktitle=" + encodeQueryValue(tagger.getTitle()));
                                                        if (!xml.isEmpty()) {
                                                            trackInfoAdvanced = parseAutotagXml(tagger, xml);
                                                            if (trackInfoAdvanced != null) {
                                                                if (!trackInfoAdvanced.getAlbum().isEmpty() && !trackInfoAdvanced.getAlbum().toLowerCase().contains(tagger.getAlbum().toLowerCase())) {
                                                                    Timber.d("ztagger11: mitarixAutotag() - AUTOTAG_URL %s is not accepted ...", trackInfoAdvanced.getAlbum());
                                                                    continue;
                                                                }
                                                                Timber.d("ztagger11: mitarixAutotag() - AUTOTAG_URL %s is GOOD accepted ...", trackInfoAdvanced.getAlbum());
                                                                autotagged = true;
                                                                BaseActivity.logEvent("MA_TrackFoundScriptFingerprint_Z");
                                                                Timber.d("ztagger9: MA_Track FOUND mitarix");

                                                                SystemClock.sleep(600);
                                                            } else {
                                                                autotagged = false;
                                                                BaseActivity.logEvent("MA_TrackNotFoundScriptFingerprint_Z");
                                                                Timber.d("ztagger9: MA_Track NOT FOUND mitarix");
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                BaseActivity.logEvent("MA_acusticIdNotFound");
                                                Timber.d("ztagger9: acusticId  didn't find the track");
                                            }
                                        }
                                    }else {   // Not valid fingerprint
                                        BaseActivity.logEvent("MA_FingerprintNotFound");
                                        Timber.d("ztagger9: MA_Fingerprint NOT OK");
                                    }
                                }
                            }

                            // Look up lyrics for the found track unless both kinds are already present
                            if (autotagged && !(!trackInfoAdvanced.getLyrics().isEmpty() && !trackInfoAdvanced.getSyncedLyrics().isEmpty() && !isOverwriteMode)) {
                                // After a match, lyrics are looked up for the tag unless the match
                                // already carries both kinds and overwrite mode is off. Found
                                // lyrics go onto the match, so the merge below copies them.
                                Mp3InfoAdvanced webLyricsAndCover = engine.getWebLyricsAndCover(tagger, 1);
                                if (webLyricsAndCover != null) {
                                    if (!webLyricsAndCover.getLyrics().isEmpty()) {
                                        trackInfoAdvanced.setLyrics(webLyricsAndCover.getLyrics());
                                    }
                                    if (!webLyricsAndCover.getSyncedLyrics().isEmpty()) {
                                        trackInfoAdvanced.setSyncedLyrics(webLyricsAndCover.getSyncedLyrics());
                                    }
                                    if (webLyricsAndCover.getLyrics().isEmpty() && webLyricsAndCover.getSyncedLyrics().isEmpty()) {
                                        label = BaseActivity.this.getString(R.string.main_autotag_lyrics_not_found);
                                    } else {
                                        label = BaseActivity.this.getString(R.string.main_autotag_lyrics_found);
                                    }
                                    updateMessage(label, info.getTitle() + "  " + info.getArtist());
                                    SystemClock.sleep(300);
                                }
                            }


                            if (!autotagged) {
                                BaseActivity.logEvent("MA_TrackNotFoundAtAll");
                                Timber.d("ztagger9: MA_TrackNotFoundAtAll");
                                updateMessage(getString(R.string.main_autotag_files_not_found), (cntFiles + 1), paths.size(), info.getShortPath());
                                SystemClock.sleep(100);
                            }


                            if (autotagged) {
                                updateMessage(getString(R.string.main_autotag_files_found), (cntFiles + 1), paths.size(), info.getShortPath());
                                SystemClock.sleep(100);
                                // A copy of the tag, carrying the list entry's size, duration and
                                // song id, receives the match's non-empty fields below. Empty
                                // fields in the match leave the tag's values.
                                tagger = new Mp3InfoAdvanced(
                                        tagger.getId(),
                                        tagger.getPath(),
                                        tagger.getArtist(),
                                        tagger.getTitle(),
                                        tagger.getAlbum(),
                                        tagger.getGenre(),
                                        tagger.getYear(),
                                        tagger.getTrack(),
                                        tagger.getComment(),
                                        tagger.getAlbumArtist(),
                                        tagger.getComposer(),
                                        tagger.getDiscnumber(),
                                        tagger.getLyrics(),
                                        tagger.getSyncedLyrics(),
                                        tagger.getCoverURL(),
                                        info.getFileSize(),
                                        info.getDuration(),
                                        info.getSongId(),
                                        tagger.getCover());


                                if (trackInfoAdvanced != null ) {
                                    if(!trackInfoAdvanced.getTitle().isEmpty())
                                        tagger.setTitle(trackInfoAdvanced.getTitle());
                                    if(!trackInfoAdvanced.getArtist().isEmpty())
                                        tagger.setArtist(trackInfoAdvanced.getArtist());
                                    if(!trackInfoAdvanced.getAlbum().isEmpty())
                                        tagger.setAlbum(trackInfoAdvanced.getAlbum());
                                    if(!trackInfoAdvanced.getGenre().isEmpty())
                                        tagger.setGenre(trackInfoAdvanced.getGenre());
                                    if(!trackInfoAdvanced.getYear().isEmpty())
                                        tagger.setYear(trackInfoAdvanced.getYear());
                                    if(!trackInfoAdvanced.getTrack().isEmpty())
                                        tagger.setTrack(trackInfoAdvanced.getTrack());
                                    if(!trackInfoAdvanced.getAlbumArtist().isEmpty())
                                        tagger.setAlbumArtist(trackInfoAdvanced.getAlbumArtist());
                                    if(!trackInfoAdvanced.getComposer().isEmpty())
                                        tagger.setComposer(trackInfoAdvanced.getComposer());
                                    if(!trackInfoAdvanced.getDiscnumber().isEmpty())
                                        tagger.setDiscnumber(trackInfoAdvanced.getDiscnumber());
                                    if(!trackInfoAdvanced.getLyrics().isEmpty())
                                        tagger.setLyrics(trackInfoAdvanced.getLyrics());
                                    if(!trackInfoAdvanced.getSyncedLyrics().isEmpty())
                                        tagger.setSyncedLyrics(trackInfoAdvanced.getSyncedLyrics());
                                    // The artwork is downloaded here; a failed download keeps the
                                    // existing cover.
                                    if (!trackInfoAdvanced.getCoverURL().isEmpty()) {
                                        Bitmap srcBmp = UtilBasic.getBitmapFromURL(trackInfoAdvanced.getCoverURL());
                                        if (srcBmp != null) {
                                            tagger.setCover(srcBmp);
                                        }
                                    }
                                }else{
                                    Timber.d("ztagger9: \nLA_MitarixAutotag - ERROR trackInfoAdvanced NULL\n");
                                }
                                Mp3Info info1 = paths.get(cntFiles);

                                // The selection entry is updated in place, so the list can show
                                // the new values before the file is written.
                                paths.get(cntFiles).setArtist(tagger.getArtist());
                                paths.get(cntFiles).setTitle(tagger.getTitle());
                                paths.get(cntFiles).setAlbum(tagger.getAlbum());
                                paths.get(cntFiles).setAlbumId(tagger.getComment());
                                paths.get(cntFiles).setGenre(tagger.getGenre());
                                paths.get(cntFiles).setSongId(tagger.getSongId());
                                paths.get(cntFiles).setArtist(tagger.getArtist());


                                // Only files that differ from original are queued, carrying the
                                // list entry's duration and size.
                                if (!original.equals(tagger)) {
                                    tagger.setDuration(info1.getDuration());
                                    tagger.setFileSize(info1.getFileSize());
                                    autotagList.add(tagger);
                                    Timber.d("ztagger9: MA_MitarixAutotag - autotagged CHANGED (added to the queue) - %s", tagger.getTitle());
                                } else {
                                    Timber.d("ztagger9: MA_MitarixAutotag - autotagged NOT CHANGED (not added to the queue) - %s", tagger.getTitle());
                                }
                            }
                        }
                    } catch (Exception e) {
                        Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                        Log.d("ztagger9:", "\nEXCEPTION " + e.getMessage() + "\n");
                    }
                }
           }

            @Override
            public void doUIAfter() {
                Timber.d("ztagger9 - ztagger - doUIAfter()");
                try {
                    // Releases the wake lock and the screen flag first, then writes only if
                    // something was queued and the run was not declined.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    BaseActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    if (currentActivity==0)  mp3ListAdapter.resetChecks(); else  listTrackAdapter.resetChecks();
                    if (!autotagList.isEmpty() && isRunning) {
                        new UtilBasic(BaseActivity.this.context).shortVibrate(50);
                        Mp3Info info;
                        Mp3InfoAdvanced tagger;
                        // autotagList holds only the changed files, so i is a queue index; that
                        // index is what the permission record keeps for updateFilesWithPermission.
                        for (int i = 0; i < autotagList.size(); i++) {
                            tagger = autotagList.get(i);
                            // autotagList holds only the changed files, so each one's entry in
                            // paths is found by its path.
                            info = paths.get(new UtilBasic(context).getListPosition(tagger.getPath(), paths));

                            info.setArtist(tagger.getArtist());
                            info.setTitle(tagger.getTitle());
                            info.setAlbum(tagger.getAlbum());
                            info.setGenre(tagger.getGenre());
                            info.setSongId(tagger.getSongId());
                            info.setArtist(tagger.getArtist());

                            // API 30 and later: the write waits for the request sent after the
                            // loop, and each queued file adds one to the trial count now.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                UriInfoPermission uriInfoPermission = new UriInfoPermission(null, 0, false);
                                uriInfoPermission.setUriPermission(provider.getMediaStoreFileUriId(tagger.getSongId()));
                                uriInfoPermission.setPosition(i);
                                uriInfoPermission.setIsPermitted(false);
                                uriInfoPermissions.add(uriInfoPermission);
                                BaseActivity.this.isBatchTagLimit(true);
                            } else {
                                UtilBasic utilBasic = new UtilBasic(context);
                                int listPosition = utilBasic.getListPosition(tagger.getPath(), provider.getTracks());
                                // Below API 30, each written file may trigger an interstitial at
                                // the default chance of 20 in 100.
                                BaseActivity.this.showInterstitialAd(0);
                                // Mode 0 writes the new tag; mode 1 drops the cover and also
                                // refreshes the MediaStore row and the trial count.
                                if (isAutoTag || isAddLyrics || isCoverDelete) {
                                    if(!isCoverDelete){
                                        new TagUtil(context).saveTag(tagger, 0);
                                    }else{
                                        new TagUtil(context).saveTag(tagger, 1);
                                        provider.updateMediaStoreMp3FileId(tagger.getSongId(), tagger.getPath(), tagger.getArtist(), tagger.getTitle(), tagger.getAlbum(), tagger.getYear(), tagger.getTrack(), tagger.getDuration());
                                        BaseActivity.this.isBatchTagLimit(true);
                                    }
                                } else if (isRemoveAllTags) {
                                    // Mode 3 is the remove-all write; the row's text fields are
                                    // blanked to match.
                                    new TagUtil(context).saveTag(tagger, 3);
                                    provider.updateMediaStoreMp3FileId(tagger.getSongId(), tagger.getPath(), "", "", "", "","", tagger.getDuration());
                                    BaseActivity.this.isBatchTagLimit(true);
                                }
                                if (isDeleteFiles) {
                                    // A deleted file leaves the provider's list and MediaStore,
                                    // and MainActivity updates its track count.
                                    boolean isFileDeleted = new FileUtil(context).deleteFile(tagger.getPath());
                                    if (isFileDeleted) {
                                        provider.getTracks().remove(listPosition);
                                        provider.deleteMediaStoreMp3FileId(tagger.getSongId());
                                        if(currentActivity==0)   MainActivity.getInstance().showStatusBarTrackCount();
                                    }
                                }
                            }
                        }
                        // Ask the user through the system dialog to approve writing the collected URIs
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            requestAudioWritePermissions( currentActivity);
                        }
                    }
                } catch (Exception e) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    Timber.d("ztagger9 - zortamaAutotag EXCEPTION %s ", e.getLocalizedMessage());
                }
            }
        });
    }


    /**
     * Starts PlayerActivity with the file paths of the checked tracks, in list order, and then
     * clears the checks.
     */
    private void startPlayer(int isManualView, int currentActivity) {
        if (currentActivity==0) {
            mp3ListAdapter = MainActivity.getInstance().getAdapter();
            paths = MainActivity.getInstance().adapter.getSelectedPaths();
        } else {
            listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
            paths = ListTrackActivity.getInstance().adapter.getSelectedPaths();
        }

        String actionbartitle = "Player...";
            List<String> pathsforplayer = new ArrayList<>();
            List<Mp3Info> infotoplayer;

            if (currentActivity==0)
                infotoplayer = mp3ListAdapter.getSelectedPaths();
            else
                infotoplayer = listTrackAdapter.getSelectedPaths();

            for (int cntTracks = 0; cntTracks < infotoplayer.size(); cntTracks++) {
                pathsforplayer.add( infotoplayer.get(cntTracks).getPath());
            }
            final Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("MP3LIST", (Serializable) pathsforplayer);
            intent.putExtra("PLAYERACTIONBARTITLE", actionbartitle);
            intent.putExtra("CALLEDFROMACTIVTY", "LISTTRACKACTIVITY");
            // The player screen opens without a transition animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            Timber.d("ztagger9: ListTrackAcitivty called player");
        if (currentActivity==0)
            mp3ListAdapter.resetChecks();
        else
            listTrackAdapter.resetChecks();
    }

    public void startRunningPlayer() {
        // Brings the player screen forward only when the service has a non-empty playlist and
        // foreground mode is on; otherwise the tap does nothing.
        if (mediaService != null && mediaService.getPlaylist() != null && isPlayerModeForeground && !mediaService.getPlaylist().isEmpty()) {
            Timber.d("ztagger8: setPlaylist().isEmpty()");
            final Intent   callIntentPlayer = new Intent(context, PlayerActivity.class);
            callIntentPlayer.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(callIntentPlayer);
            Timber.d("ztagger8: MainActivity startMusicPlayback");
        }
    }

    public boolean isPlayerRunning() {
        // True while the service holds a media player object, whether or not it is playing.
        if (MediaService.getMediaPlayer() != null) {
            Timber.d("ztagger8: mediaService TRUE");
            return  true;
        } else {
            Timber.d("ztagger8: mediaService FALSE");
            return false;
        }
    }


    /**
     * Sets up the bottom navigation: the player button, the pressed look of the active tab, and
     * the tab click handlers. track_type 0 marks the track tab; other values mark the tab matching
     * sortByTagLayoutType, and no tab when it matches none.
     */
    public void menuButtons(int track_type) {
        setPlayerButtonVisibility();

        Bitmap track_bitmap_pressed = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tracks_black_pressed);
        RoundedBitmapDrawable track_pressed = RoundedBitmapDrawableFactory.create(getResources(), track_bitmap_pressed);
        Bitmap album_bitmap_pressed = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_music_album_pressed);
        RoundedBitmapDrawable album_pressed = RoundedBitmapDrawableFactory.create(getResources(), album_bitmap_pressed);
        Bitmap artist_bitmap_pressed = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_artist_36px_pressed);
        RoundedBitmapDrawable artist_pressed = RoundedBitmapDrawableFactory.create(getResources(), artist_bitmap_pressed);
        Bitmap folder_bitmap_pressed = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder_music_36px_pressed);
        RoundedBitmapDrawable folder_pressed = RoundedBitmapDrawableFactory.create(getResources(), folder_bitmap_pressed);

        ImageButton trackbutton = (ImageButton) findViewById(R.id.btn_tracks);
        ImageButton artist = (ImageButton) findViewById(R.id.btn_artists);
        ImageButton album = (ImageButton) findViewById(R.id.btn_albums);
        ImageButton folder = (ImageButton) findViewById(R.id.btn_folders);
        FloatingActionMenu fabPlayer = (FloatingActionMenu) findViewById(R.id.fab_player);

        if(track_type==0){
            trackbutton.setImageDrawable(track_pressed);
        }else if(sortByTagLayoutType ==LAYOUT_ARTIST){
            artist.setImageDrawable(artist_pressed);
        }else if(sortByTagLayoutType ==LAYOUT_ALBUM){
            album.setImageDrawable(album_pressed);
        }else if(sortByTagLayoutType ==LAYOUT_FOLDER){
            folder.setImageDrawable(folder_pressed);
        }

        trackbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unless MainActivity is already on top, the screens above it close and the
                // provider's track list is cleared so MainActivity rebuilds it.
                String activityName = UtilBasic.getTopActivity(context);

                            Timber.d("ztagger10: com.mitarix.audiotagger.MainActivity ENTERED");
                            if(!activityName.equals("com.mitarix.audiotagger.MainActivity")){
                                Timber.d("ztagger10: com.mitarix.audiotagger.MainActivity OK TO SHOW");
                                // CLEAR_TOP with SINGLE_TOP closes the screens above an existing
                                // MainActivity and reuses it rather than creating a new one.
                                startActivity(new Intent(BaseActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                provider.deleteAllTracks();
                                BaseActivity.logEvent("buttonsTracks_MA");
                            }
                   }
        });

        // A tab already showing its layout ignores the click, apart from the logged event.
        artist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortByTagLayoutType!=LAYOUT_ARTIST){
                    startSortByTagActivityArtist();
                }
                BaseActivity.logEvent("buttonsArtist_MA");
            }
       });

            album.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     if (sortByTagLayoutType!=LAYOUT_ALBUM){
                         startSortByTagActivityAlbum();
                     }
                    BaseActivity.logEvent("buttonsSortByTag_MA");
                }
            });


            folder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sortByTagLayoutType!=LAYOUT_FOLDER){
                        startSortByTagActivityFolder();
                    }

                    BaseActivity.logEvent("buttonsFolders_MA");
                }
            });


            // The menu does not open on a tap: it is closed without animation and the running
            // player is shown instead.
            fabPlayer.setOnMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabPlayer.setIconAnimated(false);
                    fabPlayer.setAnimated(false);
                    fabPlayer.toggle(false);
                    startRunningPlayer();
                }
            });

        }


    /**
     * Returns the saved lyrics folder, or null when none is stored in the lyrics preferences file.
     */
    private Uri getSavedLyricsDirectoryUri() {
        String uriString = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_LYRICS_EXPORT_DIR_URI, null);
        if (uriString != null) {
            return Uri.parse(uriString);
        }
        return null;
    }

    /**
     * A null uri removes the stored folder. apply writes to disk in the background.
     */
    private void saveLyricsDirectoryUri(Uri uri) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (uri != null) {
            editor.putString(KEY_LYRICS_EXPORT_DIR_URI, uri.toString());
        } else {
            editor.remove(KEY_LYRICS_EXPORT_DIR_URI);
        }
        editor.apply();
    }
 }
