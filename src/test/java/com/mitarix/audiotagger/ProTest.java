package com.mitarix.audiotagger;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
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
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Issue 11: the Pro version, the licence, settings, about and rate, access to a memory card, the
 * permission helper, ads and the intro slides, from the running app. The app starts unregistered
 * and stays so.
 */
@RunWith(RobolectricTestRunner.class)
public class ProTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity main;

    @Before
    public void start() throws Exception {
        MediaStoreStub.serveSamples(tmp.newFolder());
        main = (MainActivity) Start.launch();
    }

    @Test
    public void buyProOpensTheCheckoutWithADeviceId() throws Exception {
        tap(R.id.nav_purchase);
        BillingActivity billing = started(BillingActivity.class);
        billing.findViewById(R.id.buyButton).performClick();
        assertTrue(billing.isFinishing());

        PurchaseActivity purchase = started(PurchaseActivity.class);
        String url = shadowOf((WebView) purchase.findViewById(R.id.webView)).getLastLoadedUrl();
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
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertFalse(registered());
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_purchase).isVisible());
    }

    @Test
    public void settingsAboutAndRateOpenFromTheDrawer() throws Exception {
        tap(R.id.nav_preference);
        PreferenceActivity settings = started(PreferenceActivity.class);
        settings.findViewById(R.id.pref_Lyrics).performClick();
        assertTrue(BaseActivity.isShowLyrics);

        tap(R.id.nav_about_us);
        AboutUsActivity about = started(AboutUsActivity.class);
        assertEquals("Version 1.2", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        tap(R.id.nav_rate_us);
        assertEquals(Uri.parse("market://details?id=com.mitarix.audiotagger"), shadowOf(main).getNextStartedActivity().getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store app here
        tap(R.id.nav_rate_us);
        assertEquals(main.getString(R.string.rate_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = VolumesShadow.class)
    public void settingsGrantWriteAccessToTheMemoryCard() throws Exception {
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
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        Intent chosen = new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(storage).receiveResult(picker.intent, Activity.RESULT_OK, chosen);

        assertEquals(tree, storage.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(storage.isFinishing());
    }

    @Test
    public void permissionRequestAnswersTheCallback() throws Exception {
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        AtomicReference<Boolean> answer = new AtomicReference<>();
        System.setProperty("robolectric.validateReceiverExportFlags", "true"); // as API 34 checks
        try {
            Permission.request(RuntimeEnvironment.getApplication(), permissions, answer::set);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }

        PermissionActivity asking = started(PermissionActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        asking.onRequestPermissionsResult(request.requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Start.settle();
        assertEquals(Boolean.TRUE, answer.get());
    }

    @Test
    public void bannerIsHidden() {
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void introSlidesInflateThreePages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new ViewPagerAdapter(activity));
        activity.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getChildCount());
    }

    /** A tap on an item of the main screen's drawer. */
    private void tap(int item) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        Start.settle();
    }

    /** The activity the app started last, created as the system does. */
    private static <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static boolean registered() {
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

        @RealObject
        private Context realContext;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            return reflector(FrameworkContext.class, realContext).getExternalFilesDirs(type);
        }
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface FrameworkContext {
        @Direct
        File[] getExternalFilesDirs(String type);
    }
}
