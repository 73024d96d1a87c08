/*
 * Stand-in for androidx ActivityCompat: requestPermissions asks the framework for runtime
 * permissions.
 */
package androidx.core.app;

import android.app.Activity;

public final class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
