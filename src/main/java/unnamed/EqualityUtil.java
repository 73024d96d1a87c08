/*
 * Null-safe equality of two values.
 */
package unnamed;

public final class EqualityUtil {
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
