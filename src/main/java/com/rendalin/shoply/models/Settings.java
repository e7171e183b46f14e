package com.rendalin.shoply.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app-open statistics in the "com.rendalin.shoply.settings" preferences and tells
 * whether the user still sees ads.
 */
public class Settings
{
    SharedPreferences prefs;
    Context context;

    public Settings(Context context)
    {
        this.context = context;
        prefs = context.getSharedPreferences("com.rendalin.shoply.settings", Context.MODE_PRIVATE);
    }

    // a normal user has not bought the ad removal
    public boolean isNormalUser()
    {
        return AdSettings.showAds(context);
    }

    public String getLastAppOpenDay()
    {
        return prefs.getString("lastAppOpenDay", "Jan 01, 2023");
    }

    // stores today as the last day the app was opened
    public void setLastAppOpenDay()
    {
        prefs.edit().putString("lastAppOpenDay", Functions.epochToDay(System.currentTimeMillis())).commit();
    }

    public int getAppOpenCount()
    {
        return prefs.getInt("appOpenCount", 0);
    }

    public void setAppOpenCount(int count)
    {
        prefs.edit().putInt("appOpenCount", count).commit();
    }

    public void incrementAppOpenCount()
    {
        setAppOpenCount(getAppOpenCount() + 1);
    }
}
