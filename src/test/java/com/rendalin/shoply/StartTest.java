/*
 * One test follows the app's start from the launcher intent through SplashScreen into
 * MainActivity, building each activity with Robolectric from the intent the step before produced.
 * Native graphics mode makes the final draw give real pixels, and the qualifiers fix the screen at
 * 360 by 640 dp at xhdpi, twice mdpi density, so the saved PNG is 720 by 1280 pixels. The picture
 * is written under target, relative to the working directory.
 */
package com.rendalin.shoply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user does: the launcher SplashScreen plays the intro to its end and, with
 * the camera allowed, opens MainActivity on the Scan tab. Saves a screenshot of that screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void splashPlaysIntroThenOpensScanTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so the app finds the camera already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The package manager resolves the manifest's launcher entry, which must name
        // SplashScreen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        VideoView video = splash.findViewById(R.id.splash_vid);
        Uri intro = Uri.parse(shadowOf(video).getVideoURIString());
        assertEquals("android.resource", intro.getScheme());
        assertEquals("intro", app.getResources().getResourceEntryName(Integer.parseInt(intro.getLastPathSegment())));
        // Calling the listener stands for the video reaching its end; the MediaPlayer argument is
        // null.
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        // The splash's startActivity is only recorded; that intent then builds MainActivity so its
        // extras carry over.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs work posted to the main looper, such as a fragment commit, before the tab and
        // fragment are checked.
        ShadowLooper.idleMainLooper();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.nav_scan, nav.getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ScanFragment);
        assertEquals("Shoply", ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());
        // the status bar keeps light icons over the green toolbar
        assertEquals(0, main.getWindow().getInsetsController().getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);

        View screen = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The target folder must exist, or FileOutputStream throws FileNotFoundException.
        File file = new File("target/shoply-start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the Scan tab: " + file);
    }
}
