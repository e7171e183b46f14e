/*
 * Runs the main screen: a bottom bar swaps scan, product and list fragments into one container,
 * and a side drawer logs an analytics event per item before switching tab, opening a chooser,
 * browser or store page, the ad-removal dialog or settings. At creation it caches remote-config
 * values and starts the consent flow, which initializes the mobile ads SDK once ads may be
 * requested and loads an interstitial into fullscreenAd. That ad is shown when the user moves to
 * the scan or product tab from another tab, and its callbacks clear the field and load the next
 * one after dismissal. Static fields keep the last scan result, a product list and the navigation
 * views reachable without an instance. Each resume counts same-day opens and shows the upgrade
 * dialog to normal users when the count hits a multiple of the configured frequency.
 */
package com.rendalin.shoply;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rendalin.shoply.WebScrape.Product;
import com.rendalin.shoply.models.AdSettings;
import com.rendalin.shoply.models.AnalyticsLog;
import com.rendalin.shoply.models.AppBilling;
import com.rendalin.shoply.models.Functions;
import com.rendalin.shoply.models.RemoteConfiguration;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {

    static final int HISTORY_LIMIT = 30;
    /**
     * Static, so any code can call setSelectedItemId on it; that call runs navListener exactly as
     * a tap would, including its analytics and ad logic.
     */
    public static BottomNavigationView bottomNav;
    /**
     * The string "shoply_null_code" marks that no scan is stored; it is set on launch and by the
     * drawer search item, and ProductFragment receives whatever value is here when its tab opens.
     */
    static String scanResult = "shoply_null_code";
    /**
     * Static list shared by every instance of the activity; in this class only clearProducts
     * touches it.
     */
    static ArrayList<Product> products = new ArrayList<>();
    static ActionBarDrawerToggle mDrawerToggle;
    static DrawerLayout drawer;
    static Toolbar toolbar;
    /**
     * True only between onAdShowedFullScreenContent and the ad's dismissal or failure; onCreate
     * and onResume also reset it to false.
     */
    static boolean AD_SHOWING;
    /**
     * Guards initializeMobileAdsSdk, which is reached both from the consent callback and directly
     * in requestConsentForm, so the SDK is initialized at most once per activity instance.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    RemoteConfiguration config;
    double dialogChance;
    com.rendalin.shoply.models.Settings settings;
    AnalyticsLog log;
    AppBilling appBilling;
    /**
     * Starts empty and is replaced by config.getWebsite() in onCreate; the drawer's store item
     * opens it in a browser.
     */
    String featuredUrl = "";
    String adExplainText = "";
    private TextView adRemovalExplain;
    private Button cancelPurchase, purchaseAdRemoval;
    /**
     * Holds a loaded interstitial or null; set in onAdLoaded and cleared on dismissal, on failure
     * to show and on failure to load.
     */
    InterstitialAd fullscreenAd;
    RelativeLayout mainScreen;
    NavigationView navigationView;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * One dialog shared by showPremium and adRemovalDialog; each call replaces its content view,
     * so only one of the two layouts can be on screen at a time.
     */
    private Dialog adsDialog;

    private ConsentInformation consentInformation;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    public NavigationBarView.OnItemSelectedListener navListener = new NavigationBarView.OnItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
            Fragment selectedFragment = null;
            boolean change = true;
            Bundle bundle = new Bundle();
            switch (menuItem.getItemId()) {
                case R.id.nav_scan:
                    bundle.putString("log_description", "Open scanner");
                    mFirebaseAnalytics.logEvent("BOTTOM_BAR_SCAN", bundle);
                    selectedFragment = new ScanFragment();
                    // change is false when the container already holds a fragment of this type, so
                    // reselecting the current tab does not rebuild it.
                    change = !(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ScanFragment);

                    // Shows the ad only when one is loaded, the user is arriving from another tab
                    // and AdSettings allows ads; otherwise loadAd starts a new request. Example:
                    // tapping scan while already on scan gives change false and a false condition,
                    // so only loadAd runs.
                    if (fullscreenAd != null && !(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ScanFragment)) {
                        if (AdSettings.showAds(getApplicationContext()))
                            fullscreenAd.show(MainActivity.this);
                        else
                            loadAd();
                    } else loadAd();
                    break;
                case R.id.nav_product:
                    bundle.putString("log_description", "Open product tab");
                    mFirebaseAnalytics.logEvent("BOTTOM_BAR_PRODUCT", bundle);
                    selectedFragment = new ProductFragment();
                    Bundle args = new Bundle();
                    // The product tab gets the current scan result under "ScanResults"; after a
                    // scan this is the scanned code, otherwise the null-code marker.
                    args.putString("ScanResults", scanResult);
                    selectedFragment.setArguments(args);
                    change = !(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProductFragment);

                    // Same ad rule as the scan tab, keyed on ProductFragment already being in the
                    // container.
                    if (fullscreenAd != null && !(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProductFragment)) {
                        if (AdSettings.showAds(getApplicationContext()))
                            fullscreenAd.show(MainActivity.this);
                        else
                            loadAd();
                    } else loadAd();
                    break;
                case R.id.nav_lists:
                    bundle.putString("log_description", "Open Lists");
                    mFirebaseAnalytics.logEvent("BOTTOM_BAR_LISTS", bundle);
                    selectedFragment = new ListsFragment();
                    // The lists tab neither shows nor requests an interstitial.
                    change = !(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ListsFragment);
                    break;
            }
            // The fragment is replaced after the ad's show call, so the swap happens behind the
            // interstitial.
            if (change)
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, selectedFragment).commit();
            // Returning true for any item keeps the tapped item highlighted in the bar.
            return true;
        }
    };
    NavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            Bundle bundle = new Bundle();
            switch (item.getItemId()) {
                case R.id.menu_search:
                    bundle.putString("log_description", "Search for Product");
                    mFirebaseAnalytics.logEvent("MENU_PRODUCT_SEARCH", bundle);
                    // The drawer is closed first so the target tab is visible once navListener
                    // runs.
                    if (drawer.isDrawerOpen(GravityCompat.START))
                        drawer.closeDrawer(GravityCompat.START);
                    // Resetting to the null-code marker makes the product tab open without a
                    // scanned code rather than with the previous one.
                    scanResult = "shoply_null_code";
                    // Goes through navListener, so this path also logs BOTTOM_BAR_PRODUCT and may
                    // show the interstitial.
                    bottomNav.setSelectedItemId(R.id.nav_product); // Programmatically go to product tab to start product search
                    break;
                case R.id.menu_lists:
                    bundle.putString("log_description", "View Lists");
                    mFirebaseAnalytics.logEvent("MENU_LISTS", bundle);
                    if (drawer.isDrawerOpen(GravityCompat.START))
                        drawer.closeDrawer(GravityCompat.START);
                    bottomNav.setSelectedItemId(R.id.nav_lists); // Programmatically go to lists tab
                    break;
                case R.id.menu_scan:
                    bundle.putString("log_description", "Open scanner");
                    mFirebaseAnalytics.logEvent("MENU_SCAN", bundle);
                    if (drawer.isDrawerOpen(GravityCompat.START))
                        drawer.closeDrawer(GravityCompat.START);
                    bottomNav.setSelectedItemId(R.id.nav_scan); // Programmatically go to scan tab
                    break;
                case R.id.menu_contact:
                    // Logged through AnalyticsLog, not mFirebaseAnalytics like the other items.
                    log.logEvent("EMAIL_DEV", "contacting developer clicked");
                    // The mailto: selector limits the chooser to email apps, while the ACTION_SEND
                    // intent carries the recipient, subject and empty body.
                    Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                    selectorIntent.setData(Uri.parse("mailto:"));
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The recipient address comes from remote configuration.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{config.getEmail()});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Shoply App Feedback");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.setSelector(selectorIntent);
                    startActivity(Intent.createChooser(emailIntent, "Send email"));
                    break;
                case R.id.menu_rate_app:
                    bundle.putString("log_description", "Rate shoply clicked");
                    mFirebaseAnalytics.logEvent("MENU_RATE_APP", bundle);
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.rendalin.shoply");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                    break;
                case R.id.removeAdMenu:
                    bundle.putString("log_description", "remove ads menu item");
                    mFirebaseAnalytics.logEvent("REMOVE_ADS", bundle);
                    adRemovalDialog();
                    break;
                case R.id.menu_settings:
                    bundle.putString("log_description", "go to settings");
                    mFirebaseAnalytics.logEvent("MENU_SETTINGS", bundle);
                    // Settings.class here is the activity in this package, not the models.Settings
                    // helper stored in the settings field.
                    startActivity(new Intent(getApplicationContext(), Settings.class));
                    break;
                case R.id.menu_store:
                    bundle.putString("log_description", "developer content clicked");
                    mFirebaseAnalytics.logEvent("FEATURED_CONTENT_CLICKED", bundle);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    // featuredUrl is the remote-config website read in onCreate.
                    browserIntent.setData(Uri.parse(featuredUrl));
                    startActivity(browserIntent);
                    break;
                case R.id.menu_more_apps:
                    bundle.putString("log_description", "browse more apps");
                    mFirebaseAnalytics.logEvent("MENU_MORE_APPS", bundle);
                    browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789"));
                    startActivity(browserIntent);
                    break;
                case R.id.menu_share_app:
                    bundle.putString("log_description", "Sharing app");
                    mFirebaseAnalytics.logEvent("MENU_SHARE_APP", bundle);
                    // Any exception thrown while building or starting the share chooser is caught
                    // and ignored, leaving the user on the current screen.
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        String shareBody = "Shoply: Shop Smarter with Shoply's Barcode and QR Scanner \ud83d\uded2!! Download on Google Play:\nhttps://play.google.com/store/apps/details?id=com.rendalin.shoply";
                        String shareSub = "Shoply";
                        share.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                        share.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(share, "Share App"));
                    } catch (Exception e) {
                    }
                    break;
            }
            // Returns true for every id, including ones no case handles.
            return true;
        }
    };

    /**
     * Read by other code to get the code stored by the last scan; the null-code marker means none.
     */
    public static String getScanResult() {
        return scanResult;
    }

    public static void setScanResult(String scanResult) {
        MainActivity.scanResult = scanResult;
    }

    /**
     * Empties the static list shared across instances.
     */
    public static void clearProducts() {
        products.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so it is
        // requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1022);
        config = new RemoteConfiguration(this);
        log = new AnalyticsLog(this);
        appBilling = new AppBilling(this, this);
        adsDialog = new Dialog(this);
        settings = new com.rendalin.shoply.models.Settings(this);

        AD_SHOWING = false;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this); //Obtain the FirebaseAnalytics instance
        // Config values are read once here; later remote-config changes are not picked up until
        // the activity is created again.
        dialogChance = config.getRemoveAdFreq();
        adExplainText = config.getRemoveAdExplain();
        featuredUrl = config.getWebsite();

        getWindow().setNavigationBarColor(getResources().getColor(R.color.gray));
        scanResult = "shoply_null_code"; // User just launched the app, so there shouldn't be any scan results stored
        bottomNav = findViewById(R.id.bottom_navigation);
        // Must be attached before any setSelectedItemId call, since the drawer items depend on it
        // to swap fragments.
        bottomNav.setOnItemSelectedListener(navListener);

        navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps the drawer icons in their own colors instead of the theme tint.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(navigationItemSelectedListener);

        // Apply insets to bottom nav
        mainScreen = findViewById(R.id.mainScreen);
        Functions.applyEdgeToEdge(this, mainScreen, false, bottomNav);
        // Show cached full screen ad, otherwise request ad consent
        if (fullscreenAd != null && AdSettings.showAds(getApplicationContext()))
            showMainAd();
        else
            requestConsentForm();
        // Normal users see the premium dialog on every creation of the activity, independent of
        // the daily count in onResume.
        if (settings.isNormalUser()) {
            showPremium();
        }
        // Starts on the scan tab on every creation, replacing any fragment the container held.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ScanFragment()).commit();

        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation button to the drawer; only the open callback
        // is extended.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Hide keyboard if visible
                View view = MainActivity.this.getCurrentFocus();
                if (view != null) {
                    // Closing the keyboard and clearing focus keeps the soft keyboard from
                    // covering the drawer when a text field had focus.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    view.clearFocus();
                }
                super.onDrawerOpened(drawer);
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        drawer.addDrawerListener(mDrawerToggle);
        // Syncs the toolbar icon with the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it reach the default
        // back handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // Coming back to the activity always starts with the drawer closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);

        AD_SHOWING = false;
        // Today's day string is compared with the stored last-open day to decide between resetting
        // and incrementing the count.
        String today = Functions.epochToDay(System.currentTimeMillis());
        String lastAppOpenDay = settings.getLastAppOpenDay();
        // When the stored day equals this fixed string, normal users get the premium dialog on
        // this resume as well.
        if (lastAppOpenDay.equals("Jan 01, 2023") && settings.isNormalUser()) {
            showPremium();
        }
        // Example: the first resume of a new day stores the day and sets the count to 1; with an
        // upgrade frequency of 3, the second same-day resume makes it 2 and the third makes it 3,
        // and 3 % 3 == 0 shows the dialog.
        if (!today.equals(lastAppOpenDay)) {
            settings.setLastAppOpenDay();
            settings.setAppOpenCount(1);
        } else {
            settings.incrementAppOpenCount();
            if (settings.getAppOpenCount() % config.getUpgradeFreq() == 0 && settings.isNormalUser()) {
                // Skips the dialog if adsDialog is already visible, such as the one onCreate just
                // opened.
                if (!adsDialog.isShowing())
                    showPremium();
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void showPremium() {
        adsDialog.setContentView(R.layout.dialog_pro);
        // The transparent window background lets the layout's own shape show without the default
        // dialog frame.
        adsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView close = adsDialog.findViewById(R.id.close);
        TextView mainText = adsDialog.findViewById(R.id.mainText);
        TextView descText = adsDialog.findViewById(R.id.descriptionText);
        Button removeAds = adsDialog.findViewById(R.id.removeAds);
        // Title, description and button label all come from remote configuration.
        mainText.setText(config.getProTitle());
        descText.setText(config.getProDescription());
        removeAds.setText(config.getProButton());
        removeAds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts billing but leaves this dialog open, unlike the ad-removal dialog, which
                // dismisses first.
                log.logEvent("PREMIUM_DIALOG_PURCHASE", "impulse remove ads press!");
                appBilling.startPurchase();
            }

        });
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adsDialog.dismiss();
            }

        });
        // This listener stays on the shared dialog until replaced, so it also fires when the
        // ad-removal layout is later dismissed.
        adsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                log.logEvent("PREMIUM_DIALOG_DISMISS", "impulse remove ads dismissed");
            }
        });
        // Avoids a second show call when the dialog is already on screen.
        if (!adsDialog.isShowing())
            adsDialog.show();
    }

    /**
     * Lets code holding the activity start the ad-removal purchase through the same appBilling
     * instance.
     */
    public void startPurchase() {
        appBilling.startPurchase();
    }

    private void adRemovalDialog() {
        adsDialog.setContentView(R.layout.remove_ad);
        cancelPurchase = adsDialog.findViewById(R.id.cancel_purchase);
        purchaseAdRemoval = adsDialog.findViewById(R.id.purchase_button);
        adRemovalExplain = adsDialog.findViewById(R.id.remove_ad_explain);
        adsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The explanation text is the remote-config value cached in onCreate.
        adRemovalExplain.setText(adExplainText);
        cancelPurchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //write to firebase
                Bundle bundle = new Bundle();
                bundle.putString("log_description", "cancel remove ads");
                mFirebaseAnalytics.logEvent("CANCEL_PURCHASE_REMOVE_ADS", bundle);
                // Cancelling only logs and closes; no billing call is made.
                adsDialog.dismiss();
            }

        });
        purchaseAdRemoval.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //write to firebase
                Bundle bundle = new Bundle();
                bundle.putString("log_description", "launched billing flow remove ads");
                mFirebaseAnalytics.logEvent("PURCHASE_REMOVE_ADS", bundle);
                //dismiss
                adsDialog.dismiss();
                //start the purchase
                appBilling.startPurchase();
            }
        });
        // Unlike showPremium, this shows without an isShowing check.
        adsDialog.show();
    }

    private void requestConsentForm() {
        // Consent is requested with the user not tagged as under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Asynchronous: on success the consent form is loaded and shown only if required, and on
        // failure the error is logged with no retry.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAndShowError -> {
                                // Even after a form error the code still checks canRequestAds,
                                // since consent stored earlier may still allow ads.
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w(
                                            "UMP_CONSENT",
                                            String.format(
                                                    "%s: %s",
                                                    loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));
                                }

                                // Consent has been gathered.
                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdk();
                                }
                            });
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w(
                            "UMP_CONSENT",
                            String.format(
                                    "%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                });

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            // This can run before the asynchronous update finishes; the atomic flag makes the
            // later call from the callback a no-op.
            initializeMobileAdsSdk();
        }
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the old value, so only the first call sees false and goes on; every
        // later call returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        MobileAds.initialize(
                this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        // Ads are loaded only if AdSettings allows them for this context; an
                        // exception from loadAd is caught and ignored.
                        if (AdSettings.showAds(getApplicationContext())) {
                            try {
                                loadAd();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
    }

    /**
     * Shows a loaded ad when ads are allowed; in any other case it requests one instead.
     */
    public void showMainAd() {
        if (fullscreenAd != null && AdSettings.showAds(getApplicationContext())) {
            fullscreenAd.show(this);
        } else loadAd();
    }

    /**
     * Each call starts a new load and overwrites fullscreenAd when it finishes, so with
     * overlapping calls the last to finish is kept.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit id comes from the fullscreenAd string resource.
        String fullscreenId = getResources().getString(R.string.fullscreenAd);
        InterstitialAd.load(getApplicationContext(), fullscreenId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                fullscreenAd = interstitialAd;
                fullscreenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // After a dismissal the field is cleared and the next ad is requested, so
                        // one is ready for the next tab switch.
                        fullscreenAd = null;
                        AD_SHOWING = false;
                        loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // No reload here; with the field null, the next scan or product tap falls
                        // into the loadAd branch instead.
                        fullscreenAd = null;
                        AD_SHOWING = false;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        AD_SHOWING = true;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // A failed load leaves the field null, so later tab switches keep calling loadAd
                // until one succeeds.
                fullscreenAd = null;
                AD_SHOWING = false;
            }
        });
    }
}
