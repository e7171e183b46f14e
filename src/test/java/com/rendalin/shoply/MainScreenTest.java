/*
 * Robolectric tests of the outer screens. They cover the splash screen's camera-permission flow,
 * the premium and remove-ads dialogs, interstitials on tab switches, every drawer item, and how
 * billing results turn ads off. Purchases are simulated by building Purchase objects from JSON and
 * feeding them to AppBilling, so no store is reached. Lifecycles run through an
 * ActivityController, and pause().resume() stands in for another app open, which the day counter
 * in models.Settings counts.
 */
package com.rendalin.shoply;

import static com.rendalin.shoply.TestSupport.frame;
import static com.rendalin.shoply.TestSupport.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.rendalin.shoply.models.AdSettings;
import com.rendalin.shoply.models.AppBilling;
import com.rendalin.shoply.models.Functions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainScreenTest {

    Context context = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        frame();
    }

    void select(int tab) {
        MainActivity.bottomNav.setSelectedItemId(tab);
        frame();
    }

    void menu(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        frame();
    }

    Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    Purchase purchase(int state, boolean acknowledged) throws Exception {
        // Purchase parses its state, acknowledged flag and token from the JSON; the second
        // argument is the signature.
        return new Purchase("{\"purchaseState\":" + state + ",\"acknowledged\":" + acknowledged + ",\"purchaseToken\":\"token\"}", "");
    }

    SplashScreen splashAtVideoEnd() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Calling the video's completion listener directly makes the splash act as though its
        // video ended, without playing anything.
        shadowOf((VideoView) splash.findViewById(R.id.splash_vid)).getOnCompletionListener().onCompletion(null);
        return splash;
    }

    @Test
    public void splashAsksForCameraAndOpensMainWhenGranted() {
        // With the camera denied, the splash must ask for it under CAMERA_PERMISSION_REQ once the
        // video ends.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        SplashScreen splash = splashAtVideoEnd();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        assertEquals(SplashScreen.CAMERA_PERMISSION_REQ, shadowOf(splash).getLastRequestedPermission().requestCode);
        // A granted result starts MainActivity and finishes the splash.
        splash.onRequestPermissionsResult(SplashScreen.CAMERA_PERMISSION_REQ, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedCameraDialogEnablesInSettingsOrExits() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        SplashScreen splash = splashAtVideoEnd();
        splash.onRequestPermissionsResult(SplashScreen.CAMERA_PERMISSION_REQ, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The enable button opens this app's details page in system settings and finishes the
        // splash.
        dialog.findViewById(R.id.enable_camera_dialog).performClick();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.rendalin.shoply", settings.getDataString());
        assertTrue(splash.isFinishing());

        splash = splashAtVideoEnd();
        // Empty arrays, as when the request is interrupted, also bring up the dialog. Because the
        // exit click finishes this second splash, the dialog found must be the new one.
        splash.onRequestPermissionsResult(SplashScreen.CAMERA_PERMISSION_REQ, new String[0], new int[0]);
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_app_dialog).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void premiumDialogShowsConfigTextAndStartsPurchase() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Shoply Pro", ((TextView) dialog.findViewById(R.id.mainText)).getText().toString());
        assertEquals("Shop without ads and get more results on every search.", ((TextView) dialog.findViewById(R.id.descriptionText)).getText().toString());
        TextView removeAds = dialog.findViewById(R.id.removeAds);
        assertEquals("Remove Ads", removeAds.getText().toString());
        // Here the purchase flow ends cancelled, so a toast reports it and ads stay on.
        removeAds.performClick();
        assertEquals("Purchase Cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(AdSettings.showAds(context));
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void premiumDialogReturnsOnEveryThirdOpenOfTheDay() {
        com.rendalin.shoply.models.Settings settings = new com.rendalin.shoply.models.Settings(context);
        assertEquals("Jan 01, 2023", settings.getLastAppOpenDay());
        assertEquals(0, settings.getAppOpenCount());
        start();
        // The first open stores today's day string and counts 0 + 1 = 1 open, and the dialog is
        // shown.
        assertEquals(Functions.epochToDay(System.currentTimeMillis()), settings.getLastAppOpenDay());
        assertEquals(1, settings.getAppOpenCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        // Each pause and resume counts as one more open: count 2 shows no dialog, and the third
        // open shows the same Dialog object again.
        controller.pause().resume();
        assertEquals(2, settings.getAppOpenCount());
        assertFalse(dialog.isShowing());
        controller.pause().resume();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void interstitialShowsWhenMovingToScanOrProductFromAnotherTab() {
        start();
        final int[] shown = {0};
        // Counts show calls, so the test sees each interstitial display without loading a real ad.
        InterstitialAd recorder = new InterstitialAd() {
            @Override
            public void show(Activity activity) {
                shown[0]++;
            }
        };
        main.fullscreenAd = recorder;
        select(R.id.nav_scan);
        assertEquals(0, shown[0]);
        // Right after start, switching to Scan shows nothing, yet fullscreenAd no longer holds the
        // recorder.
        assertNotSame(recorder, main.fullscreenAd);

        select(R.id.nav_lists);
        main.fullscreenAd = recorder;
        // Moving from Lists to Product shows the ad once.
        select(R.id.nav_product);
        assertEquals(1, shown[0]);
        select(R.id.nav_lists);
        select(R.id.nav_scan);
        // The recorder is not set again before this switch, so the count of 2 shows it was still
        // fullscreenAd after its first show.
        assertEquals(2, shown[0]);
    }

    @Test
    public void drawerItemsDoWhatTheySay() {
        start();
        // The search item resets the stored scan result to shoply_null_code before opening the
        // Product tab.
        MainActivity.setScanResult("hello");
        menu(R.id.menu_search);
        assertEquals(R.id.nav_product, tab());
        assertEquals("shoply_null_code", MainActivity.getScanResult());
        menu(R.id.menu_lists);
        assertEquals(R.id.nav_lists, tab());
        menu(R.id.menu_scan);
        assertEquals(R.id.nav_scan, tab());

        menu(R.id.menu_contact);
        // Contact opens a chooser around an email intent whose selector is a bare mailto: intent.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("mailto:", email.getSelector().getDataString());
        menu(R.id.menu_rate_app);
        assertEquals("https://play.google.com/store/apps/details?id=com.rendalin.shoply", started().getDataString());
        menu(R.id.menu_settings);
        // Settings here resolves to com.rendalin.shoply.Settings in this package, not the models
        // class used in the day-count test.
        assertEquals(Settings.class.getName(), started().getComponent().getClassName());
        menu(R.id.menu_store);
        assertEquals("https://example.com", started().getDataString());
        menu(R.id.menu_more_apps);
        assertTrue(started().getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
        menu(R.id.menu_share_app);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.rendalin.shoply"));

        menu(R.id.removeAdMenu);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("One purchase removes all ads and adds 10 more results to every search.",
                ((TextView) dialog.findViewById(R.id.remove_ad_explain)).getText().toString());
        // The purchase button closes the dialog, and the flow then ends cancelled.
        dialog.findViewById(R.id.purchase_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Purchase Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportedPurchaseIsAcknowledgedAndRemovesAds() throws Exception {
        start();
        select(R.id.nav_lists);
        // While ads are on, the history and saved pages each hold one banner view in their ad
        // frames.
        assertEquals(1, ((FrameLayout) main.findViewById(R.id.history_ad_frame)).getChildCount());
        assertEquals(1, ((FrameLayout) main.findViewById(R.id.saved_ad_frame)).getChildCount());
        ShadowDialog.getLatestDialog().dismiss();

        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // An OK result carrying a purchased but unacknowledged purchase turns ads off at once.
        main.appBilling.onPurchasesUpdated(ok, Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED, false)));
        assertFalse(AdSettings.showAds(context));

        // Leaving and reopening the Lists tab rebuilds its pages, which then add no banners.
        select(R.id.nav_scan);
        select(R.id.nav_lists);
        assertEquals(0, ((FrameLayout) main.findViewById(R.id.history_ad_frame)).getChildCount());
        assertEquals(0, ((FrameLayout) main.findViewById(R.id.saved_ad_frame)).getChildCount());
        select(R.id.nav_scan);
        assertEquals(android.view.View.GONE, main.findViewById(R.id.removeAdButton).getVisibility());
        // Four further opens show no premium dialog for a user without ads.
        for (int open = 0; open < 4; open++)
            controller.pause().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void handlePurchasesTurnsAdsOffOnlyForPurchasedItems() throws Exception {
        // The activity is only constructed; no lifecycle step runs on it.
        AppBilling billing = new AppBilling(context, Robolectric.buildActivity(Activity.class).get());
        assertTrue(AdSettings.showAds(context));
        billing.handlePurchases(Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED, true)));
        assertFalse(AdSettings.showAds(context));
        // A pending purchase turns ads back on, so each call sets the flag from the list it is
        // given.
        billing.handlePurchases(Collections.singletonList(purchase(Purchase.PurchaseState.PENDING, false)));
        assertTrue(AdSettings.showAds(context));
        // A purchased item turns ads off whether or not it was acknowledged.
        billing.handlePurchases(Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED, false)));
        assertFalse(AdSettings.showAds(context));
    }

    @Test
    public void cartBannerOnlyWhileAdsAreOn() {
        start();
        select(R.id.nav_lists);
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.lists_pager)).setCurrentItem(2);
        frame();
        assertEquals(1, ((FrameLayout) main.findViewById(R.id.cart_ad_frame)).getChildCount());
        // The flag is changed directly, and the tab is rebuilt so that the cart page reads it
        // again.
        AdSettings.setShowAds(context, false);
        select(R.id.nav_scan);
        select(R.id.nav_lists);
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.lists_pager)).setCurrentItem(2);
        frame();
        assertEquals(0, ((FrameLayout) main.findViewById(R.id.cart_ad_frame)).getChildCount());
    }
}
