/*
 * Passes a view that has focus.
 */
package unnamed;

import android.view.View;

public final class FocusCheck {
    public boolean test(View view) {
        return view.isFocused();
    }
}
