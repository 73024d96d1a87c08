/*
 * Holds the context whose displays are watched.
 */
package unnamed;

import android.content.Context;

public class ContextOwner {
    public final Context context;

    public ContextOwner(Context context) {
        this.context = context;
    }
}
