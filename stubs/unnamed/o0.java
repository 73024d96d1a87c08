/*
 * Stand-in for androidx ActivityCompat: M asks the framework for runtime permissions.
 */
package unnamed;

import android.app.Activity;

public final class o0 {
    public static void M(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
