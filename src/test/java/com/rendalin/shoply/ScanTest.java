/*
 * Drives MainActivity's scan tab under Robolectric and checks how codes are found and stored. A
 * scan can come from live camera frames or from a picture picked in the gallery, and a found code
 * is saved to ScanDatabaseHelper and opens the product tab with a card. setUp points the search
 * URL at an empty local page and grants the camera permission. Each test then calls start, so the
 * activity is built and its posted work has run before the tab is used. pickFromGallery acts out
 * the whole gallery round trip: the chooser intent, a content Uri backed by a file, and the result
 * delivered to the activity. PlatformGetBitmap makes that Uri decode to the real picture.
 */
package com.rendalin.shoply;

import static com.rendalin.shoply.TestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.lifecycle.LiveData;

import com.google.zxing.BarcodeFormat;
import com.rendalin.shoply.Database.ScanDatabaseHelper;
import com.rendalin.shoply.models.AdSettings;
import com.rendalin.shoply.models.Scan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanTest.PlatformGetBitmap.class)
public class ScanTest {

    /** The platform's getBitmap, which decodes the picked stream; Robolectric's own gives a blank picture. */
    @Implements(MediaStore.Images.Media.class)
    public static class PlatformGetBitmap {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            // The stream is opened through the resolver, so a supplier registered for the Uri
            // provides the bytes. try-with-resources closes the stream after decoding.
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    Context context = RuntimeEnvironment.getApplication();
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Scanning needs the camera permission, and granting it up front keeps a permission prompt
        // from stopping the fragment.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // barcodes are looked up on an empty page of this machine
        TestSupport.remoteConfig("SEARCH_URL=" + TestSupport.serve("<html></html>") + "?q=\n");
    }

    /**
     * Clears both properties after every test, so the camera picture and config of one test cannot
     * reach the next.
     */
    @After
    public void tearDown() {
        System.clearProperty("camera.picture");
        System.clearProperty("remoteconfig.file");
    }

