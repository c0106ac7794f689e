/*
 * getInstance ignores its context, which the real one reads settings from.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics v3's EasyTracker, which is not served: send logs the event it is
 * given under the tag "EasyTracker" and sends nothing.
 */
public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void send(Map<String, String> params) {
        Log.i("EasyTracker", params.toString());
    }
}
