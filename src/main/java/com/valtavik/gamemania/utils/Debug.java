/*
 * Logs messages at debug level under the tag Debug.
 */
package com.valtavik.gamemania.utils;

import android.util.Log;

public class Debug {
    private static final String TAG = Debug.class.getSimpleName();

    public static void show(String msg) {
        Log.d(TAG, msg);
    }
}
