/*
 * Argument checks.
 */
package unnamed;

/**
 * Throws NullPointerException with a fixed message when the value is null, and otherwise does
 * nothing.
 */
public final class Checks {
    public static void notNull(Object value) {
        if (value == null) throw new NullPointerException("null reference");
    }
}
