/*
 * Settings screen that lets the user toggle vibration feedback, erase all local scan, saved and
 * cart data, start the ad-removal purchase and open the privacy and terms pages. Vibration and
 * store choices are booleans in one private preferences file, read through static helpers that any
 * screen can call with a Context. The switch updates its label and icon at once, but its value is
 * written only in onPause, so canVibrate sees a change after the activity has paused. Vibrate
 * toggles and erases also log analytics events.
 */
package com.rendalin.shoply;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rendalin.shoply.Database.CartDatabaseHelper;
import com.rendalin.shoply.Database.SavedDatabaseHelper;
import com.rendalin.shoply.Database.ScanDatabaseHelper;
import com.rendalin.shoply.models.AppBilling;
import com.rendalin.shoply.models.RemoteConfiguration;

/*
    Class   : Settings.java

    Purpose : To implement the settings in which app will have
              different configurations to improve the user
              experience.

 */

/*

    Ignored deprecations in this class

 */
@SuppressWarnings("deprecation")
public class Settings extends AppCompatActivity {

    // UI

    Toolbar toolbar;
    TextView vibrateText;
    ImageView vibrateImage;


    CardView vibrateCard;
    CardView deleteCard;
    CardView adCard;
    CardView selectCard;
    SwitchCompat vibrateSwitch;
    TextView privacy,terms;

    private Button clear;
    private Button cancel;
    private Button done;
    private TextView clearTitle;
    private TextView clearExplain;

    private TextView selectTitle;
    private TextView selectExplain;

    CheckBox walmart;
    CheckBox sams;
    CheckBox walgreens;
    CheckBox homeDepot;
    CheckBox officeDepot;

    private  Dialog clearDialog;
    private Dialog selectDialog;

    //Analytics

    private FirebaseAnalytics mFirebaseAnalytics;

    //Billing

    AppBilling appBilling;


    //Remote config

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    RemoteConfiguration config;
    /**
     * Filled once in onCreate, so the privacy link keeps this value for the life of the activity.
     */
    String privacyUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Billing is set up before any view exists, so the remove-ads card can call startPurchase
        // as soon as it is clickable.
        appBilling = new AppBilling(this,this);

        config = new RemoteConfiguration(this);



        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        privacyUrl = config.getPrivacyUrl();


        toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        vibrateCard = findViewById(R.id.vibrate_card);
        deleteCard = findViewById(R.id.deleteAll_Card);
        adCard = findViewById(R.id.remove_ad_card);

        vibrateSwitch = findViewById(R.id.vibrate_switch);
        vibrateImage = findViewById(R.id.settings_vibrate_image);
        vibrateText = findViewById(R.id.vibrate_text);

        privacy = findViewById(R.id.privacy_policy);
        terms = findViewById(R.id.terms);


        // The label and icon come from the stored preference because the switch has not been set
        // yet; a missing key counts as on.
        if (canVibrate(getApplicationContext())){
            vibrateText.setText("Vibrate: On");
            vibrateImage.setImageResource(R.drawable.ic_vibrate);
        }else{
            vibrateText.setText("Vibrate: Off");
            vibrateImage.setImageResource(R.drawable.ic_vibrate_off);
        }

        // The switch is set before its change listener is attached below, so restoring the saved
        // state neither vibrates nor logs an event.
        vibrateSwitch.setChecked(canVibrate(getApplicationContext()));



        vibrateCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the card flips the switch, which fires the change listener
                // exactly as a direct tap would.
                vibrateSwitch.setChecked(!vibrateSwitch.isChecked());
            }
        });

        // Analtyics Vibrate
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    Bundle bundle = new Bundle();
                    bundle.putString("log_description", "Vibrate On");
                    mFirebaseAnalytics.logEvent("SETTINGS_VIBRATE", bundle);

                    // Turning vibration on gives one short pulse as a preview; vibrate ignores the
                    // preference, which still holds the old value until onPause saves it.
                    vibrate();
                    vibrateText.setText("Vibrate: On");
                    vibrateImage.setImageResource(R.drawable.ic_vibrate);

                }else{
                    Bundle bundle = new Bundle();
                    bundle.putString("log_description", "Vibrate Off");
                    mFirebaseAnalytics.logEvent("SETTINGS_VIBRATE", bundle);

                    vibrateText.setText("Vibrate: Off");
                    vibrateImage.setImageResource(R.drawable.ic_vibrate_off);
                }
            }
        });

        deleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The in-memory switch, not the stored preference, decides on haptic feedback, so
                // an unsaved toggle already takes effect here.
                if (vibrateSwitch.isChecked()){
                    vibrate();
                }
                showClearDialog();
            }
        });

        adCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appBilling.startPurchase();
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(privacyUrl));
                startActivity(intent);
            }
        });

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike privacyUrl, the terms URL is read from the configuration again on every
                // click.
                Uri termsUri = Uri.parse(config.getTermsUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(termsUri);
                startActivity(intent);
            }
        });


    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow closes this screen the same way the back button does.
        onBackPressed();
        return true;
    }

    public static boolean canVibrate(Context context){
        // All settings share this one private preferences file; the vibrate key defaults to true,
        // so vibration is on until the user turns it off.
        SharedPreferences sp = context.getSharedPreferences("com.rendalin.shoply.settings", Context.MODE_PRIVATE);
        return sp.getBoolean("vibrate",true);
    }

    public void setVibrate(boolean value){
        SharedPreferences.Editor editor = getSharedPreferences("com.rendalin.shoply.settings", Context.MODE_PRIVATE).edit();
        editor.putBoolean("vibrate",value);
        // commit writes synchronously, so the value is stored before the caller continues.
        editor.commit();
    }

    public void vibrate(){

        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect exists from Android 8.0 (API 26); older releases use the duration-only
        // call. Both pulse for 50 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(50);
        }

    }


    /*
        Responsible for returning the state of the store
        for use throughout the app
     */
    public static boolean isSelectedStore(Context context,String store){
        SharedPreferences sp = context.getSharedPreferences("com.rendalin.shoply.settings", Context.MODE_PRIVATE);

        // Walmart is the one store on by default; any other store reads false until a choice is
        // stored, so a fresh install reports only walmart as selected.
        if (store.equals("walmart")){
            return sp.getBoolean(store,true);
        }else{
            return sp.getBoolean(store,false);
        }

    }

    /*
        Responsible for setting the selected store based
        on user preferences
     */
    public void setSelectedStore(boolean isSelected, String store){
        // The store name is the preference key itself, so it must match the spelling that
        // isSelectedStore and storeCount read, for example "homedepot" in lowercase.
        SharedPreferences.Editor editor = getSharedPreferences("com.rendalin.shoply.settings",Context.MODE_PRIVATE).edit();
        editor.putBoolean(store,isSelected);
        editor.commit();
    }

    /*
        Totals the amount of stores that are enabled
        and returns the value.
     */

    public static int storeCount(Context context){
        // The defaults must match isSelectedStore: walmart counts unless stored as false, the
        // others only when stored as true. A fresh install returns 1; walmart off with sams and
        // walgreens on returns 2.
        final String[] STORES = {"walmart","sams","walgreens","homedepot","officedepot"};
        SharedPreferences sp = context.getSharedPreferences("com.rendalin.shoply.settings", Context.MODE_PRIVATE);
        int count = 0;

        for (int i = 0; i < STORES.length; i++) {

            String storeName = STORES[i];

            if (storeName.equals("walmart")){
                if (sp.getBoolean(storeName,true)){
                    count++;
                }
            } else if (sp.getBoolean(storeName,false)){
                count++;
            }
        }

        return count;
    }


    private void showClearDialog(){
        // A new Dialog is built on each call and replaces the old reference, so the button and
        // text fields point at the dialog now shown.
        clearDialog = new Dialog(this);
        clearDialog.setContentView(R.layout.delete_confirmation);

        clear = clearDialog.findViewById(R.id.confirm_clear);
        cancel = clearDialog.findViewById(R.id.cancel_delete);
        clearTitle = clearDialog.findViewById(R.id.clear_title_dialog);
        clearExplain = clearDialog.findViewById(R.id.clear_explain);

        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        clearDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Set Text for readability

        clearExplain.setText("This action will clear all your scans and products. This cannot be undone. Do you wish to proceed?");
        clearTitle.setText("Erase All Data");
        clear.setText("Erase Data");

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Responsible for deleting all data from local database
                ScanDatabaseHelper scanHelper = new ScanDatabaseHelper(getApplicationContext());
                SavedDatabaseHelper savedHelper = new SavedDatabaseHelper(getApplicationContext());
                CartDatabaseHelper cartHelper = new CartDatabaseHelper(getApplicationContext());

                // The three deletes run on this thread one after another, and the dialog closes
                // only after all of them return.
                scanHelper.deleteAllRows();
                savedHelper.deleteAllRows();
                cartHelper.deleteAllRows();

                clearDialog.dismiss();

                if (vibrateSwitch.isChecked()){
                    vibrate();
                }

                Toast.makeText(getApplicationContext(),"Data Erased",Toast.LENGTH_SHORT).show();

                //Analytics Clear Data
                Bundle bundle = new Bundle();
                bundle.putString("log_description", "Data Erased");
                mFirebaseAnalytics.logEvent("SETTINGS_ERASE", bundle);

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDialog.dismiss();
            }
        });

        clearDialog.show();

    }

    @Override
    protected void onPause() {
        // The switch is saved before super.onPause, so leaving by back, home or another activity
        // stores the latest choice; toggles are never written on their own.
        setVibrate(vibrateSwitch.isChecked());
        super.onPause();
    }
}
