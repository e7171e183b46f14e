/*
 * Robolectric tests of the Product tab and the search behind it. Tests point SEARCH_URL through
 * TestSupport.remoteConfig at a page served locally by TestSupport.serve. They then open the tab
 * as a scan would and wait for the loading panel to go away before reading MainActivity.products
 * and the result rows. Other tests call Web, Product and ProductFragment.productExists directly to
 * pin down page parsing, link and shop-name cleanup, price reading and duplicate matching.
 * tearDown clears the remoteconfig.file system property so that one test's config does not reach
 * the next.
 */
package com.rendalin.shoply;

import static com.rendalin.shoply.TestSupport.frame;
import static com.rendalin.shoply.TestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rendalin.shoply.Database.CartDatabaseHelper;
import com.rendalin.shoply.Database.SavedDatabaseHelper;
import com.rendalin.shoply.WebScrape.Product;
import com.rendalin.shoply.WebScrape.Web;
import com.rendalin.shoply.models.AdSettings;
import com.rendalin.shoply.models.RemoteConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ProductTest {

    Context context = RuntimeEnvironment.getApplication();
    MainActivity main;

    /** A shopping results page as Web.searchProducts reads it: one grid block per product. */
    static String shoppingPage(String... nameAndPrice) {
        // Products are appended with i stepping by 2, so the second product gets index 2: its
        // image is img2, its link points at shop2, and its shop reads Shop2.com - Marketplace.
        StringBuilder page = new StringBuilder("<html><body><div class=\"shopping-grid\">");
        for (int i = 0; i < nameAndPrice.length; i += 2) {
            String name = nameAndPrice[i];
            // 160 filler copies put text between each product's start and its picture. The link
            // wraps the shop address in a /url?url= redirect with an escaped &amp;. The first
            // product gets an empty shop name, so its place must come from the link.
            page.append("<p>").append(String.join("", Collections.nCopies(160, "filler ."))).append("</p>")
                    .append("<img data-image-src=\"http://127.0.0.1/img").append(i).append(".png\">")
                    .append("<h3>").append(name).append("</h3>")
                    .append("<a href=\"/url?url=https://www.shop").append(i).append(".com/item&amp;ved=1\">go</a>")
                    .append("<span class=\"shopping-price\">").append(nameAndPrice[i + 1]).append("</span>")
                    .append("<span class=\"shopping-place\">").append(i == 0 ? "" : "Shop" + i + ".com - Marketplace").append("</span>");
        }
        return page.append("</div></body></html>").toString();
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Config values are given as KEY=value lines, and the activity is built only afterwards,
        // so its first search uses the served page.
        TestSupport.remoteConfig("SEARCH_URL=" + TestSupport.serve(shoppingPage("Oat Milk", "$5.00", "Whole Milk", "$3.49", "Milk Crate", "$12.00")) + "?q=\n");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main looper while the activity started.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        System.clearProperty("remoteconfig.file");
    }

    /** Points the search at the page at url, active as after a config fetch. */
    void searchAt(String url) throws Exception {
        TestSupport.remoteConfig("SEARCH_URL=" + url + "?q=\n");
        // Constructing RemoteConfiguration starts a fetch, and idling the looper lets its
        // completion activate the new SEARCH_URL, as a real fetch would.
        new RemoteConfiguration(context);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the Product tab as a scan or a history entry does. */
    void openProductTab(String code) {
        // Earlier results are cleared so that waitForResults cannot read the previous list.
        MainActivity.clearProducts();
        MainActivity.setScanResult(code);
        MainActivity.bottomNav.setSelectedItemId(R.id.nav_product);
        ShadowLooper.idleMainLooper();
    }

    RecyclerView waitForResults() throws Exception {
        RecyclerView list = main.findViewById(R.id.productList);
        View loading = main.findViewById(R.id.loadingPanel);
        // Keeps idling while the loading panel shows, bounded by the second argument, then lays
        // out the rows.
        TestSupport.idleWhile(() -> loading.getVisibility() == View.VISIBLE, 200);
        frame();
        return list;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    Intent chosen() {
        // Share actions go through a chooser, so the sent intent is unwrapped from EXTRA_INTENT.
        return shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void barcodeListsShopResultsCheapestFirst() throws Exception {
        openProductTab("4006381333931");
        // A numeric code gets the Barcode card, with the code shown in the price field.
        assertEquals("Barcode", text(R.id.product_place));
        assertEquals("4006381333931", text(R.id.product_price));
        RecyclerView list = waitForResults();
        assertEquals(3, list.getAdapter().getItemCount());
        // Results are sorted by price, cheapest first: 3.49, then 5.00, then 12.00.
        assertEquals("Whole Milk", MainActivity.products.get(0).getName());
        assertEquals("Oat Milk", MainActivity.products.get(1).getName());
        assertEquals("Milk Crate", MainActivity.products.get(2).getName());
        Product oat = MainActivity.products.get(1);
        // The link is taken from the redirect's url parameter, with &amp; unescaped to &.
        assertEquals("https://www.shop0.com/item&ved=1", oat.getLink());
        // Oat Milk has an empty shop in the page, so its place is derived from the link's domain.
        assertEquals("Shop0", oat.getPlace());
        assertEquals("http://127.0.0.1/img0.png", oat.getImage());
        // Whole Milk's shop, Shop2.com - Marketplace, is cleaned to Shop2.
        assertEquals("Shop2", MainActivity.products.get(0).getPlace());

        main.findViewById(R.id.new_web_search).performClick();
        // The web-search button runs a shopping search for the barcode.
        assertEquals("https://www.google.com/search?tbm=shop&q=4006381333931", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void emptyResultPageOffersWebSearch() throws Exception {
        TestSupport.remoteConfig("SEARCH_URL=" + TestSupport.serve("<html></html>") + "?q=\n");
        // The activity is rebuilt after the config change so that it reads the empty page.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        openProductTab("4006381333931");
        waitForResults();
        // A search with no results shows a snackbar and reveals both links to other stores.
        assertEquals("No Results. Try Searching", text(com.google.android.material.R.id.snackbar_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_more_stores).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_more_stores_settings).getVisibility());
        TextView action = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Web Search", action.getText().toString());
        action.performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.google.com/search?tbm=shop&q=4006381333931", browser.getDataString());
    }

    @Test
    public void textCardCopiesAndSharesTheText() {
        // Text that is neither a number nor a link gets the Text card.
        openProductTab("hello shoply");
        assertEquals("Text", text(R.id.product_place));
        // Tapping the shown text copies it to the clipboard.
        main.findViewById(R.id.product_price).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello shoply", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to Clipboard", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.new_share).performClick();
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("hello shoply", share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.new_web_search).performClick();
        // For text, the web search is a general search, with the space percent-encoded as %20.
        assertEquals("https://www.google.com/search?q=hello%20shoply", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void websiteCardOpensTheSite() {
        openProductTab("https://example.com/item");
        assertEquals("Website", text(R.id.product_place));
        main.findViewById(R.id.result_image).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/item", browser.getDataString());

        // a site without a scheme, which no app opens, gives an error instead of a crash
        shadowOf(main.getApplication()).checkActivities(true);
        openProductTab("www.example.com");
        main.findViewById(R.id.result_image).performClick();
        assertEquals("Error Occurred", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noScanShowsPlaceholderAndNewScanGoesBack() {
        // shoply_null_code marks that no scan was made: the placeholder shows and the top result
        // card is hidden.
        openProductTab("shoply_null_code");
        assertEquals(View.VISIBLE, main.findViewById(R.id.product_search_img).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.top_result).getVisibility());
        // The new-scan button returns to the Scan tab.
        main.findViewById(R.id.new_scan).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_scan, tab());
    }

    @Test
    public void typedSearchListsResults() throws Exception {
        openProductTab("shoply_null_code");
        EditText search = main.findViewById(R.id.item_search);
        search.setText("milk");
        // Sending the search IME action runs the search and turns the top card into a Product
        // Search card showing the query.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Product Search", text(R.id.product_place));
        assertEquals("milk", text(R.id.product_price));
        assertEquals(3, waitForResults().getAdapter().getItemCount());

        // an earlier search that ends after a later one leaves the later one's results
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        // The test waits on asked until this search's request arrives and releases answer only
        // later, so this earlier search stays pending while the next one runs.
        searchAt(TestSupport.serve(shoppingPage("Oat Milk", "$5.00"), asked, answer));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        asked.await();
        // ProductFragment keeps the running search task in scrap, so the pending task is captured
        // before the next search replaces it.
        AsyncTask<?, ?, ?> earlier = ((ProductFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).scrap;
        searchAt(TestSupport.serve(shoppingPage("Tea", "$2.00")));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The Tea search finishes first, with one result.
        assertEquals(1, waitForResults().getAdapter().getItemCount());
        answer.countDown();
        // After the held reply is released, the earlier task is allowed to finish, and the results
        // must still be Tea's.
        TestSupport.idleWhile(() -> earlier.getStatus() != AsyncTask.Status.FINISHED, 200);
        assertEquals("Tea", MainActivity.products.get(0).getName());
    }

    @Test
    public void micStartsVoiceSearchAndClearsTypedText() throws Exception {
        openProductTab("shoply_null_code");
        EditText search = main.findViewById(R.id.item_search);
        // With the field empty, touching its right icon starts voice recognition.
        tapRightIcon(search);
        Intent speech = shadowOf(main).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());

        ArrayList<String> heard = new ArrayList<>(Collections.singletonList("crate"));
        // Delivering RESULT_OK with a recognized phrase fills the field and runs the search. The
        // served page is the three-product one from setUp, so three results come back.
        shadowOf(main).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("crate", search.getText().toString());
        assertEquals("Product Search", text(R.id.product_place));
        assertEquals(3, waitForResults().getAdapter().getItemCount());

        // With text present, the same icon clears the field instead.
        tapRightIcon(search);
        assertEquals("", search.getText().toString());
    }

    void tapRightIcon(EditText search) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, 2 pixels in from the field's right edge, and the field acts on
        // that down event alone.
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, search.getRight() - 2, 5, 0));
    }

    @Test
    public void resultRowsExpandOpenShareSaveAndCart() throws Exception {
        openProductTab("4006381333931");
        RecyclerView list = waitForResults();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 holds Whole Milk, the cheapest result.
        Product whole = MainActivity.products.get(0);

        // Tapping the card expands the row's dropdown. Rows are looked up again after each frame,
        // because a rebind may give the position a different view.
        row.findViewById(R.id.result_cardItem).performClick();
        frame();
        row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_dropdown).getVisibility());

        row.findViewById(R.id.product_list_open).performClick();
        assertEquals(whole.getLink(), shadowOf(main).getNextStartedActivity().getDataString());
        row.findViewById(R.id.product_list_share).performClick();
        assertEquals("Whole Milk\n" + whole.getLink(), chosen().getStringExtra(Intent.EXTRA_TEXT));

        // Save toggles: the first tap stores the product and labels it Saved, and the second tap
        // removes it and restores Save.
        row.findViewById(R.id.product_list_save).performClick();
        frame();
        row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Saved", ((TextView) row.findViewById(R.id.save_result_text)).getText().toString());
        assertEquals("Whole Milk", new SavedDatabaseHelper(context).getAllProducts().get(0).getName());
        row.findViewById(R.id.product_list_save).performClick();
        frame();
        row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Save", ((TextView) row.findViewById(R.id.save_result_text)).getText().toString());
        assertEquals(0, new SavedDatabaseHelper(context).getAllProducts().size());

        // The cart button toggles the same way, storing the product with its shown price of 3.49.
        row.findViewById(R.id.product_list_cart).performClick();
        frame();
        row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Remove", ((TextView) row.findViewById(R.id.search_cart_result_text)).getText().toString());
        assertEquals("$3.49", new CartDatabaseHelper(context).getAllProducts().get(0).getPrice());
        row.findViewById(R.id.product_list_cart).performClick();
        frame();
        assertEquals(0, new CartDatabaseHelper(context).getAllProducts().size());
    }

    @Test
    public void searchKeepsTheResultLimitAndTenMoreWithoutAds() throws Exception {
        // Builds 25 products, ItemA to ItemY, priced from 1 to 25 dollars.
        String[] many = new String[2 * 25];
        for (int i = 0; i < 25; i++) {
            many[2 * i] = "Item" + (char) ('A' + i);
            many[2 * i + 1] = "$" + (i + 1) + ".00";
        }
        searchAt(TestSupport.serve(shoppingPage(many)));
        Web web = new Web(main);
        // With ads on, 10 of the 25 come back; turning ads off raises the limit by ten, to 20.
        assertEquals(10, web.searchProducts("item").size());
        AdSettings.setShowAds(context, false);
        assertEquals(20, web.searchProducts("item").size());
    }

    @Test
    public void searchReadsAProductNearThePageTopAndAShopOutsideCom() throws Exception {
        // Removing the first filler paragraph puts the first product's picture right at the start
        // of the grid, and it must still be found.
        searchAt(TestSupport.serve(shoppingPage("Oat Milk", "$5.00").replaceFirst("<p>[^<]*</p>", "")));
        assertEquals("http://127.0.0.1/img0.png", new Web(context).searchProducts("milk").get(0).getImage());
        // a result without a shop name is named after its link's domain, also when that is not .com
        searchAt(TestSupport.serve(shoppingPage("Oat Milk", "$5.00").replace("shop0.com", "shop0.org")));
        assertEquals("Shop0", new Web(context).searchProducts("milk").get(0).getPlace());
    }

    @Test
    public void placesAndEscapedUrlsAreCleaned() {
        Web web = new Web(context);
        // cleanPlace drops a trailing " - Marketplace" and a domain ending such as .com or .org.
        assertEquals("Example", web.cleanPlace("Example.com - Marketplace"));
        assertEquals("Good Foods", web.cleanPlace("Good Foods.org"));
        // Percent escapes, \x escapes and backslash-u escapes are all decoded, giving
        // a?b=c&d="<e>".
        assertEquals("a?b=c&d=\"<e>\"", web.cleanUrl("a%3Fb\\x3dc%26d%3D\\x22\\\\u003Ce\\\\u003E\\x22"));
        // Only one level of &amp; is undone, so &amp;amp; becomes &amp;.
        assertEquals("&amp;", web.cleanUrl("&amp;amp;"));
    }

    @Test
    public void pricesReadAsShownAndAsNumbers() {
        Product range = new Product("n", "$12.99 to $15.00", "p", "", "", false, 0);
        // A price range is shown as See Price.
        assertEquals("See Price", range.getPrice());
        assertEquals("$12.99", new Product("n", "$12.99", "p", "", "", false, 0).getPrice());
        assertEquals(12.99, new Product("n", "$12.99", "p", "", "", false, 0).getNumericPrice(), 0);
        // Reading the number drops the dollar sign and thousands commas, so $1,299.00 reads as
        // 1299.0.
        assertEquals(1299.0, new Product("n", "$1,299.00", "p", "", "", false, 0).getNumericPrice(), 0);
        // A price with no number reads as 9.99999999999999E12, above any real price, so it sorts
        // last when results run cheapest first.
        assertEquals(9.99999999999999E12, new Product("n", "free", "p", "", "", false, 0).getNumericPrice(), 0);
    }

    @Test
    public void productExistsMatchesPricePlaceAndName() {
        ArrayList<Product> saved = new ArrayList<>();
        assertFalse(ProductFragment.productExists(new Product("Milk", "$1", "Shop", "", "", false, 0), saved));
        saved.add(new Product("Milk", "$1", "Shop", "img", "link", false, 0));
        // A match needs an equal name, price and place; image and link are ignored, so a different
        // link still matches.
        assertTrue(ProductFragment.productExists(new Product("Milk", "$1", "Shop", "", "other", false, 0), saved));
        // Changing any one of price, place or name breaks the match.
        assertFalse(ProductFragment.productExists(new Product("Milk", "$2", "Shop", "", "", false, 0), saved));
        assertFalse(ProductFragment.productExists(new Product("Milk", "$1", "Mart", "", "", false, 0), saved));
        assertFalse(ProductFragment.productExists(new Product("Tea", "$1", "Shop", "", "", false, 0), saved));
    }
}
