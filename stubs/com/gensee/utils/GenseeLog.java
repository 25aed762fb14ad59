/*
 * Stand-in for the Gensee SDK (not served by any registry): its log, written to Android's log.
 */
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
