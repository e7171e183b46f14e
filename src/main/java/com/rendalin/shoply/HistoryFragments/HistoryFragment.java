/*
 * Shows the scan history stored through ScanDatabaseHelper in a RecyclerView and lets the user
 * delete a scan or reopen one. Each refresh reads the database again through getAllScans and
 * builds a new ScansAdapter, which reports taps back through onDeleteClick and onCardClick as
 * positions into that read order. Reopening a scan hands its code to MainActivity's static state
 * and switches the bottom navigation to the product tab. Screen views, removals and reopens are
 * logged to Firebase Analytics, and a banner ad is added only when AdSettings allows.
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
import com.rendalin.shoply.Adapters.ScansAdapter;
import com.rendalin.shoply.Database.ScanDatabaseHelper;
import com.rendalin.shoply.MainActivity;
import com.rendalin.shoply.R;
import com.rendalin.shoply.Settings;
import com.rendalin.shoply.models.AdSettings;
import com.rendalin.shoply.models.Scan;

import java.util.ArrayList;

/**
 * Passed twice to each adapter it builds, once as the delete listener and once as the card-click
 * listener.
 */
public class HistoryFragment extends Fragment implements ScansAdapter.OnDeleteListener, ScansAdapter.OnCardListener {

    FrameLayout adFrame;
    RecyclerView scanList;
    ScansAdapter scansAdapter;
    ImageView newScan;
    RelativeLayout emptyScans;
    AdView historyBanner;
    double dialogChance;

    /**
     * Set in onAttach, before onCreateView uses it to get the analytics instance.
     */
    private Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_history, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // Initialise UI Components
        newScan = v.findViewById(R.id.start_scan_history);
        emptyScans = v.findViewById(R.id.emptyHistory);
        scanList = v.findViewById(R.id.scanList);

        // Ad views exist only when ads are enabled; the unit id is set before loadBanner requests
        // the ad.
        if (AdSettings.showAds(getContext())) {
            adFrame = v.findViewById(R.id.history_ad_frame);
            historyBanner = new AdView(getContext());
            historyBanner.setAdUnitId(getString(R.string.historyBannerId));
            adFrame.addView(historyBanner);
            loadBanner();
        }

        scansAdapter = new ScansAdapter(getAllScans(), getContext(), this, this);
        scanList.setAdapter(scansAdapter);
        scanList.setLayoutManager(new LinearLayoutManager(getContext()));

        // Shows the empty-state layout when no scans are stored, and hides it otherwise.
        if (getAllScans().size() == 0) {
            emptyScans.setVisibility(View.VISIBLE);
        } else {
            emptyScans.setVisibility(View.GONE);
        }

        newScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Vibrates first, then switches MainActivity's static bottom navigation to the
                // scan tab.
                vibrate();
                MainActivity.bottomNav.setSelectedItemId(R.id.nav_scan);
            }
        });

        return v;
    }

    /**
     * Gives a 50 ms pulse only when Settings allows; the vibrator comes from the parent fragment's
     * activity, so this fragment must be nested inside a parent fragment.
     */
    public void vibrate() {
        if (Settings.canVibrate(getContext())) {
            Vibrator v = (Vibrator) (getParentFragment().getActivity().getSystemService(Context.VIBRATOR_SERVICE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(50);
            }
        }
    }

    /**
     * Deletes every scan row, then shows an adapter over a new, now empty, read and the
     * empty-state layout.
     */
    public void clearList () {
        ScanDatabaseHelper db = new ScanDatabaseHelper(getContext());
        db.deleteAllRows();
        scanList.setAdapter(new ScansAdapter(getAllScans(), getContext(), this, this));
        emptyScans.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        // Rebuilds the adapter and empty-state view from a new read before super.onResume; any
        // exception, for example when the views are not yet created, is caught and ignored.
        try {
            scansAdapter = new ScansAdapter(getAllScans(), getContext(), this, this);
            scanList.setAdapter(scansAdapter);
            scanList.setLayoutManager(new LinearLayoutManager(getContext()));

            if (getAllScans().size() == 0) {
                emptyScans.setVisibility(View.VISIBLE);
            } else {
                emptyScans.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        super.onResume();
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
        historyBanner.setAdSize(adSize);

        // Start loading the ad in the background.
        historyBanner.loadAd(adRequest);
    }

    /**
     * Needs a parent fragment attached to an activity; the width is display pixels divided by
     * density, truncated, so 1440 px at density 3.5 gives 411 dp.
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
     * Column 0 is skipped. Columns 1 to 3 are code, date and type.
     */
    public ArrayList<Scan> getAllScans (){
        // Rows come back in cursor order, unlike the product lists, which insert at the front; a
        // new helper is opened per call and closed with its cursor.
        ScanDatabaseHelper db = new ScanDatabaseHelper(getContext());

        String code;
        String date;
        String type;

        ArrayList<Scan> scans = new ArrayList<Scan>();

        Cursor cursor = db.getAllData();
        while (cursor.moveToNext()){
            code = cursor.getString(1);
            date = cursor.getString(2);
            type = cursor.getString(3);
            scans.add(new Scan(code, date, type));
        }
        cursor.close();
        db.close();

        return scans;
    }

    @Override
    public void onDeleteClick(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("log_description", "Removed item from history");
        mFirebaseAnalytics.logEvent("REMOVE_FROM_HISTORY", bundle);

        // Removes the tapped scan from a new read, then rewrites the whole table: all rows are
        // deleted and the rest inserted again in list order, so for scans A, B, C and position 1
        // the table ends up holding A and C.
        ArrayList<Scan> scans = getAllScans();
        scans.remove(position);

        ScanDatabaseHelper db = new ScanDatabaseHelper(getContext());
        db.deleteAllRows();

        // Inserting in list order keeps the remaining scans in the order they were shown, so the
        // next read lines up with the adapter's positions.
        for (int i = 0; i < scans.size(); i++){
            db.insertScan(scans.get(i));
        }

        vibrate();

        if (scans.size() == 0) {
            emptyScans.setVisibility(View.VISIBLE);
        } else {
            emptyScans.setVisibility(View.GONE);
        }
        // The shown list comes from a read of the rewritten table.
        scanList.setAdapter(new ScansAdapter(getAllScans(), getContext(), this, this));
    }

    @Override
    public void onCardClick(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("log_description", "Reopen past scan");
        mFirebaseAnalytics.logEvent("REOPEN_RECENTS", bundle);

        ArrayList<Scan> scans = getAllScans();

        // Looks the scan up by position in a new read, which must match the order the adapter was
        // built from.
        Scan scan = scans.get(position);

        //Clear previously loaded products
        MainActivity.clearProducts();
        //Set result string
        MainActivity.setScanResult(scan.getCode());

        // Products loaded earlier are cleared and the scan's code is set as the result in
        // MainActivity before the product tab is selected, so that tab works from this code.
        MainActivity.bottomNav.setSelectedItemId(R.id.nav_product);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
