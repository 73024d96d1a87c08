/*
 * Whether a text contains another.
 */
package unnamed;

public final class StringMatching {
    public static boolean contains(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }
}
