package com.mitarix.audiotagger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.model.MusicProvider;
import com.mitarix.stubs.MediaStoreStub;
import com.mitarix.stubs.Start;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The Pro version, the licence, settings, about and rate, access to a memory card, the
 * permission helper, ads and the intro slides, from the running app. The app starts unregistered
 * and stays so.
 */
@RunWith(RobolectricTestRunner.class)
public class ProTest {

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so tracks a test renames or
     * rewrites never reach the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set anew by start() before every test; tap() always works on this activity's drawer.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // A new process, the app's first run: Robolectric keeps the app's static fields.
        if (MusicProvider.getInstance() != null) {
            // The provider singleton survives from an earlier test in the same process, and its
            // tracks would show up next to the new samples; it is null before the first launch.
            MusicProvider.getInstance().deleteAllTracks();
        }
        // This static flag would otherwise keep the previous test's value into the next launch.
        MainActivity.isPermissionsGranted = false;
        // Must come before the launch, so the media provider is registered and filled when the app
        // first queries it.
        MediaStoreStub.serveSamples(tmp.newFolder());
        main = (MainActivity) Start.launch();
    }

    @Test
    public void buyProOpensTheCheckoutWithADeviceId() throws Exception {
        tap(R.id.nav_purchase);
        BillingActivity billing = started(BillingActivity.class);
        billing.findViewById(R.id.buyButton).performClick();
        // The buy button hands off to the checkout page and closes the billing screen.
        assertTrue(billing.isFinishing());

        PurchaseActivity purchase = started(PurchaseActivity.class);
        String url = shadowOf((WebView) purchase.findViewById(R.id.webView)).getLastLoadedUrl();
        // The device id must have the 36 characters of a UUID in its text form, 32 hex digits plus
        // 4 hyphens.
        assertTrue(url, url.matches("https://store\\.payproglobal\\.com/checkout\\?.*&x-devid=[0-9a-f-]{36}"));
        assertFalse(registered());
    }

    @Test
    public void licencePageLeavesTheAppUnregistered() throws Exception {
        tap(R.id.nav_license);
        LicenseActivity licence = started(LicenseActivity.class);
        assertEquals("https://www.tagworks.example/license/",
                shadowOf((WebView) licence.findViewById(R.id.webView)).getLastLoadedUrl());

        licence.finish();
        // Finishing an activity here does not resume the one below it, so onResume is called by
        // hand so the main screen can rebuild its drawer from the registration state.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertFalse(registered());
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_purchase).isVisible());

        // the same entry in the drawer of the Artists screen
        main.findViewById(R.id.btn_artists).performClick();
        SortByTagActivity artists = started(SortByTagActivity.class);
        ((NavigationView) artists.findViewById(R.id.nav_view_sort_by_tag)).getMenu().performIdentifierAction(R.id.nav_license, 0);
        started(LicenseActivity.class);
    }

    @Test
    public void settingsAboutAndRateOpenFromTheDrawer() throws Exception {
        tap(R.id.nav_preference);
        PreferenceActivity settings = started(PreferenceActivity.class);
        settings.findViewById(R.id.pref_Lyrics).performClick();
        assertTrue(BaseActivity.isShowLyrics);
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, so an empty list
        // means no setting carries that text.
        for (String none : new String[]{"Show the player button", "Change the cover for all tracks of the album", "Show notifications"}) {
            ArrayList<View> found = new ArrayList<>(); // settings that change nothing are not offered
            settings.getWindow().getDecorView().findViewsWithText(found, none, View.FIND_VIEWS_WITH_TEXT);
            assertTrue(none, found.isEmpty());
        }
        settings.findViewById(R.id.pref_storage_permission).performClick();
        assertTrue(started(PermissionStorageActivity.class).isFinishing()); // no memory card: nothing to ask

        tap(R.id.nav_about_us);
        AboutUsActivity about = started(AboutUsActivity.class);
        assertEquals("Version 1.2", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        tap(R.id.nav_rate_us);
        assertEquals(Uri.parse("market://details?id=com.mitarix.audiotagger"), shadowOf(main).getNextStartedActivity().getData());
        // From here startActivity throws when no installed activity handles the intent, so the
        // second tap reaches the app's error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store app here
        tap(R.id.nav_rate_us);
        assertEquals(main.getString(R.string.rate_error), ShadowToast.getTextOfLatestToast());

        // "Show checkboxes": the rows show them when the list comes back, and back still leaves
        settings.findViewById(R.id.pref_Checkboxes).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        ListView list = main.findViewById(R.id.listViewTracks);
        // Row 1 is the second track, built by the adapter after the resume has read the changed
        // setting.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.check).getVisibility());
        // The first back press is taken by the screen; only the second finishes it.
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(shadows = VolumesShadow.class)
    public void settingsAndEditorGrantWriteAccessToTheMemoryCard() throws Exception {
        // With VolumesShadow these become the two entries of getExternalFilesDirs, the second
        // standing for a removable card.
        ShadowEnvironment.addExternalDir("emulated");
        ShadowEnvironment.addExternalDir("1234-5678"); // the memory card

        tap(R.id.nav_preference);
        PreferenceActivity settings = started(PreferenceActivity.class);
        settings.findViewById(R.id.pref_storage_permission).performClick();
        PermissionStorageActivity storage = started(PermissionStorageActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.main_dialog_title), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();

        ShadowActivity.IntentForResult picker = shadowOf(storage).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // "%3A" is an encoded colon, so the document id "1234-5678:" is the root of the card added
        // above.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        Intent chosen = new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Delivers the picker's answer to the activity under the request code it used for the
        // picker.
        shadowOf(storage).receiveResult(picker.intent, Activity.RESULT_OK, chosen);

        // The app must have taken a persistable grant on the chosen tree; it is the only one so
        // far.
        assertEquals(tree, storage.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(storage.isFinishing());

        // the editor: the save fails (the working copy cannot be made) and asks for the folder
        ListView list = main.findViewById(R.id.listViewTracks);
        // Clicks position 1 with id 1, the same row the settings test checked.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Mp3Activity editor = started(Mp3Activity.class);
        File track = new File(((Mp3Info) list.getAdapter().getItem(1)).getPath());
        // A directory with the track's file name in the app's files folder blocks a file of that
        // name, so the editor cannot make its working copy there.
        assertTrue(new File(editor.getFilesDir(), track.getName()).mkdirs());
        ((EditText) editor.findViewById(R.id.titleEdit)).setText("Renamed");
        editor.findViewById(R.id.track_save).performClick();
        // Grants the URIs of the last write request and hands RESULT_OK to the editor under that
        // request's code.
        MediaStoreStub.allowWriteRequest(editor);
        Start.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        picker = shadowOf(editor).getNextStartedActivityForResult();
        // The tree of the track's own folder on the card, e.g. document id "1234-5678:" followed
        // by the folder name.
        Uri music = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A" + track.getParentFile().getName());
        // Copying the earlier result keeps its read, write and persistable grant flags and only
        // swaps the URI.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent(chosen).setData(music));
        // The card root granted earlier is still persisted, so the new grant is looked for
        // anywhere in the list.
        assertTrue(editor.getContentResolver().getPersistedUriPermissions().stream().anyMatch(p -> p.getUri().equals(music)));
    }

    @Test
    public void permissionRequestAnswersTheCallback() throws Exception {
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        AtomicReference<Boolean> answer = new AtomicReference<>();
        // Set only around the request so receivers the helper registers are checked for an export
        // flag; the finally clears it even on failure.
        System.setProperty("robolectric.validateReceiverExportFlags", "true"); // as API 34 checks
        try {
            Permission.request(RuntimeEnvironment.getApplication(), permissions, answer::set);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }

        PermissionActivity asking = started(PermissionActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        // Granted before the result is delivered, so a later permission check by the app agrees
        // with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        asking.onRequestPermissionsResult(request.requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Start.settle();
        // The callback must have been called with true; null would mean it was never called.
        assertEquals(Boolean.TRUE, answer.get());
    }

    @Test
    public void bannerIsHidden() {
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void introSlidesShowOnceOnTheFirstRun() throws Exception {
        // The slides were shown during the launch in start(), so they are the latest dialog.
        AlertDialog slides = (AlertDialog) ShadowDialog.getLatestDialog();
        // The pager is the only child of the dialog's custom view container.
        ViewPager pager = (ViewPager) ((ViewGroup) slides.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the three slides.
        pager.setCurrentItem(2); // as a swipe does
        // Running the main looper lets the pager lay out the new page before its text is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> last = new ArrayList<>();
        pager.findViewsWithText(last, "Browse your music", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, last.size());
        slides.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertFalse(slides.isShowing());
        // The subtitle counts the tracks served from the copied samples once the slides are
        // closed.
        assertEquals("Songs: 5", main.getSupportActionBar().getSubtitle());

        Start.launch(); // the next start
        // The same dialog object still being latest shows the second launch opened no new slides.
        assertSame(slides, ShadowDialog.getLatestDialog());
    }

    /** A tap on an item of the main screen's drawer. */
    private void tap(int item) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        // Settling after the tap lets the app finish starting whatever the item opens before
        // started() looks for it.
        Start.settle();
    }

    /** The activity the app started last, created as the system does. */
    private static <T extends Activity> T started(Class<T> type) {
        // Takes the intent off the queue, so each call sees the next started activity and a second
        // call for the same start fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the views exist and the
        // activity has taken the intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static boolean registered() {
        // The flag in memory or the stored preference; false if the preference is absent.
        return BaseActivity.isRegistered() || PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).getBoolean("pref_Registered", false);
    }

    /**
     * A phone's storage volumes, each its app files folder, as the framework's own
     * getExternalFilesDirs lists them from the volumes the host reports
     * (ShadowEnvironment.addExternalDir), in place of Robolectric's single folder. The media
     * stand-in's grants stay.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class VolumesShadow extends MediaStoreStub.GrantShadow {

        /**
         * The ContextImpl this shadow replaces methods of.
         */
        @RealObject
        private Context realContext;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // Calls the real framework method through the reflector, so the list comes from the
            // volumes added with addExternalDir instead of Robolectric's single folder.
            return reflector(FrameworkContext.class, realContext).getExternalFilesDirs(type);
        }
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface FrameworkContext {
        @Direct
        File[] getExternalFilesDirs(String type);
    }
}
