/*
 * Lists the saved products stored through SavedDatabaseHelper in a RecyclerView and lets the user
 * delete one. Each refresh reads the database again through getAllProducts and builds a new
 * SavedAdapter, whose delete taps come back through onDeleteClick as positions into that same read
 * order. updateFragment runs both when the page becomes visible and on resume. Screen views and
 * removals are logged to Firebase Analytics, and a banner ad is added only when AdSettings allows.
 */
package com.rendalin.shoply.HistoryFragments;

import android.content.Context;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rendalin.shoply.Adapters.SavedAdapter;
import com.rendalin.shoply.Database.SavedDatabaseHelper;
import com.rendalin.shoply.MainActivity;
import com.rendalin.shoply.R;
import com.rendalin.shoply.Settings;
import com.rendalin.shoply.WebScrape.Product;
import com.rendalin.shoply.models.AdSettings;

import java.util.ArrayList;

/**
 * Acts as the adapter's delete listener; the view fields are filled in onCreateView and reused by
 * each refresh.
 */
public class SavedFragment extends Fragment implements SavedAdapter.OnDeleteListener {

    FrameLayout adFrame;
    RecyclerView productListHistory;
    SavedAdapter savedAdapter;
    ImageView newSaved;
    RelativeLayout emptySaved;
    AdView savedBanner;
    double dialogChance;

    /**
     * Set in onAttach, which runs before onCreateView, where it supplies the analytics instance.
     */
    private Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_saved, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // Initialise UI Components
        newSaved = v.findViewById(R.id.start_save_history);
        emptySaved = v.findViewById(R.id.emptySaved);
        productListHistory = v.findViewById(R.id.productList_history);

        // Ad views exist only when ads are enabled, otherwise adFrame and savedBanner stay null;
        // the unit id is set before loadBanner requests the ad.
        if (AdSettings.showAds(getContext())) {
            adFrame = v.findViewById(R.id.saved_ad_frame);
            savedBanner = new AdView(getContext());
            savedBanner.setAdUnitId(getString(R.string.savedBannerId));
            adFrame.addView(savedBanner);
            loadBanner();
        }

        savedAdapter = new SavedAdapter(getAllProducts(), getContext(), this);
        productListHistory.setAdapter(savedAdapter);
        productListHistory.setLayoutManager(new LinearLayoutManager(getContext()));

        // The empty-state layout is shown only when no saved rows exist.
        if (getAllProducts().size() == 0) {
            emptySaved.setVisibility(View.VISIBLE);
        } else {
            emptySaved.setVisibility(View.GONE);
        }

        newSaved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches MainActivity's static bottom navigation to the product tab.
                MainActivity.bottomNav.setSelectedItemId(R.id.nav_product);
            }
        });

        return v;
    }

    /**
     * Repeats the list setup of onCreateView; any exception is caught and ignored, so a call made
     * before the views exist changes nothing.
     */
    public void updateFragment () {
        try {
            savedAdapter = new SavedAdapter(getAllProducts(), getContext(), this);
            productListHistory.setAdapter(savedAdapter);
            productListHistory.setLayoutManager(new LinearLayoutManager(getContext()));

            if (getAllProducts().size() == 0) {
                emptySaved.setVisibility(View.VISIBLE);
            } else {
                emptySaved.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes only when the page becomes visible, so items saved from another screen appear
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
        savedBanner.setAdSize(adSize);

        // Start loading the ad in the background.
        savedBanner.loadAd(adRequest);
    }

    /**
     * Needs a parent fragment attached to an activity; the width is display pixels divided by
     * density, truncated, so 720 px at density 2.0 gives 360 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getParentFragment().getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get the adaptive banner size for the current screen orientation
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }

    /**
     * Opens a new helper on each call and closes both the cursor and the helper before returning.
     */
    public ArrayList<Product> getAllProducts (){
        SavedDatabaseHelper db = new SavedDatabaseHelper(getContext());

        String name;
        String price;
        String image;
        String link;
        String place;

        ArrayList<Product> products = new ArrayList<Product>();

        // Column 0 is not read. Columns 1 to 5 are name, price, place, image and link.
        Cursor cursor = db.getAllData();
        while (cursor.moveToNext()){
            name = cursor.getString(1);
            price = cursor.getString(2);
            place = cursor.getString(3);
            image = cursor.getString(4);
            link = cursor.getString(5);
            // Inserting at index 0 reverses cursor order, so rows A, B, C are returned as C, B, A.
            products.add(0,new Product(name, price, place, image, link, false, 0));
        }
        cursor.close();
        db.close();

        return products;
    }

    public void clearList () {
        SavedDatabaseHelper db = new SavedDatabaseHelper(getContext());
        db.deleteAllRows();
        productListHistory.setAdapter(new SavedAdapter(getAllProducts(), getContext(), this));
        emptySaved.setVisibility(View.VISIBLE);
    }

    /**
     * The position indexes a new getAllProducts read, which must match the order the shown adapter
     * was built from.
     */
    @Override
    public void onDeleteClick(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("log_description", "Removed item from saved");
        mFirebaseAnalytics.logEvent("REMOVE_FROM_SAVED", bundle);

        ArrayList<Product> products = getAllProducts();

        Product product = products.get(position);
        SavedDatabaseHelper db = new SavedDatabaseHelper(getContext());
        // Deletes by the Product read at that position; how it is matched to a row is up to
        // SavedDatabaseHelper.
        db.deleteRow(product);

        vibrate();

        // The local list drops the item only to decide whether the empty-state layout is shown.
        products.remove(position);

        if (products.size() == 0) {
            emptySaved.setVisibility(View.VISIBLE);
        } else {
            emptySaved.setVisibility(View.GONE);
        }
        // The shown list comes from another database read taken after the delete.
        productListHistory.setAdapter(new SavedAdapter(getAllProducts(), getContext(), this));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
