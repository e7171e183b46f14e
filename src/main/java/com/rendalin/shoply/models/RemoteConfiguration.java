/*
 * Wraps the shared FirebaseRemoteConfig instance. The constructor registers defaults and starts
 * one fetch, and each getter reads a single key at the moment it is called. The fetch and
 * activation finish later, so getters called right after construction do not see the new values
 * yet. Once activation completes, the same object returns them without a new instance being made.
 * Numeric settings are stored as strings and parsed again on every call.
 */
package com.rendalin.shoply.models;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rendalin.shoply.R;

/**
 * Reads the app's settings from Firebase Remote Config. The defaults come from
 * res/xml/remote_config_defaults.xml, and fetched values replace them once activated.
 */
public class RemoteConfiguration
{
    FirebaseRemoteConfig mFirebaseRemoteConfig;

    public RemoteConfiguration(Context context)
    {
        // getInstance hands back one shared config, so every RemoteConfiguration created reads and
        // updates the same values.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Without a successful fetch the defaults or the values activated earlier stay.
        mFirebaseRemoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // activate also runs asynchronously; the getters see the fetched values only
                    // once its task has ended.
                    mFirebaseRemoteConfig.activate();
                }
            }
        });
    }

    public String getEmail()
    {
        return mFirebaseRemoteConfig.getString("EMAIL");
    }

    public String getWebsite()
    {
        return mFirebaseRemoteConfig.getString("WEBSITE");
    }

    public String getPrivacyUrl()
    {
        return mFirebaseRemoteConfig.getString("PRIVACY_URL");
    }

    public String getTermsUrl()
    {
        return mFirebaseRemoteConfig.getString("TERMS_URL");
    }

    public String getProTitle()
    {
        return mFirebaseRemoteConfig.getString("PRO_TITLE");
    }

    public String getProDescription()
    {
        return mFirebaseRemoteConfig.getString("PRO_DESCRIPTION");
    }

    public String getProButton()
    {
        return mFirebaseRemoteConfig.getString("PRO_BUTTON");
    }

    public String getRemoveAdExplain()
    {
        return mFirebaseRemoteConfig.getString("REMOVE_AD_EXPLAIN");
    }

    public double getRemoveAdFreq()
    {
        // A value that is not a decimal number makes parseDouble throw NumberFormatException,
        // which reaches the caller.
        return Double.parseDouble(mFirebaseRemoteConfig.getString("REMOVE_AD_FREQ"));
    }

    // the premium dialog shows on every x-th open of a day
    public int getUpgradeFreq()
    {
        // The value must be a plain integer: "3" gives 3, while "3.0" throws
        // NumberFormatException.
        return Integer.parseInt(mFirebaseRemoteConfig.getString("UPGRADE_FREQ"));
    }

    public int getMaxResults()
    {
        // Parsed the same way as UPGRADE_FREQ, so a non-integer value throws at every call.
        return Integer.parseInt(mFirebaseRemoteConfig.getString("MAX_RESULTS"));
    }

    public String getSearchUrl()
    {
        return mFirebaseRemoteConfig.getString("SEARCH_URL");
    }

    public String getUserAgent()
    {
        return mFirebaseRemoteConfig.getString("USER_AGENT");
    }

    public String getShoppingGridClass()
    {
        return mFirebaseRemoteConfig.getString("SHOPPING_GRID_CLASS");
    }

    public String getShoppingPriceClass()
    {
        return mFirebaseRemoteConfig.getString("SHOPPING_PRICE_CLASS");
    }

    public String getShoppingPlaceClass()
    {
        return mFirebaseRemoteConfig.getString("SHOPPING_PLACE_CLASS");
    }
}
