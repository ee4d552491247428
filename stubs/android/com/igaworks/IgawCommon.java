/*
 * Stand-in for the IGAW ad tracker's IgawCommon (com.igaworks), which is not served here. There
 * is no tracking server here: each call logs one line under the tag "IGAW" (see IgawAdbrix), so a
 * run or a test reads what the platform received.
 */
package com.igaworks;

import android.app.Activity;
import android.util.Log;

public final class IgawCommon {
    public static final String TAG = "IGAW";

    private IgawCommon() {
    }

    public static void startSession(Activity activity) {
        Log.i(TAG, "startSession");
    }

    public static void endSession() {
        Log.i(TAG, "endSession");
    }
}
