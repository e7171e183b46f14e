/*
 * Shows the result of a scan or of a typed or spoken product query, and fills a shared product
 * list from a background web search. onCreateView reads the "ScanResults" argument and sorts the
 * value into one of three kinds: barcode if it parses as a long, website if it contains "www" or
 * "http", and text otherwise. Only a barcode, and only while MainActivity.products is empty,
 * starts a WebAssist task. The search field's search key and voice input (speak, then
 * onActivityResult) set codeValue, set codeType to "search" and start the same task, and
 * onPostExecute ignores any task that scrap no longer holds. Found products replace
 * MainActivity.products sorted by price, and setList rebinds the list; onResume hides the action
 * bar and onStop shows it again.
 */
package com.rendalin.shoply;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rendalin.shoply.Adapters.ProductsAdapter;
import com.rendalin.shoply.Database.SavedDatabaseHelper;
import com.rendalin.shoply.WebScrape.Product;
import com.rendalin.shoply.WebScrape.Web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ProductFragment extends Fragment {

    /**
     * Both are cached in onCreate, before any view exists, and mActivity is later cast to
     * MainActivity to show the ad.
     */
    Context mContext;
    Activity mActivity;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds the task whose results count. Each start may put a new WebAssist here, and a finishing
     * task compares itself with this field before it touches the UI.
     */
    WebAssist scrap;
    ImageView search_img;
    TextView productTitle, productPrice, productPlace, searchMore, searchMoreSettings, loading;
    ImageView productImage, webSearch, share, newScan;
    /**
     * codeType is set only to "barcode", "text", "website" or "search" and decides which URI the
     * buttons open. codeValue keeps the sentinel "shoply_null_code" until arguments or a search
     * replace it.
     */
    String codeType = "barcode", codeValue = "shoply_null_code";
    LinearLayout topResult, loadingPanel;
    FrameLayout bottomResult;
    EditText search;
    Web web;
    /**
     * True while the search field is empty: a tap on the right-hand icon then starts voice input
     * instead of clearing the text.
     */
    boolean micBehavior;

    RecyclerView productList;
    ProductsAdapter productsAdapter;

    /**
     * The request code passed to startActivityForResult in speak; onActivityResult handles only
     * results carrying it.
     */
    private static final int SPEECH_REQUEST = 20;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_product, container, false);

        // Obtain the FirebaseAnalytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // LOG THE CURRENT SCREEN THE USER IS VISITING
        Bundle bundle = new Bundle();
        // A screen-view event is logged on every view creation, so returning to this fragment logs
        // it again.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, this.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);


        /*** Instantiating web mechanisms ***/
        scrap = new WebAssist(getActivity());
        // Used from doInBackground on a worker thread, so searchProducts runs off the main thread.
        web = new Web(getContext());

        /** UI Initiation **/
        search_img = root.findViewById(R.id.product_search_img);
        productTitle = root.findViewById(R.id.product_title);
        productPrice = root.findViewById(R.id.product_price);
        productPlace = root.findViewById(R.id.product_place);
        searchMore = root.findViewById(R.id.search_more_stores);
        searchMoreSettings = root.findViewById(R.id.search_more_stores_settings);
        productImage = root.findViewById(R.id.result_image);
        loading = root.findViewById(R.id.loading_results);
        productList = root.findViewById(R.id.productList);

        /* List Adapter */
        productsAdapter = new ProductsAdapter(MainActivity.products, getContext());
        // The adapter wraps the static list shared with MainActivity, so results found earlier are
        // shown again when the view is recreated.
        productList.setAdapter(productsAdapter);
        productList.setLayoutManager(new LinearLayoutManager(getContext()));

        webSearch = root.findViewById(R.id.new_web_search);
        share = root.findViewById(R.id.new_share);
        newScan = root.findViewById(R.id.new_scan);
        topResult = root.findViewById(R.id.top_result);
        bottomResult = root.findViewById(R.id.bottom_result);
        loadingPanel = root.findViewById(R.id.loadingPanel);

        search = root.findViewById(R.id.item_search);

        // Matches the first icon mode to whatever text the field already holds when the view is
        // built.
        if(search.getText().length() == 0){
            micBehavior = true;
        }else{
            micBehavior = false;
        }

        // The "search more stores" links stay hidden until a search comes back with no products.
        searchMoreSettings.setVisibility(View.INVISIBLE);
        searchMore.setVisibility(View.INVISIBLE);


        // When there are no arguments, or the key is missing, the exception lands in the catch
        // below, which only logs "No Scan" and leaves the views as the layout set them.
        try {
            /* RETRIEVE THE PASSED SCAN RESULTS */
            codeValue = getArguments().getString("ScanResults");

            // The sentinel means no scan was passed: the result cards are hidden and only the
            // search illustration shows.
            if (!codeValue.equals("shoply_null_code")) {

                search_img.setVisibility(View.INVISIBLE);

                try {
                    /* CHECK IF THE CODE IS A BARCODE */
                    Long.parseLong(codeValue);
                    // Reaching this line means the value parsed as a long. For example,
                    // "5012345678900" becomes a barcode, while "978-3" or a 20-digit number above
                    // Long.MAX_VALUE throws and falls to the catch below. Any exception thrown
                    // later in this block also ends there.
                    codeType = "barcode";

                    topResult.setVisibility(View.VISIBLE);
                    productTitle.setVisibility(View.GONE);
                    productPrice.setText("" + codeValue);
                    productPlace.setText("Barcode");
                    productImage.setImageResource(R.drawable.ic_barcode_scan);
                    searchMoreSettings.setVisibility(View.INVISIBLE);
                    searchMore.setVisibility(View.INVISIBLE);

                    // The scrape starts only when the shared list is empty, so returning to this
                    // screen with earlier results shows them without searching again.
                    if (MainActivity.products != null && MainActivity.products.size() == 0) {
                        /* WEB SCRAPER INITIALIZATION */
                        if (isConnected()) {
                            loadingPanel.setVisibility(View.VISIBLE);
                            productList.setVisibility(View.GONE);
                            loading.setText("Loading Results");
                            try {
                                // An AsyncTask can run only once; starting it a second time throws
                                // IllegalStateException. The catch then puts a fresh task in scrap
                                // and runs that one.
                                scrap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } catch (Exception e) {
                                scrap = new WebAssist(getActivity());
                                scrap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                        } else {
                            // Offline, both the spinner and the list are hidden and no request is
                            // made.
                            loadingPanel.setVisibility(View.GONE);
                            productList.setVisibility(View.GONE);
                        }

                    } else {
                        // The list already has products, so no loading panel is needed.
                        loadingPanel.setVisibility(View.GONE);
                    }

                    Bundle bundle3 = new Bundle();
                    bundle3.putString("log_description", "Barcode");
                    mFirebaseAnalytics.logEvent("SCAN_RESULT", bundle3);
                } catch (Exception ex) {
                    /* NOT A BARCODE: TREAT AS TEXT OR WEBSITE */

                    if(!codeValue.contains("www") && !codeValue.contains("http")){
                        codeType = "text";
                        topResult.setVisibility(View.VISIBLE);
                        productTitle.setVisibility(View.GONE);
                        productPrice.setText("" + codeValue);
                        productPlace.setText("Text");
                        productImage.setImageResource(R.drawable.ic_qrcode_scan);

                        // INVISIBLE rather than GONE keeps the panel's space in the layout. Text
                        // and website values never start a scrape.
                        loadingPanel.setVisibility(View.INVISIBLE);

                        Bundle bundle2 = new Bundle();
                        bundle2.putString("log_description", "Text");
                        mFirebaseAnalytics.logEvent("SCAN_RESULT", bundle2);
                    }
                    else{
                        codeType = "website";
                        topResult.setVisibility(View.VISIBLE);
                        productTitle.setVisibility(View.GONE);
                        productPrice.setText("" + codeValue);
                        productPlace.setText("Website");
                        productImage.setImageResource(R.drawable.ic_qrcode_scan);

                        loadingPanel.setVisibility(View.INVISIBLE);

                        Bundle bundle2 = new Bundle();
                        bundle2.putString("log_description", "Website");
                        mFirebaseAnalytics.logEvent("SCAN_RESULT", bundle2);
                    }
                }
            } else {
                // No scan: both result areas are hidden and the empty-state image shows.
                topResult.setVisibility(View.INVISIBLE);
                bottomResult.setVisibility(View.INVISIBLE);
                search_img.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            // Reached when the arguments or the scan value are missing.
            Bundle bundle2 = new Bundle();
            bundle2.putString("log_description", "No Scan");
            mFirebaseAnalytics.logEvent("SCAN_RESULT", bundle2);
        }

        /* OnClick Listeners */

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                /*** LOGGING */
                Bundle bundle = new Bundle();
                bundle.putString("log_description", "sharing scan result");
                mFirebaseAnalytics.logEvent("SHARE_SCAN", bundle);

                vibrate();
                // An empty value gets a toast instead of a share sheet with nothing to send.
                if (codeValue.length() == 0) {
                    /* CHECK IF SCAN RESULT IS EMPTY */
                    Toast.makeText(getContext(), "No Text Found", Toast.LENGTH_SHORT).show();
                }else{
                    /* SHARE SCAN RESULTS */
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, codeValue);
                    shareIntent.setType("text/plain");
                    // The chooser makes the system ask which app to use each time.
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                }

            }
        });

        webSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate();

                /*** LOGGING */
                Bundle bundle = new Bundle();
                bundle.putString("log_description", "searching scan on web");
                mFirebaseAnalytics.logEvent("SCAN_WEB_SEARCH", bundle);

                // The URI depends on codeType. A website opens as it is, text gets a plain Google
                // search, and barcode or search values get a Google Shopping search. For example,
                // "milk 2l" becomes q=milk%202l after Uri.encode.
                Uri uri;
                /* DETECT CODE TYPE */
                if (codeType.equals("website"))
                    uri = Uri.parse(codeValue);
                else if(codeType.equals("text"))
                    uri = Uri.parse("https://www.google.com/search?q="+Uri.encode(codeValue));
                else
                    uri = Uri.parse("https://www.google.com/search?tbm=shop&q="+Uri.encode(codeValue));

                /** BROWSER INTENT */
                openInBrowser(uri);
            }
        });

        newScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate();

                /*** LOGGING */
                Bundle bundle = new Bundle();
                bundle.putString("log_description", "Starting new scan from result page");
                mFirebaseAnalytics.logEvent("NEW_SCAN", bundle);

                // Selecting the scan tab in MainActivity's bottom navigation is how this screen
                // hands control back to the scanner.
                MainActivity.bottomNav.setSelectedItemId(R.id.nav_scan);
            }
        });

        // The image, title, price and place views all go through resultCardAction, so a tap
        // anywhere on the card does the same thing.
        productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultCardAction();
            }
        });

        productTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultCardAction();
            }
        });

        productPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultCardAction();
            }
        });

        productPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultCardAction();
            }
        });

        // Same codeType-to-URI mapping as the web search button; this link is shown only after an
        // empty result.
        searchMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate();

                /*** LOGGING */
                Bundle bundle = new Bundle();
                bundle.putString("log_description", "searching scan on web");
                mFirebaseAnalytics.logEvent("SCAN_WEB_SEARCH", bundle);

                Uri uri;
                /* DETECT CODE TYPE */
                if (codeType.equals("website"))
                    uri = Uri.parse(codeValue);
                else if(codeType.equals("text"))
                    uri = Uri.parse("https://www.google.com/search?q="+Uri.encode(codeValue));
                else
                    uri = Uri.parse("https://www.google.com/search?tbm=shop&q="+Uri.encode(codeValue));

                /** BROWSER INTENT */
                openInBrowser(uri);
            }
        });

        // Same mapping again, for the second link shown after an empty result.
        searchMoreSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate();

                /*** LOGGING */
                Bundle bundle = new Bundle();
                bundle.putString("log_description", "searching scan on web");
                mFirebaseAnalytics.logEvent("SCAN_WEB_SEARCH", bundle);

                Uri uri;
                /* DETECT CODE TYPE */
                if (codeType.equals("website"))
                    uri = Uri.parse(codeValue);
                else if(codeType.equals("text"))
                    uri = Uri.parse("https://www.google.com/search?q="+Uri.encode(codeValue));
                else
                    uri = Uri.parse("https://www.google.com/search?tbm=shop&q="+Uri.encode(codeValue));

                /** BROWSER INTENT */
                openInBrowser(uri);
            }
        });

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                // Only the keyboard's search action starts a query; other editor actions return
                // false so the field handles them as usual.
                if (actionID == EditorInfo.IME_ACTION_SEARCH) {

                    /*** LOGGING */
                    Bundle bundle = new Bundle();
                    bundle.putString("log_description", "pressed enter on search bar");
                    mFirebaseAnalytics.logEvent("SEARCHING_PRODUCT", bundle);

                    /** INIT SEARCH DIRECTLY */
                    String searchResult = search.getText().toString();
                    // Clearing focus and hiding the keyboard first lets the loading panel and
                    // results be seen.
                    search.clearFocus();
                    InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(search.getWindowToken(), 0);

                    // Sets the shared scan value back to the no-code sentinel, since the query now
                    // comes from the search field.
                    MainActivity.scanResult = "shoply_null_code";
                    codeValue = searchResult;

                    /* EXECUTE SCRAPING */
                    searchMoreSettings.setVisibility(View.INVISIBLE);
                    searchMore.setVisibility(View.INVISIBLE);

                    search_img.setVisibility(View.INVISIBLE);
                    // Setting "search" here makes onPostExecute take its search branch and makes
                    // the result card open a shopping search.
                    codeType = "search";

                    topResult.setVisibility(View.VISIBLE);
                    productTitle.setVisibility(View.GONE);
                    productPrice.setText(""+codeValue);
                    productPlace.setText("Product Search");

                    productImage.setImageResource(R.drawable.ic_barcode_scan);
                    bottomResult.setVisibility(View.VISIBLE);

                    /* EXECUTE LOADING */
                    if (isConnected()) {
                        // The same start-or-replace sequence as the barcode path, with a different
                        // loading message and an ad shown first.
                        loadingPanel.setVisibility(View.VISIBLE);
                        productList.setVisibility(View.GONE);
                        loading.setText("Searching Product");

                        ((MainActivity)mActivity).showMainAd();

                        try {
                            scrap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            scrap = new WebAssist(getActivity());
                            scrap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    } else {
                        loadingPanel.setVisibility(View.GONE);
                        productList.setVisibility(View.GONE);
                    }

                    // Returning true marks the action as handled, so no other search handling
                    // follows.
                    return true;
                }
                return false;
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The drawables are loaded again on every keystroke; the left search icon stays
                // and only the right icon changes.
                final Drawable clear = getResources().getDrawable(R.drawable.ic_clear);
                final Drawable mic = getResources().getDrawable(R.drawable.ic_mic);
                final Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search);


                // A non-empty field shows the clear icon and puts taps into clear mode; an empty
                // field shows the mic and puts them into voice mode.
                if (charSequence.length() > 0){
                    micBehavior = false;
                    search.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, clear, null);
                }
                else{
                    micBehavior = true;
                    search.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, mic, null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Turns the right-hand compound drawable into a button, since an EditText has no click
        // listener for its drawables.
        search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                /* ON RIGHT SIDE */
                final int DRAWABLE_RIGHT = 2;

                // Decided on ACTION_DOWN so the tap is handled before the field takes focus.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Index 2 of getCompoundDrawables() is the right drawable (the order is left,
                    // top, right, bottom); the tap counts when it falls within that drawable's
                    // width of the field's right edge.
                    if(event.getRawX() >= (search.getRight() - search.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        // Empty field: hide the keyboard and start voice recognition.
                        if (micBehavior){

                            /*** LOGGING */
                            Bundle bundle = new Bundle();
                            bundle.putString("log_description", "using microphone to search product");
                            mFirebaseAnalytics.logEvent("SEARCHING_PRODUCT", bundle);

                            search.clearFocus();
                            InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            in.hideSoftInputFromWindow(search.getWindowToken(), 0);

                            vibrate();
                            speak();
                        }
                        else {
                            // Clearing the text fires onTextChanged, which turns the icon back
                            // into the mic.
                            search.setText("");
                        }
                        // Consuming the touch keeps the field from taking focus and opening the
                        // keyboard on an icon tap.
                        return true;
                    }
                }
                return false;
            }
        });

        return root;
    }

    /** HIDES THE ACTION BAR AND CLEARS SAVED FLAGS OF PRODUCTS NO LONGER SAVED */
    @Override
    public void onResume() {
        // Hiding the action bar here pairs with showing it in onStop, so other screens keep
        // theirs.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // The saved database is read again on each resume, because products may have been unsaved
        // on another screen while this one was paused.
        SavedDatabaseHelper savedDb = new SavedDatabaseHelper(getContext());
        ArrayList<Product> saved = savedDb.getAllProducts();

        // Products missing from the saved rows lose their saved flag. Products still present keep
        // the flag they had, so a product saved elsewhere is not marked here.
        for(int i = 0; i < MainActivity.products.size(); i++){
            if(!productExists(MainActivity.products.get(i), saved)){
                MainActivity.products.get(i).setSaved(false);
            }
        }

        // Rebuilds the adapter so the updated flags are drawn.
        setList();
    }

    /**
     * Two products match when price, place and name are all equal; image or link do not count. An
     * empty list returns false.
     */
    public static boolean productExists(Product product, ArrayList<Product> databaseProducts) {
        // A linear scan with an early return, so one onResume costs about list size times saved
        // count.
        for (int x = 0; x < databaseProducts.size(); x++) {
            if (databaseProducts.get(x).getPrice().equals(product.getPrice())
                    && databaseProducts.get(x).getPlace().equals(product.getPlace())
                    && databaseProducts.get(x).getName().equals(product.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStop() {
        // Puts back the action bar that onResume hid.
        super.onStop();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }


    /** THREADED WEB SCRAPER */
    @SuppressLint("StaticFieldLeak")
    private class WebAssist extends AsyncTask<Void, Void, ArrayList<Product>> {

        /**
         * Kept from the constructor; the callbacks below use the fragment's own fields instead.
         */
        FragmentActivity activity;

        public WebAssist(final FragmentActivity activity) {
            this.activity = activity;
        }

        /**
         * Hides the spinner when the task is cancelled, so the loading screen does not stay up
         * after cancellation.
         */
        @Override
        protected void onCancelled() {
            /* REMOVE LOADING SCREEN */
            loadingPanel.setVisibility(View.GONE);
            super.onCancelled();
        }

        /**
         * Runs on a pool thread and reads codeValue when it starts, so a query typed later does
         * not change this request.
         */
        @Override
        protected ArrayList<Product> doInBackground(Void... voids) {
            /* SEARCH THE NET FOR THOSE PRODUCTS */
            return web.searchProducts(codeValue);
        }

        @Override
        protected void onPostExecute(ArrayList<Product> products) {
            // A search started after this one replaced it in scrap; its results stand, not these.
            if (this != scrap) return;

            // Search results take this branch only when the query is non-empty. Scan results, and
            // an empty query, take the else branch below.
            if(codeType.equals("search") && codeValue.length() > 0){
                if(products.size() > 0){
                    /*** LOGGING */
                    Bundle bundle = new Bundle();
                    bundle.putString("log_description", "Products Found");
                    mFirebaseAnalytics.logEvent("SEARCH_STORES_RESULTS", bundle);

                    // The shared list is emptied and refilled in place rather than swapped, so
                    // MainActivity and every adapter built on it see the new items.
                    MainActivity.products.clear();
                    MainActivity.products.addAll(products);

                    ((MainActivity)mActivity).showMainAd();

                    /* SORT */
                    Collections.sort( MainActivity.products, new Comparator<Product>() {
                        @Override
                        public int compare(Product product1, Product product2)
                        {
                            // Sorts ascending by numeric price. For example, prices 12.5, 3.0 and
                            // 7.99 end up in the order 3.0, 7.99, 12.5; Double.compare puts NaN
                            // after all other numbers.
                            return Double.compare(product1.getNumericPrice(), product2.getNumericPrice());
                        } });

                    // Tells the first adapter about the change; setList then installs a new
                    // adapter over the same list.
                    productsAdapter.notifyDataSetChanged();
                    setList();

                    /* REMOVE LOADING SCREEN */
                    loadingPanel.setVisibility(View.GONE);
                    productList.setVisibility(View.VISIBLE);


                }
                else{
                    /* NO RESULT FROM NET: THROW ERROR*/

                    /*** LOGGING */
                    Bundle bundle = new Bundle();
                    bundle.putString("log_description", "No Products Found");
                    mFirebaseAnalytics.logEvent("SEARCH_STORES_RESULTS", bundle);

                    /* REMOVE LOADING SCREEN */
                    loadingPanel.setVisibility(View.GONE);

                    // The snackbar hangs off bottomResult and offers a shopping web search through
                    // MySearchListener.
                    Snackbar snackbar = Snackbar.make(bottomResult, "No Results. Try Searching", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Web Search", new MySearchListener());

                    searchMoreSettings.setVisibility(View.VISIBLE);
                    searchMore.setVisibility(View.VISIBLE);

                    // The color and anchor are cosmetic. If the fragment has lost its context or
                    // the anchor view is missing, the exception is dropped so the snackbar still
                    // shows.
                    try{
                        snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.yellow));
                        snackbar.setAnchorView(R.id.bottom_navigation);
                    }catch (Exception e){ }
                    snackbar.show();
                }

            }
            else {

                // Here this task is scrap, so the check reads this task's own cancelled flag; a
                // cancelled or empty result goes to the no-results branch.
                if (products.size() > 0 && !scrap.isCancelled()) {
                    /*** LOGGING */
                    Bundle bundle = new Bundle();
                    bundle.putString("log_description", "Products Found");
                    mFirebaseAnalytics.logEvent("SEARCH_STORES_RESULTS", bundle);

                    ((MainActivity)mActivity).showMainAd();

                    // Any exception while refilling or sorting is dropped, and the loading panel
                    // then stays as it was.
                    try {
                        MainActivity.products.clear();
                        MainActivity.products.addAll(products);

                        /* SORT */
                        Collections.sort(MainActivity.products, new Comparator<Product>() {
                            @Override
                            public int compare(Product product1, Product product2) {
                                return Double.compare(product1.getNumericPrice(), product2.getNumericPrice());
                            }
                        });

                        productsAdapter.notifyDataSetChanged();
                        setList();

                        /* REMOVE LOADING SCREEN */
                        loadingPanel.setVisibility(View.GONE);
                        productList.setVisibility(View.VISIBLE);

                    } catch (Exception ex) {
                    }


                } else {
                    /* NO RESULT FROM NET: THROW ERROR*/

                    /*** LOGGING */
                    Bundle bundle = new Bundle();
                    bundle.putString("log_description", "No Products Found");
                    mFirebaseAnalytics.logEvent("SEARCH_STORES_RESULTS", bundle);

                    /* REMOVE LOADING SCREEN */
                    loadingPanel.setVisibility(View.GONE);

                    // Same no-results handling as the search branch: hide the spinner, offer a web
                    // search and show the "search more" links.
                    Snackbar snackbar = Snackbar.make(bottomResult, "No Results. Try Searching", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Web Search", new MySearchListener());

                    searchMoreSettings.setVisibility(View.VISIBLE);
                    searchMore.setVisibility(View.VISIBLE);

                    try{
                        snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.yellow));
                        snackbar.setAnchorView(R.id.bottom_navigation);
                    }catch (Exception e){ }
                    snackbar.show();

                }
            }

        }
    }

    /**
     * Used as the snackbar action. Unlike the buttons, it ignores codeType and always opens a
     * Google Shopping search for codeValue.
     */
    public class MySearchListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            vibrate();

            /*** LOGGING */
            Bundle bundle = new Bundle();
            bundle.putString("log_description", "using web search from snackbar");
            mFirebaseAnalytics.logEvent("ERROR_SEARCHING_PRODUCT", bundle);

            Uri uri;
            // Uri.encode escapes the query. For example, "a&b" becomes a%26b, so the ampersand
            // does not split the query string.
            uri = Uri.parse("https://www.google.com/search?tbm=shop&q="+Uri.encode(codeValue));

            /** BROWSER INTENT */
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        }
    }

    /**
     * Opens the address in a browser. When no app opens it, e.g. a site without a scheme, the user
     * sees a toast instead.
     */
    void openInBrowser(Uri uri){
        try{
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }catch (ActivityNotFoundException e){
            Toast.makeText(getContext(), "Error Occurred", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Launches the system speech recognizer; the text comes back in onActivityResult under
     * SPEECH_REQUEST.
     */
    public void speak(){
        // Intent to start the speech to text
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        // set speech model
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Specify language
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        // Prompt shown by the recognizer
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Shoply Voice Search");

        // Start the intent for a result, and pass in our request code
        try{
            // If no app can handle speech recognition, the exception is caught and a toast is
            // shown.
            startActivityForResult(intent, SPEECH_REQUEST);
        }catch (Exception e){
            Toast.makeText(getContext(), "Error Occurred", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Each tap is logged before acting, and the action depends on codeType.
     */
    public void resultCardAction(){

        /*** LOGGING */
        Bundle bundle = new Bundle();
        bundle.putString("log_description", "clicked result card");
        mFirebaseAnalytics.logEvent("SCAN_CARD", bundle);


        // Barcodes and typed queries open a Google Shopping search straight through startActivity,
        // without openInBrowser's toast handling.
        if (codeType.equals("barcode") || codeType.equals("search")) {

            /** CREATE A URI FROM THE BARCODE */
            Uri webAddress = Uri.parse("https://www.google.com/search?tbm=shop&q=" + Uri.encode(codeValue));
            /** BROWSER INTENT */
            Intent intent = new Intent(Intent.ACTION_VIEW, webAddress);
            vibrate();
            startActivity(intent);

        } else if (codeType.equals("website")) {

            // Scanned website text is used as the URI as it is; openInBrowser handles the case
            // where no app can open it.
            Uri webAddress = Uri.parse(codeValue);
            vibrate();
            openInBrowser(webAddress);

        } else if (codeType.equals("text")) {
            vibrate();
            /** COPY TO CLIPBOARD */
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Text values are copied to the clipboard rather than opened, under the label "text".
            ClipData clip = ClipData.newPlainText("text", codeValue);
            clipboard.setPrimaryClip(clip);
            /* SUCCESSFUL COPY TO CLIPBOARD */
            Toast.makeText(getContext(), "Copied to Clipboard", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Each call puts a new adapter over MainActivity.products into the RecyclerView, which rebinds
     * every row; the productsAdapter field keeps its first adapter.
     */
    public void setList(){
        ProductsAdapter adapter = new ProductsAdapter(MainActivity.products, getContext());
        productList.setAdapter(adapter);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so
        // changes to the items do not trigger a new layout pass.
        productList.setHasFixedSize(true);
    }

    /** ADDING VIBRATIONS */
    public void vibrate(){
        // Vibration depends on Settings.canVibrate for this context; when that returns false,
        // nothing happens.
        if (Settings.canVibrate(getContext())) {

            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, a 50 ms one-shot effect at the device's default strength is used.
                v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                // Older releases only have the duration-only vibrate call, with the same 50 ms.
                v.vibrate(50);
            }
        }
    }

    /** CHECKING FOR INTERNET CONNECTION */
    public boolean isConnected() {
        // getActivity() is null once the fragment is detached; the catch turns that, or any other
        // failure, into "not connected".
        try{
            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connMgr.getActiveNetwork();
            // Only checks that an active network exists, not that it reaches the internet.
            return network != null;
        }catch (Exception e){
            return false;
        }

    }


    /**
     * Only calls the superclass; no search is paused or cancelled here.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles only SPEECH_REQUEST results that succeeded and carry data; a cancelled recognition
     * does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /* RECEIVE SPEECH */
        if(requestCode==SPEECH_REQUEST && resultCode== Activity.RESULT_OK && data != null){
            // Get the result list
            ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            //if text voice is recognized
            if (textMatchList.get(0).length() > 0) {
                /** APPEND THE RESULT INTO THE SEARCH BAR TEXT FIELD*/
                search.setText(textMatchList.get(0));

                /** INIT SEARCH DIRECTLY */
                MainActivity.scanResult = "shoply_null_code";
                // The recognized phrase is read back from the field after setText, which has
                // already switched the right icon to clear mode. The steps that follow repeat the
                // keyboard search without its ad call.
                codeValue = search.getText().toString();

                /* EXECUTE SCRAPING */
                searchMoreSettings.setVisibility(View.INVISIBLE);
                searchMore.setVisibility(View.INVISIBLE);

                search_img.setVisibility(View.INVISIBLE);
                codeType = "search";

                topResult.setVisibility(View.VISIBLE);
                productTitle.setVisibility(View.GONE);
                productPrice.setText(""+codeValue);
                productPlace.setText("Product Search");

                productImage.setImageResource(R.drawable.ic_barcode_scan);
                bottomResult.setVisibility(View.VISIBLE);

                /* EXECUTE LOADING */
                if (isConnected()) {
                    loadingPanel.setVisibility(View.VISIBLE);
                    productList.setVisibility(View.GONE);
                    loading.setText("Searching Product");

                    try {
                        // The same one-shot rule as the other starts: a finished task throws, so a
                        // fresh WebAssist replaces scrap and runs.
                        scrap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        scrap = new WebAssist(getActivity());
                        scrap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                } else {
                    loadingPanel.setVisibility(View.GONE);
                    productList.setVisibility(View.GONE);
                }
            }
        }
    }


}
