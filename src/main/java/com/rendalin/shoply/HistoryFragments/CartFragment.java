/*
 * Shows the cart rows stored through CartDatabaseHelper in a RecyclerView with a running price
 * total, and lets the user delete one row or share the whole cart as text. Each refresh path
 * (onCreateView, updateFragment, onDeleteClick, clearList) reads the database again through
 * getAllProducts and builds a new CartAdapter, so the database, not an in-memory list, is the
 * source of truth. The adapter reports deletions back through onDeleteClick as a position that
 * must index that same read order. Screen views, removals and shares are logged to Firebase
 * Analytics, and an adaptive banner ad is added only when AdSettings allows.
 */
package com.rendalin.shoply.HistoryFragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rendalin.shoply.Adapters.CartAdapter;
import com.rendalin.shoply.Database.CartDatabaseHelper;
import com.rendalin.shoply.MainActivity;
import com.rendalin.shoply.R;
import com.rendalin.shoply.Settings;
import com.rendalin.shoply.WebScrape.Product;
import com.rendalin.shoply.models.AdSettings;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Acts as the adapter's delete listener; the view fields are looked up once in onCreateView and
 * reused by every later refresh.
 */
public class CartFragment extends Fragment implements CartAdapter.OnDeleteListener {

    FrameLayout adFrame;
    RecyclerView cartList;
    CartAdapter cartAdapter;
    TextView price;
    ImageView newCart;
    RelativeLayout emptyCart;
    AdView cartBanner;
    double dialogChance;


    /**
     * Set in onAttach, which runs before onCreateView, so onCreateView can build the analytics
     * instance from it.
     */
    private Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_cart, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // Initialise UI Components
        newCart = v.findViewById(R.id.start_cart_history);
        emptyCart = v.findViewById(R.id.emptyCart);
        cartList = v.findViewById(R.id.cart_list);
        price = v.findViewById(R.id.price_total);

        // The ad frame and banner exist only when ads are enabled, otherwise adFrame and
        // cartBanner stay null; the unit id must be set before loadBanner requests an ad.
        if (AdSettings.showAds(getContext())) {
            adFrame = v.findViewById(R.id.cart_ad_frame);
            cartBanner = new AdView(getContext());
            cartBanner.setAdUnitId(getString(R.string.cameraBannerId));
            adFrame.addView(cartBanner);
            loadBanner();
        }

        // The adapter's positions index this list, which getAllProducts returns newest row first.
        // onDeleteClick depends on reading the rows back in the same order.
        ArrayList<Product> products = getAllProducts();

        cartAdapter = new CartAdapter(products, getContext(), this);
        cartList.setAdapter(cartAdapter);
        cartList.setLayoutManager(new LinearLayoutManager(getContext()));

        double sum = 0;

        // An empty cart shows the empty-state layout and hides the total.
        if (getAllProducts().size() == 0) {
            emptyCart.setVisibility(View.VISIBLE);
            price.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < products.size(); i++) {
                // Prices equal to 9999999999999.99 are left out of the total; rows priced 2.50,
                // 9999999999999.99 and 3.25 sum to 5.75.
                if (products.get(i).getNumericPrice() != 9999999999999.99) {
                    sum += products.get(i).getNumericPrice();
                }
            }
            // A zero sum hides the total instead of showing a zero amount, for example when every
            // row holds the excluded value.
            if (sum == 0.0) {
                price.setVisibility(View.GONE);
            } else {
                price.setVisibility(View.VISIBLE);
                // Uses the default locale's currency format, so the symbol and separators follow
                // the device settings.
                String formatted = NumberFormat.getCurrencyInstance().format(sum);
                price.setText(formatted);
            }

