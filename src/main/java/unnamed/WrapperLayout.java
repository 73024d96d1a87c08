/*
 * A frame layout that wraps content whose focus is watched.
 */
package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

public class WrapperLayout extends FrameLayout {
    public WrapperLayout(Context context) {
        super(context);
    }
}
