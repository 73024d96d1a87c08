/*
 * Small list and view helpers: a one-element list, and whether a view or any view inside it
 * passes a check.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public final class Utils {
    public static List listOf(Object item) {
        return Collections.singletonList(item);
    }

    public static boolean matchesInHierarchy(View view, FocusCheck check) {
        if (check.test(view)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (matchesInHierarchy(group.getChildAt(i), check)) return true;
            }
        }
        return false;
    }
}
