/*
 * Robolectric tests of the Lists tab. Each test seeds the scan, saved or cart database through its
 * helper, builds MainActivity and switches to the Lists tab and a pager page. It then taps row
 * buttons and checks adapter counts, row texts, empty-state views, and which tab or intent
 * follows. Every helper that acts calls TestSupport.frame() afterwards, so the assertions see the
 * settled layout.
 */
package com.rendalin.shoply;

import static com.rendalin.shoply.TestSupport.frame;
import static com.rendalin.shoply.TestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rendalin.shoply.Adapters.SavedAdapter;
import com.rendalin.shoply.Database.CartDatabaseHelper;
import com.rendalin.shoply.Database.SavedDatabaseHelper;
import com.rendalin.shoply.Database.ScanDatabaseHelper;
import com.rendalin.shoply.WebScrape.Product;
import com.rendalin.shoply.models.Scan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;


/**
 * The fixed screen size gives the RecyclerViews room to lay out every row the tests read, because
 * a row that is not laid out has no view holder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ListsTest {

    Context context = RuntimeEnvironment.getApplication();
    MainActivity main;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    void openLists(int page) {
        // setup() takes the activity through create, start and resume, and each call builds a
        // fresh activity that reads the databases again.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(R.id.nav_lists);
        ((ViewPager) main.findViewById(R.id.lists_pager)).setCurrentItem(page);
        frame();
    }

    void select(int tab) {
        // The bottom bar is reached through MainActivity's static bottomNav field, not through
        // main.
        MainActivity.bottomNav.setSelectedItemId(tab);
        frame();
    }

    View row(int list, int position) {
        // findViewHolderForAdapterPosition returns null for a position without a laid-out holder,
        // so asking for an off-screen row fails here with a NullPointerException.
        return ((RecyclerView) main.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    int count(int list) {
        return ((RecyclerView) main.findViewById(list)).getAdapter().getItemCount();
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    void tap(View view, int id) {
        view.findViewById(id).performClick();
        frame();
    }

    static Product product(String name, String price) {
        // The link is built from the name, so each product's open and share intents can be told
        // apart by it.
        return new Product(name, price, "Shop", "", "https://shop.example/" + name, false, 0);
    }

    @Test
    public void historyReopensDeletesAndStartsScans() {
        ScanDatabaseHelper db = new ScanDatabaseHelper(context);
        // The expected rows show the history newest first: this barcode scan has the latest time
        // and sits at row 0, the text scan at row 1 and the website at row 2.
        db.insertScan(new Scan("4006381333931", "1/2/2026 1:00 PM", "barcode"));
        db.insertScan(new Scan("hello", "1/1/2026 1:00 PM", "text"));
        db.insertScan(new Scan("https://example.com", "1/1/2026 9:00 AM", "website"));
        openLists(0);
        assertEquals(3, count(R.id.scanList));
        assertEquals(View.GONE, main.findViewById(R.id.emptyHistory).getVisibility());
        assertEquals("hello", text(row(R.id.scanList, 1), R.id.scan_item_code));

        // Deleting row 1 removes the text scan and moves the website up to row 1.
        tap(row(R.id.scanList, 1), R.id.scan_item_delete);
        assertEquals(2, count(R.id.scanList));
        assertEquals("4006381333931", text(row(R.id.scanList, 0), R.id.scan_item_code));
        assertEquals("https://example.com", text(row(R.id.scanList, 1), R.id.scan_item_code));

        // Opening the website entry leaves Lists for the Product tab, whose top card then shows
        // the Website type.
        tap(row(R.id.scanList, 1), R.id.scan_result_cardItem);
        frame();
        assertEquals(R.id.nav_product, tab());
        assertEquals("Website", text(main.findViewById(R.id.top_result), R.id.product_place));

        // The fresh activity shows the two scans still stored, and deleting row 0 twice empties
        // the list.
        openLists(0);
        tap(row(R.id.scanList, 0), R.id.scan_item_delete);
        tap(row(R.id.scanList, 0), R.id.scan_item_delete);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyHistory).getVisibility());
        // Searching the decor view finds the start button wherever it sits in the window.
        tap(main.getWindow().getDecorView(), R.id.start_scan_history);
        assertEquals(R.id.nav_scan, tab());
    }

    @Test
    public void savedListsNewestFirstAndDeletesCartsAndSharesThatProduct() throws Exception {
        SavedDatabaseHelper saved = new SavedDatabaseHelper(context);
        saved.insertProduct(product("Older", "$1.00"));
        // Newer is inserted last and shows at row 0, so saved products are listed newest first.
        saved.insertProduct(product("Newer", "$2.00"));
        openLists(1);
        assertEquals(View.GONE, main.findViewById(R.id.emptySaved).getVisibility());
        assertEquals("Newer", text(row(R.id.productList_history, 0), R.id.product_history_list_title));

        tap(row(R.id.productList_history, 1), R.id.product_list_cardItem);
        View older = row(R.id.productList_history, 1);
        assertEquals(View.VISIBLE, older.findViewById(R.id.list_saved_item_dropdown).getVisibility());
        tap(older, R.id.product_history_list_open);
        assertEquals("https://shop.example/Older", shadowOf(main).getNextStartedActivity().getDataString());
        tap(older, R.id.product_history_list_share);
        // Sharing goes through a chooser, so the shared text sits in the intent wrapped as
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Older\nhttps://shop.example/Older", share.getStringExtra(Intent.EXTRA_TEXT));

        tap(older, R.id.product_history_list_addcart);
        assertEquals("Remove", text(row(R.id.productList_history, 1), R.id.cart_result_text));
        assertEquals("Older", new CartDatabaseHelper(context).getAllProducts().get(0).getName());
        // the cart page shows what was added here without leaving the Lists tab
        ((ViewPager) main.findViewById(R.id.lists_pager)).setCurrentItem(2);
        frame();
        assertEquals(1, count(R.id.cart_list));
        ((ViewPager) main.findViewById(R.id.lists_pager)).setCurrentItem(1);
        frame();
        // Tapping add-to-cart on a product that is already in the cart takes it out again.
        tap(row(R.id.productList_history, 1), R.id.product_history_list_addcart);
        assertEquals(0, new CartDatabaseHelper(context).getAllProducts().size());

        tap(row(R.id.productList_history, 0), R.id.product_list_cardItem);
        // Row 0 is Newer; after it is deleted, only Older remains in both the database and the
        // list.
        tap(row(R.id.productList_history, 0), R.id.product_history_list_delete);
        assertEquals("Older", saved.getAllProducts().get(0).getName());
        assertEquals(1, count(R.id.productList_history));
        tap(row(R.id.productList_history, 0), R.id.product_list_cardItem);
        tap(row(R.id.productList_history, 0), R.id.product_history_list_delete);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptySaved).getVisibility());
        tap(main.getWindow().getDecorView(), R.id.start_save_history);
        assertEquals(R.id.nav_product, tab());

        // a row rebound to a product without a picture keeps the placeholder when the earlier load ends
        SavedAdapter adapter = new SavedAdapter(Arrays.asList(new Product("Pic", "$1.00", "Shop", "http://127.0.0.1:1/pic.png", "", false, 0), product("Plain", "$2.00")), main, position -> { });
        SavedAdapter.SavedHolder holder = adapter.onCreateViewHolder(new FrameLayout(main), 0);
        // Binding the picture product and then the plain one on the same holder starts a picture
        // load whose late result must not replace the plain row's placeholder.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        ImageView image = holder.itemView.findViewById(R.id.product_history_item_image);
        Drawable placeholder = image.getDrawable();
        // Idles while the drawable is still the placeholder, bounded by the second argument; the
        // assertion fails if the load has swapped the image.
        TestSupport.idleWhile(() -> image.getDrawable() == placeholder, 50);
        assertSame(placeholder, image.getDrawable());
    }

    @Test
    public void cartTotalsSharesDeletesAndSaves() {
        CartDatabaseHelper cart = new CartDatabaseHelper(context);
        cart.insertProduct(product("Milk", "$2.50"));
        cart.insertProduct(product("Bread", "$1.25"));
        cart.insertProduct(product("Gift", "free"));
        openLists(2);
        TextView total = main.findViewById(R.id.price_total);
        // 2.50 plus 1.25 gives 3.75, and the free item adds nothing to the total.
        assertEquals("$3.75", total.getText().toString());

        total.performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared list runs newest first, with one "price - name (place)" line per item, then a
        // blank line and the total.
        assertEquals("free - Gift (Shop)\n$1.25 - Bread (Shop)\n$2.50 - Milk (Shop)\n\nTotal: $3.75",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 1 is Bread, because the cart also lists newest first: Gift, Bread, Milk.
        tap(row(R.id.cart_list, 1), R.id.product_list_cardItem);
        tap(row(R.id.cart_list, 1), R.id.product_history_list_later);
        assertEquals("Saved", text(row(R.id.cart_list, 1), R.id.later_result_text));
        assertEquals("Bread", new SavedDatabaseHelper(context).getAllProducts().get(0).getName());

        tap(row(R.id.cart_list, 1), R.id.product_history_list_delete);
        // Deleting Bread leaves Milk's 2.50 as the total, while Gift stays in the cart.
        assertEquals("$2.50", total.getText().toString());
        assertEquals(2, cart.getAllProducts().size());
        tap(row(R.id.cart_list, 1), R.id.product_list_cardItem);
        tap(row(R.id.cart_list, 1), R.id.product_history_list_delete);
        // With only the free item left, the total is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, total.getVisibility());
        tap(row(R.id.cart_list, 0), R.id.product_list_cardItem);
        tap(row(R.id.cart_list, 0), R.id.product_history_list_delete);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyCart).getVisibility());
        tap(main.getWindow().getDecorView(), R.id.start_cart_history);
        assertEquals(R.id.nav_product, tab());
    }

    @Test
    public void reselectingListsKeepsTheTab() {
        openLists(2);
        Fragment lists = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        select(R.id.nav_lists);
        // Selecting the current tab again keeps the same Lists fragment, so the pager stays on the
        // cart page.
        assertSame(lists, main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.lists_pager)).getCurrentItem());
    }
}