    void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work that setup posted, so the scan tab and its views exist before a
        // test touches them.
        ShadowLooper.idleMainLooper();
    }

    ScanFragment scanFragment() {
        return (ScanFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    String cardText(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    Scan newestScan() {
        // The first row of getAllData is the newest scan, as the history test shows. Columns 1 to
        // 3 are passed to the Scan constructor in its own argument order.
        Cursor data = new ScanDatabaseHelper(context).getAllData();
        data.moveToFirst();
        return new Scan(data.getString(1), data.getString(2), data.getString(3));
    }

    void pickFromGallery(File picture) {
        shadowOf(main).clickMenuItem(R.id.gallery);
        // Clicking the gallery item starts a chooser for result, and the chooser wraps the real
        // pick intent in EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // the gallery hands back a content Uri whose stream is the picture
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The supplier cannot throw a checked exception, so a missing file is rethrown as
        // UncheckedIOException.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(picture);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Handing back the chooser intent with RESULT_OK and the Uri as data delivers the result
        // as if the user had picked the picture.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void liveQrScanIsStoredAndOpensWebsiteCard() throws Exception {
        // Points the camera.picture property at a QR picture of the URL, for use as the camera's
        // frames.
        System.setProperty("camera.picture", TestSupport.codePicture(BarcodeFormat.QR_CODE, "https://example.com/item").getPath());
        ArrayList<Runnable> scans = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the test can count how many scans were
        // started before it runs one.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        start();
        // frames come every 100 ms; once the refresh interval has passed on the clock one scan
        // starts, however many frames come before it runs
        Thread.sleep(700);
        // Sleeping moves the real clock on, and idling moves the looper on by 300 ms, which is
        // about three frames.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, scans.size());
        scans.get(0).run();
        // Idling after the task has run delivers its result to the main thread, which switches the
        // tab and fills in the card.
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_product, tab());
        assertEquals("Website", cardText(R.id.product_place));
        assertEquals("https://example.com/item", cardText(R.id.product_price));
        assertEquals("https://example.com/item", newestScan().getCode());
        assertEquals("website", newestScan().getType());
    }

    @Test
    public void galleryBarcodeIsStoredAndOpensBarcodeCard() throws Exception {
        start();
        pickFromGallery(TestSupport.codePicture(BarcodeFormat.EAN_13, "4006381333931"));
        assertEquals(R.id.nav_product, tab());
        assertEquals("Barcode", cardText(R.id.product_place));
        assertEquals("4006381333931", cardText(R.id.product_price));
        assertEquals("barcode", newestScan().getType());
    }

    @Test
    public void galleryImageWithoutCodeSaysNotFound() throws Exception {
        start();
        File blank = File.createTempFile("blank", ".png");
        blank.deleteOnExit();
        // An all-black 200 by 200 PNG holds no code, so decoding must fail.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", blank);
        pickFromGallery(blank);
        assertEquals("QR/Barcode Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.nav_scan, tab());
        // A picture with no code leaves the scan tab open and stores nothing.
        assertEquals(0, new ScanDatabaseHelper(context).getAllData().getCount());
    }

    @Test
    public void flashTurnsTorchOnAndOff() {
        start();
        // The torch state is read from the fragment's bound camera. A value of 1 means on and 0
        // means off after each click.
        LiveData<Integer> torch = scanFragment().camera.getCameraInfo().getTorchState();
        shadowOf(main).clickMenuItem(R.id.flash);
        assertEquals(1, (int) torch.getValue());
        assertEquals("Flash On", ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.flash);
        assertEquals(0, (int) torch.getValue());
    }

    @Test
    public void flashWithoutFlashUnitIsUnavailable() {
        start();
        scanFragment().camera = new Camera() {
            public CameraControl getCameraControl() {
                // Throwing here fails the test if the flash click reaches camera control despite
                // hasFlashUnit returning false.
                throw new AssertionError("no torch without a flash unit");
            }

            public CameraInfo getCameraInfo() {
                return new CameraInfo() {
                    public boolean hasFlashUnit() {
                        return false;
                    }

                    public LiveData<Integer> getTorchState() {
                        return null;
                    }
                };
            }
        };
        shadowOf(main).clickMenuItem(R.id.flash);
        assertEquals("Flash Unavailable", ShadowToast.getTextOfLatestToast());

        // nor is there a flash before the camera is bound
        ShadowToast.reset();
        // With a null camera, the flash click must not dereference it and should show the same
        // toast.
        scanFragment().camera = null;
        shadowOf(main).clickMenuItem(R.id.flash);
        assertEquals("Flash Unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyKeepsThirtyScansNewestFirst() throws Exception {
        ScanDatabaseHelper db = new ScanDatabaseHelper(context);
        // Thirty stored scans start the history full, so the picked scan makes thirty-one before
        // any trim.
        for (int i = 0; i < 30; i++)
            db.insertScan(new Scan("code" + i, "1/1/2026 1:00 PM", "text"));
        start();
        pickFromGallery(TestSupport.codePicture(BarcodeFormat.QR_CODE, "fresh"));
        Cursor data = db.getAllData();
        // After the picked scan is added, the count stays at 30, and the new scan is the first
        // row.
        assertEquals(30, data.getCount());
        data.moveToFirst();
        assertEquals("fresh", data.getString(1));
        data.moveToLast();
        assertEquals("code28", data.getString(1));
    }

    @Test
    public void createScanTypesBarcodesWebsitesAndText() {
        ScanFragment fragment = new ScanFragment();
        assertEquals("barcode", fragment.createScan("4006381333931").getType());
        // The cases cover a 13-digit EAN, a short signed number, a 26-digit number typed as text,
        // a www address, text with an http link in it, and plain text.
        assertEquals("barcode", fragment.createScan("-5").getType());
        assertEquals("text", fragment.createScan("40063813339314006381333931").getType());
        assertEquals("website", fragment.createScan("www.example.com").getType());
        assertEquals("website", fragment.createScan("see http://x").getType());
        assertEquals("text", fragment.createScan("hello").getType());
    }

    @Test
    public void removeAdsButtonStartsPurchaseAndHidesOnceAdsAreRemoved() {
        start();
        View removeAds = main.findViewById(R.id.removeAdButton);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        // While ads are shown, the ad frame holds one child, and the remove-ads button is visible.
        assertEquals(1, ((FrameLayout) main.findViewById(R.id.camera_ad_frame)).getChildCount());
        removeAds.performClick();
        // Under Robolectric the purchase ends as cancelled, so ads stay on.
        assertEquals("Purchase Cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(AdSettings.showAds(context));

        AdSettings.setShowAds(context, false);
        // Switching away and back rebuilds the scan tab, so the view reads the new ad setting. The
        // button is then gone, and the ad frame is empty.
        MainActivity.bottomNav.setSelectedItemId(R.id.nav_product);
        ShadowLooper.idleMainLooper();
        MainActivity.bottomNav.setSelectedItemId(R.id.nav_scan);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.findViewById(R.id.removeAdButton).getVisibility());
        assertEquals(0, ((FrameLayout) main.findViewById(R.id.camera_ad_frame)).getChildCount());
    }
}
