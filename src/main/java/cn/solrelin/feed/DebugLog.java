/*
 * Writes msg as a verbose log line only when tag is exactly "/debug/".
 */
package cn.solrelin.feed;

import android.util.Log;

public final class DebugLog {
    public static void logDebug(String tag, String msg) {
        if (tag.equals("/debug/")) {
            Log.v("SOLRELIN_VERSION", msg);
        }
    }
}
