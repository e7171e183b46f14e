/*
 * Robolectric tests that drive the Settings screen with clicks and lifecycle steps, then check its
 * views, toasts, dialogs, started intents and stored data. JUnit makes a new test object for each
 * test, so the field initializers build and resume a fresh Settings activity every time. The
 * vibrate test reads the saved choice through the static Settings.canVibrate, and the erase test
 * fills the scan, saved and cart databases before it confirms the dialog.
 */
package com.rendalin.shoply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.rendalin.shoply.Database.CartDatabaseHelper;
import com.rendalin.shoply.Database.SavedDatabaseHelper;
import com.rendalin.shoply.Database.ScanDatabaseHelper;
import com.rendalin.shoply.WebScrape.Product;
import com.rendalin.shoply.models.Scan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Context context = RuntimeEnvironment.getApplication();
    /**
     * setup() takes the activity through create, start and resume, so its views exist when a test
     * begins; the controller is kept so a test can pause it.
     */
    ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
    Settings settings = controller.get();

    /**
     * Throws ClassCastException if id names a view that is not a TextView.
     */
    String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void vibrateToggleIsSavedOnPause() {
        SwitchCompat vibrate = settings.findViewById(R.id.vibrate_switch);
        assertTrue(vibrate.isChecked());
        assertEquals("Vibrate: On", text(R.id.vibrate_text));
        // The click goes to the card, not the switch, and must still flip the switch, its label
        // and its icon.
        settings.findViewById(R.id.vibrate_card).performClick();
        assertFalse(vibrate.isChecked());
        assertEquals("Vibrate: Off", text(R.id.vibrate_text));
        assertEquals(R.drawable.ic_vibrate_off, shadowOf(((ImageView) settings.findViewById(R.id.settings_vibrate_image)).getDrawable()).getCreatedFromResId());
        // Still true here because the choice is only stored on pause, as the next two lines show.
        assertTrue(Settings.canVibrate(context));
        controller.pause();
        assertFalse(Settings.canVibrate(context));

        // A second activity, built after the pause, must read the stored Off back into its switch.
        controller = Robolectric.buildActivity(Settings.class).setup();
        assertFalse(((SwitchCompat) controller.get().findViewById(R.id.vibrate_switch)).isChecked());
    }

    @Test
    public void eraseAllDataAsksThenEmptiesEveryDatabase() {
        // One row in each database gives the erase something to remove from all three.
        new ScanDatabaseHelper(context).insertScan(new Scan("1", "d", "barcode"));
        new SavedDatabaseHelper(context).insertProduct(new Product("a", "$1", "p", "", "", false, 0));
        new CartDatabaseHelper(context).insertProduct(new Product("a", "$1", "p", "", "", false, 0));
        settings.findViewById(R.id.deleteAll_Card).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Erase All Data", ((TextView) dialog.findViewById(R.id.clear_title_dialog)).getText().toString());
        dialog.findViewById(R.id.confirm_clear).performClick();
        assertEquals("Data Erased", ShadowToast.getTextOfLatestToast());
        // New helper objects open the same databases, so these counts show what is stored.
        assertEquals(0, new ScanDatabaseHelper(context).getAllData().getCount());
        assertEquals(0, new SavedDatabaseHelper(context).getAllProducts().size());
        assertEquals(0, new CartDatabaseHelper(context).getAllProducts().size());
    }

    @Test
    public void cardsAndLinksDoTheirActions() {
        // The expected text matches the USER_CANCELED code that BillingClient.launchBillingFlow
        // reports to its listener.
        settings.findViewById(R.id.remove_ad_card).performClick();
        assertEquals("Purchase Cancelled", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.privacy_policy).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the one
        // started by the terms click.
        assertEquals("https://example.com/privacy", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.terms).performClick();
        assertEquals("https://example.com/terms", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.onSupportNavigateUp();
        assertTrue(settings.isFinishing());
    }
}
