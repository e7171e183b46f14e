package com.rendalin.shoply.models;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLog
{
    //this class logs custom events to Firebase Analytics



    Context context;

    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Uses the shared FirebaseAnalytics instance for the given context.
     */
    public AnalyticsLog(Context context)
    {
        this.context = context;

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The label is sent as the only parameter of the event, under the key "description".
     */
    public void logEvent(String event, String label)
    {
        // logs the event with its description on Analytics
        Bundle bundle = new Bundle();
        bundle.putString("description", label);
        mFirebaseAnalytics.logEvent(event, bundle);

    }
}
