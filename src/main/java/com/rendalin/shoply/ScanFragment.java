/*
 * Runs a camera barcode scanner screen. startCamera fetches the camera provider asynchronously,
 * and bindPreview binds the preview, frame analysis and capture to this fragment's lifecycle. Each
 * analyzed frame overwrites currentBitmap. At most one ScanAssist task per REFRESH_RATE window
 * decodes that bitmap off the main thread with scanQr. A decoded value, from the camera or from a
 * picked gallery image, becomes a Scan through createScan and is put first in the stored history,
 * which is rewritten in full; the value is then handed to MainActivity's static fields and the
 * bottom navigation switches to the product tab.
 */
package com.rendalin.shoply;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rendalin.shoply.Database.ScanDatabaseHelper;
import com.rendalin.shoply.models.AdSettings;
import com.rendalin.shoply.models.ImageAnalyzer;
import com.rendalin.shoply.models.Scan;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * State here is shared between the main thread, where the analyzer callback runs, and pool
 * threads, where ScanAssist runs; currentBitmap and updateTime are written on one and read on the
 * other.
 */
public class ScanFragment extends Fragment {
    Camera camera;
    FrameLayout adFrame;
    Preview preview;
    ImageAnalysis imageAnalysis;
    ImageCapture imageCapture;
    CameraSelector cameraSelector;
    PreviewView mPreviewView;
    View lens_aim;
    boolean isFlashAvailable = false;
    /**
     * Latest analyzed frame; null until the analyzer delivers its first one.
     */
    Bitmap currentBitmap = null;
    ScanAssist scanTask;
    /**
     * Written both by the analyzer callback on the main thread and by ScanAssist.doInBackground on
     * a pool thread, so volatile makes each write visible to the other thread.
     */
    volatile long updateTime;
    Activity mActivity;
    com.rendalin.shoply.models.Settings mSettings;
    AdView cameraBanner;
    private FirebaseAnalytics mFirebaseAnalytics;
    ScanDatabaseHelper scanDatabaseHelper;
    /**
     * STORAGE_PERMISSION_REQ and PICK_IMAGE are request codes matched in
     * onRequestPermissionsResult and onActivityResult; REFRESH_RATE is the minimum gap in
     * milliseconds between camera scans.
     */
    final int STORAGE_PERMISSION_REQ = 3, PICK_IMAGE = 5, REFRESH_RATE = 650;
    private Context mContext;
    private Dialog storageDialog;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    Button exit, enable_btn, removeAds;

