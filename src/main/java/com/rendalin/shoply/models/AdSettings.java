package com.rendalin.shoply.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes the "com.rendalin.shoply.adsettings" preferences file, which the instance
 * method and the static methods share.
 */
public class AdSettings
{
    //class to read and write ad settings
    //controls if ads are shown
    //controls the ad removal dialog chance and keeps track of the date it applies to


    Context context;

    FirebaseRemoteConfig mFirebaseRemoteConfig;

    double dialogChance;

    static String firbaseExplaination;


    public AdSettings(Context context)
    {
        this.context = context;

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        firbaseExplaination = "";

        dialogChance = 1d;

    }


    /**
     * A stored "date" of today returns the passed chance. No stored date or an earlier one returns 1
     * and stores today.
     */
    public double adRemovalDialogChance(Double chance)
    {
        // chance: used as chance if the saved date is today
        //returns the chance, so you've to adjust yout dialog chance if wanted

        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());

        SharedPreferences prefs = context.getSharedPreferences("com.rendalin.shoply.adsettings", 0);

        String savedDate = prefs.getString("date" , "");

        if (savedDate.equals(today))        //it's the chance we get in the parameters if dates are the same
        {
            dialogChance = chance;

        }
        else
            {
            dialogChance = 1d;          //a new day resets the chance and saves today's date
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("date", today);
            editor.commit();
        }

        return dialogChance;
    }


    //checks local if ads should be shown
    public static boolean showAds(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.rendalin.shoply.adsettings", 0);

        // Ads stay on until something stores false, so a fresh install shows ads.
        return prefs.getBoolean("ads", true);
    }

    public static void setShowAds(Context context, boolean showAds)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.rendalin.shoply.adsettings", 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ads", showAds);
        editor.commit();
    }

}