            emptyCart.setVisibility(View.GONE);
        }

        newCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches MainActivity's static bottom navigation to the product tab, so
                // MainActivity must have set bottomNav first.
                MainActivity.bottomNav.setSelectedItemId(R.id.nav_product);
            }
        });

        price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("log_description", "Clicked on Price to Share");
                mFirebaseAnalytics.logEvent("EXPORT_CART", bundle);

                // Reads the rows again at click time, so the shared text follows the database
                // rather than the adapter.
                ArrayList<Product> allProducts = getAllProducts();

                String inBasket = "";

                for (Product product : allProducts) {
                    // Each row becomes one line, for example "2.50 - Bread (Corner Store)"; the
                    // total's displayed text is added after a blank line.
                    inBasket += product.getPrice() + " - " + product.getName() + " (" + product.getPlace() + ")\n" ;
                }

                inBasket += "\n" + "Total: " + price.getText().toString();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, inBasket);
                sendIntent.setType("text/plain");
                // Wraps the ACTION_SEND intent in a chooser so the user picks the receiving app;
                // the vibration follows once the chooser has been started.
                getContext().startActivity(Intent.createChooser(sendIntent, "Share Cart"));

                vibrate();
            }
        });

        return v;
    }

    /**
     * Rebuilds the adapter and the total from a new database read, the same steps as onCreateView
     * without the analytics and ad setup.
     */
    public void updateFragment () {
        // Any exception is caught and ignored, so a call made before the views exist, such as an
        // early setUserVisibleHint, leaves the screen unchanged.
        try {
            ArrayList<Product> products = getAllProducts();

            cartAdapter = new CartAdapter(products, getContext(), this);
            cartList.setAdapter(cartAdapter);
            cartList.setLayoutManager(new LinearLayoutManager(getContext()));
            cartAdapter.notifyDataSetChanged();

            double sum = 0;

            if (getAllProducts().size() == 0) {
                price.setVisibility(View.GONE);
                emptyCart.setVisibility(View.VISIBLE);
            } else {
                for (int i = 0; i < products.size(); i++) {
                    if (products.get(i).getNumericPrice() != 9999999999999.99) {
                        sum += products.get(i).getNumericPrice();
                    }
                }
                if (sum == 0.0) {
                    price.setVisibility(View.GONE);
                } else {
                    price.setVisibility(View.VISIBLE);
                    String formatted = NumberFormat.getCurrencyInstance().format(sum);
                    price.setText(formatted);
                }
                emptyCart.setVisibility(View.GONE);
            }
        }catch (Exception e){

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes only when the page becomes visible, so rows added from another screen appear
        // on switching here.
        if (isVisibleToUser) {
            updateFragment();
        }
    }

    @Override
    public void onResume() {
        // Refreshes before super.onResume so rows changed while the fragment was paused are shown.
        updateFragment();
        super.onResume();
    }

    /**
     * Gives a 50 ms pulse only when Settings.canVibrate allows; API 26 and up use VibrationEffect,
     * older versions the plain vibrate(long) call.
     */
    public void vibrate() {
        if (Settings.canVibrate(getContext())) {
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(50);
            }
        }
    }

    /**
     * The size must be set on the AdView before loadAd is called; the ad then loads
     * asynchronously.
     */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        // Set the adSize in the AdView.
        cartBanner.setAdSize(adSize);

        // Start loading the ad in the background.
        cartBanner.loadAd(adRequest);
    }

    /**
     * Needs a parent fragment attached to an activity to reach the window manager.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getParentFragment().getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to density-independent pixels with truncation: 1080 px at density 2.75
        // gives 392 dp.
        int adWidth = (int) (widthPixels / density);

        // Get the adaptive banner size for the current screen orientation
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }

    /**
     * Opens a new helper on each call and closes both the cursor and the helper before returning.
     */
    public ArrayList<Product> getAllProducts (){
        CartDatabaseHelper db = new CartDatabaseHelper(getContext());

        String name;
        String price;
        String image;
        String link;
        String place;

        ArrayList<Product> products = new ArrayList<Product>();

        // Column 0 is not read. Columns 1 to 5 are name, price, place, image and link, in that
        // order.
        Cursor cursor = db.getAllData();
        while (cursor.moveToNext()){
            name = cursor.getString(1);
            price = cursor.getString(2);
            place = cursor.getString(3);
            image = cursor.getString(4);
            link = cursor.getString(5);
            // Inserting at index 0 reverses cursor order, so rows A, B, C come back as C, B, A;
            // the last two constructor arguments are always false and 0 here.
            products.add(0,new Product(name, price, place, image, link, false, 0));
        }
        cursor.close();
        db.close();

        return products;
    }

    /**
     * Deletes every cart row, then shows an adapter over a new, now empty, read together with the
     * empty-state layout.
     */
    public void clearList () {
        CartDatabaseHelper db = new CartDatabaseHelper(getContext());
        db.deleteAllRows();
        price.setVisibility(View.GONE);
        cartList.setAdapter(new CartAdapter(getAllProducts(), getContext(), this));
        emptyCart.setVisibility(View.VISIBLE);
    }

    /**
     * The position indexes a new getAllProducts read, which must match the order the shown adapter
     * was built from.
     */
    @Override
    public void onDeleteClick(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("log_description", "Removed item from cart");
        mFirebaseAnalytics.logEvent("REMOVE_FROM_CART", bundle);

        ArrayList<Product> products = getAllProducts();

        // The row is deleted by the Product read at that position; how deleteRow matches it to a
        // row is up to CartDatabaseHelper.
        Product product = products.get(position);
        CartDatabaseHelper db = new CartDatabaseHelper(getContext());
        db.deleteRow(product);

        vibrate();

        // The local list drops the same item so the total can be computed again without another
        // read.
        products.remove(position);
        double sum = 0.0;

        if (products.size() == 0) {
            emptyCart.setVisibility(View.VISIBLE);
            price.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).getNumericPrice() != 9999999999999.99) {
                    sum += products.get(i).getNumericPrice();
                }
            }
            if (sum == 0.0) {
                // This path uses INVISIBLE for a zero total, which keeps the view's space, while
                // the other refresh paths use GONE.
                price.setVisibility(View.INVISIBLE);
            } else {
                price.setVisibility(View.VISIBLE);
                String formatted = NumberFormat.getCurrencyInstance().format(sum);
                price.setText(formatted);
            }
            emptyCart.setVisibility(View.GONE);
        }

        // The shown list comes from another database read taken after the delete.
        cartList.setAdapter(new CartAdapter(getAllProducts(), getContext(), this));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
