/*
 * A fixed-size list over the given array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListFactory {
    public static <T> List<T> fromArray(T[] items) {
        return Arrays.asList(items);
    }
}
