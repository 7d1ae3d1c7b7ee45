/*
 * Sends a message to Android's debug log under the given tag.
 */
package com.beldavel.LLActivity.util;

import android.util.Log;

public class LLCustomDebug {

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
