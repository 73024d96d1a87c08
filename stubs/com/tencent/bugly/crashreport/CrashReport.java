/*
 * Stand-in for the Bugly crash reporting SDK, which cannot be had here: it sends nothing, but
 * logs and keeps what it is given.
 */
package com.tencent.bugly.crashreport;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class CrashReport {
    public static String userId;
    public static final List<Throwable> reported = new ArrayList<>();

    public static void setUserId(String id) {
        Log.i("CrashReport", "userId=" + id);
        userId = id;
    }

    public static void postCatchedException(Throwable thrown) {
        Log.w("CrashReport", "reported", thrown);
        reported.add(thrown);
    }
}
