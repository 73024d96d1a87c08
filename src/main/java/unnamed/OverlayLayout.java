/*
 * A frame layout laid over other content whose focus is watched.
 */
package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

public class OverlayLayout extends FrameLayout {
    public OverlayLayout(Context context) {
        super(context);
    }
}