    public ScanFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, so the flash and gallery items would not appear.
        setHasOptionsMenu(true);
        mActivity = getActivity();
        mContext = getContext();
        mSettings = new com.rendalin.shoply.models.Settings(mContext);
        isFlashAvailable = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Built once and reused each time showStoragePermissionDialog runs.
        storageDialog = new Dialog(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_scan, container, false);
        // Kept in a field for deleteAllRows and insertScan in all three result paths; getAllScans
        // opens and closes its own helper.
        scanDatabaseHelper = new ScanDatabaseHelper(getContext());
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // A screen view event is logged each time the view is created, named after this class.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // Changing to Splash Activity user may have revoked permissions and make sure permissions which are not granted
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            // The fragment does not stop here; startCamera still runs below after the splash
            // screen is started.
            Intent intent = new Intent(getActivity(), SplashScreen.class);
            startActivity(intent);
        }

        // startCamera runs before mPreviewView is looked up, which works because the provider
        // listener is posted to the main executor and so runs only after this method has returned.
        startCamera();
        // Starting the window now means the first camera scan waits at least REFRESH_RATE (650 ms)
        // after the view is created.
        updateTime = System.currentTimeMillis();


        // When ads are off, adFrame and cameraBanner stay null and loadBanner is never called.
        if(AdSettings.showAds(mContext)) {
            adFrame = v.findViewById(R.id.camera_ad_frame);
            cameraBanner = new AdView(getContext());
            cameraBanner.setAdUnitId(getString(R.string.cameraBannerId));
            adFrame.addView(cameraBanner);
            loadBanner();
        }

        mPreviewView = v.findViewById(R.id.cameraView);
        lens_aim = v.findViewById(R.id.aim);
        removeAds = v.findViewById(R.id.removeAdButton);
        // The remove-ads button is shown only to normal users; its click casts mActivity to
        // MainActivity to start the purchase.
        if (!mSettings.isNormalUser()) {
            removeAds.setVisibility(View.GONE);
        }
        removeAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mActivity).startPurchase();
            }
        });

        return v;
    }

    /**
     * Builds a fresh detector for every call, accepting all barcode formats, and releases it right
     * after detection. Only the first detected code, at index 0, is used. Any exception, including
     * the failure to read index 0 when nothing is detected, yields the sentinel
     * "shoply_null_code", which every caller compares against.
     */
    public String scanQr(Bitmap bitmap) {
        String strCode;
        try {
            BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getContext()).setBarcodeFormats(Barcode.ALL_FORMATS).build();
            Frame frame = new Frame.Builder().setBitmap(bitmap).build();
            SparseArray<Barcode> barcodes = barcodeDetector.detect(frame);
            barcodeDetector.release();
            Barcode barcode = barcodes.valueAt(0);
            vibrate();
            strCode = barcode.rawValue;
        } catch (Exception e) {
            return "shoply_null_code";
        }

        return strCode;
    }

    public Scan createScan(String res) {
        Scan scan;
        String type;
        try {
            Long.parseLong(res);
            type = "barcode";
        } catch (Exception e) {
            if (res.contains("www") || res.contains("http")) {
                type = "website";
            } else {
                type = "text";
            }
        }
        // Time is stored as text such as month/day/year with 12-hour clock and AM/PM, formatted in
        // the default locale.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy h:mm a", Locale.getDefault());
        String scanTime = df.format(new Date());
        scan = new Scan(res, scanTime, type);
        return scan;
    }

    /**
     * Reads every stored row in cursor order, taking columns 1 to 3 as the Scan's value, time and
     * type; column 0 is not read.
     */
    public ArrayList<Scan> getAllScans() {
        ScanDatabaseHelper scanDatabaseHelper = new ScanDatabaseHelper(getContext());
        ArrayList<Scan> scanArrayList = new ArrayList<>();
        Cursor data = scanDatabaseHelper.getAllData();
        while (data.moveToNext()) {
            Scan scan = new Scan(data.getString(1), data.getString(2), data.getString(3));
            scanArrayList.add(scan);
        }
        data.close();
        scanDatabaseHelper.close();
        return scanArrayList;
    }

    /**
     * Vibrates for 50 ms, but only when Settings.canVibrate allows it; API 26 and later use a
     * one-shot VibrationEffect.
     */
    public void vibrate() {
        if (Settings.canVibrate(getContext())) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                vibrator.vibrate(50);

            }
        }
    }

    /**
     * The listener runs on the main thread once the provider is ready; if getting it fails, the
     * exception is ignored, bindPreview never runs and camera stays null.
     */
    private void startCamera() {

        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(mContext);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindPreview(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                }
            }
        }, ContextCompat.getMainExecutor(mContext));
    }

    /**
     * Uses the back lens. KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still
     * busy, so the analyzer always works on the newest frame.
     */
    void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        preview = new Preview.Builder()
                .build();

        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // The analyzer runs on the main executor, so onImageFound and the updateTime check below
        // run on the main thread.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(mContext), new ImageAnalyzer(mContext, new ImageAnalyzer.ImageFound() {
            @Override
            public void onImageFound(Bitmap bitmap) {
                // Every delivered frame is stored, even when no scan starts, so a running
                // ScanAssist reads the newest frame available when it starts.
                updateFrame(bitmap);

                // Start a new scan at most once per REFRESH_RATE milliseconds; the window restarts
                // here, so frames that come before the task runs start no other scan.
                if (System.currentTimeMillis() > updateTime + REFRESH_RATE) {
                    updateTime = System.currentTimeMillis();
                    // A new task is built each time because an AsyncTask instance can execute only
                    // once; the thread pool executor lets it run alongside other tasks instead of
                    // queueing on the serial executor.
                    scanTask = new ScanAssist();
                    scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onImageNotFound() {

            }
        }));


        // The capture rotation is fixed from the display rotation at bind time.
        imageCapture = new ImageCapture.Builder()
                .setTargetRotation(mActivity.getWindowManager().getDefaultDisplay().getRotation())
                .build();


        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());

        // Binding to this fragment's lifecycle opens and closes the camera with it; the returned
        // Camera is what the flash methods and the menu check use.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis, imageCapture);

    }

    /**
     * Logs a FLASH analytics event and then turns the torch on; camera must already be bound,
     * which the menu handler checks before calling.
     */
    public void flashOn() {
        Bundle bundle = new Bundle();
        bundle.putString("log_description", "Flash On");
        mFirebaseAnalytics.logEvent("FLASH", bundle);
        camera.getCameraControl().enableTorch(true);
    }

    /**
     * Mirror of flashOn: logs the same event name with an off description and turns the torch off.
     */
    public void flashOff() {
        Bundle bundle = new Bundle();
        bundle.putString("log_description", "Flash Off");
        mFirebaseAnalytics.logEvent("FLASH", bundle);
        camera.getCameraControl().enableTorch(false);
    }

    public void updateFrame(Bitmap bitmap) {
        currentBitmap = bitmap;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.camera_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.flash:
                // camera is null until bindPreview has bound it.
                if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
                    // A torch state value of 0 is treated as off, so the torch is turned on with a
                    // vibration and a toast; any other value turns it off with no toast.
                    if (camera.getCameraInfo().getTorchState().getValue() == 0) {
                        flashOn();
                        vibrate();
                        Toast.makeText(mContext, "Flash On", Toast.LENGTH_SHORT).show();
                    } else {
                        flashOff();
                    }
                } else {
                    Toast.makeText(mContext, "Flash Unavailable", Toast.LENGTH_SHORT).show();
                }
                break;
            // The pick result arrives in galleryActivityResultLauncher's callback, not in
            // onActivityResult below.
            case R.id.gallery:
                Intent imageIntent = new Intent();
                imageIntent.setType("image/*");
                imageIntent.setAction(Intent.ACTION_GET_CONTENT);
                galleryActivityResultLauncher.launch(Intent.createChooser(imageIntent, "Select Picture"));
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * On every resume the shared toolbar is made the action bar again, a new drawer toggle is
     * created and added as a drawer listener, and the scan tab is selected; camera permission is
     * checked again as in onCreateView.
     */
    @Override
    public void onResume() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(MainActivity.toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        MainActivity.mDrawerToggle = new ActionBarDrawerToggle(getActivity(), MainActivity.drawer, MainActivity.toolbar, R.string.open, R.string.close);
        MainActivity.drawer.addDrawerListener(MainActivity.mDrawerToggle);
        MainActivity.mDrawerToggle.syncState();
        MainActivity.bottomNav.setSelectedItemId(R.id.nav_scan);
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            Intent intent = new Intent(getActivity(), SplashScreen.class);
            startActivity(intent);
        }
        super.onResume();
    }

    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest =
                new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        cameraBanner.setAdSize(adSize);

        // Start loading the ad in the background.
        cameraBanner.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example 1080 px at
     * density 3.0 gives an ad width of 360 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }

    /**
     * Reuses the single dialog built in onCreate. The enable button opens this app's system
     * settings page so the user can grant storage access; the exit button only dismisses.
     */
    private void showStoragePermissionDialog() {
        storageDialog.setContentView(R.layout.alert_read_storage_permissions);
        enable_btn = storageDialog.findViewById(R.id.enable_storage_dialog);
        exit = storageDialog.findViewById(R.id.exit_storage_dialog);
        storageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        enable_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storageDialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storageDialog.dismiss();
            }
        });
        storageDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_REQ) {
            // An empty grantResults array counts as denied and shows the dialog; a grant opens the
            // chooser with request code PICK_IMAGE, whose result is handled in onActivityResult.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent imageIntent = new Intent();
                imageIntent.setType("image/*");
                imageIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(imageIntent, "Select Picture"), PICK_IMAGE);
            } else {
                showStoragePermissionDialog();
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for PICK_IMAGE is handled; other codes pass straight to super.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_IMAGE) {
            Uri imageUri = data.getData();
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                String code = scanQr(bitmap);
                // The decoded value is stored in MainActivity.scanResult and the product list is
                // cleared before switching tabs, so the product screen starts from this code.
                if (!code.equals("shoply_null_code")) {
                    MainActivity.scanResult = code;
                    MainActivity.products.clear();
                    Scan scan = createScan(code);
                    ArrayList<Scan> scanArrayList = getAllScans();
                    // Only when the history is exactly at HISTORY_LIMIT is the last entry dropped
                    // before the new scan goes to index 0, so the size stays at the limit; any
                    // other size simply grows by one. The table is then emptied and refilled in
                    // list order, so row order is newest first.
                    if (scanArrayList.size() == MainActivity.HISTORY_LIMIT) {
                        scanArrayList.remove(scanArrayList.size() - 1);
                        scanArrayList.add(0, scan);
                        scanDatabaseHelper.deleteAllRows();
                        for (int i = 0; i < scanArrayList.size(); i++) {
                            scanDatabaseHelper.insertScan(scanArrayList.get(i));
                        }
                    } else {
                        scanArrayList.add(0, scan);
                        scanDatabaseHelper.deleteAllRows();
                        for (int i = 0; i < scanArrayList.size(); i++) {
                            scanDatabaseHelper.insertScan(scanArrayList.get(i));
                        }
                    }
                    // Switching the bottom navigation to the product tab is the only step that
                    // leaves this screen after a successful pick.
                    MainActivity.bottomNav.setSelectedItemId(R.id.nav_product);
                } else {
                    // The sentinel from scanQr means nothing was decoded; IOException below covers
                    // an image that could not be loaded.
                    Toast.makeText(getContext(), "QR/Barcode Not Found", Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                Toast.makeText(getContext(), "Unable to Scan Image", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);
    }

    /**
     * Registered during field initialization, before the fragment is created, which meets the rule
     * that registerForActivityResult be called before the fragment starts. The callback repeats
     * the handling in onActivityResult for images picked from the gallery menu item.
     */
    ActivityResultLauncher<Intent> galleryActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // On RESULT_OK, result.getData() carries the picked image's Uri.
                        Uri imageUri = result.getData().getData();
                        Bitmap bitmap;
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                            String code = scanQr(bitmap);
                            if (!code.equals("shoply_null_code")) {
                                MainActivity.scanResult = code;
                                MainActivity.products.clear();
                                Scan scan = createScan(code);
                                ArrayList<Scan> scanArrayList = getAllScans();
                                // Same history rule as in onActivityResult: trim the last entry
                                // only at exactly HISTORY_LIMIT, prepend the new scan, then
                                // rewrite the whole table.
                                if (scanArrayList.size() == MainActivity.HISTORY_LIMIT) {
                                    scanArrayList.remove(scanArrayList.size() - 1);
                                    scanArrayList.add(0, scan);
                                    scanDatabaseHelper.deleteAllRows();
                                    for (int i = 0; i < scanArrayList.size(); i++) {
                                        scanDatabaseHelper.insertScan(scanArrayList.get(i));
                                    }
                                } else {
                                    scanArrayList.add(0, scan);
                                    scanDatabaseHelper.deleteAllRows();
                                    for (int i = 0; i < scanArrayList.size(); i++) {
                                        scanDatabaseHelper.insertScan(scanArrayList.get(i));
                                    }
                                }
                                MainActivity.bottomNav.setSelectedItemId(R.id.nav_product);
                            } else {
                                Toast.makeText(getContext(), "QR/Barcode Not Found", Toast.LENGTH_SHORT).show();
                            }
                        } catch (IOException e) {
                            Toast.makeText(getContext(), "Unable to Scan Image", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }
            });

    /**
     * doInBackground decodes on a pool thread; onPostExecute runs on the main thread, where the
     * database writes and navigation happen.
     */
    private class ScanAssist extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // updateTime is reset again when the background work starts, so the REFRESH_RATE window
            // counts from the start of the last scan. A scan starting at t=1000 ms blocks new ones
            // until a frame arrives after t=1650 ms.
            updateTime = System.currentTimeMillis();
            // Reads currentBitmap when the task runs, which may be a newer frame than the one that
            // started it.
            return scanQr(currentBitmap);
        }

        @Override
        protected void onPostExecute(String value) {
            // The sentinel leaves everything unchanged, so camera scanning simply continues on
            // later frames.
            if (!value.equals("shoply_null_code")) {
                MainActivity.scanResult = value;
                MainActivity.products.clear();
                Scan scan = createScan(value);
                ArrayList<Scan> scanArrayList = getAllScans();
                // History update identical to the gallery paths: drop the last entry only at
                // exactly HISTORY_LIMIT, put the new scan first, clear the table and reinsert in
                // order.
                if (scanArrayList.size() == MainActivity.HISTORY_LIMIT) {
                    scanArrayList.remove(scanArrayList.size() - 1);
                    scanArrayList.add(0, scan);
                    scanDatabaseHelper.deleteAllRows();
                    for (int i = 0; i < scanArrayList.size(); i++) {
                        scanDatabaseHelper.insertScan(scanArrayList.get(i));
                    }
                } else {
                    scanArrayList.add(0, scan);
                    scanDatabaseHelper.deleteAllRows();
                    for (int i = 0; i < scanArrayList.size(); i++) {
                        scanDatabaseHelper.insertScan(scanArrayList.get(i));
                    }
                }
                ((MainActivity) mActivity).showMainAd();
                MainActivity.bottomNav.setSelectedItemId(R.id.nav_product);
            }
            super.onPostExecute(value);
        }
    }
}
