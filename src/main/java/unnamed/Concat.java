/*
 * Joins the string forms of the given values.
 */
package unnamed;

public final class Concat {
    public static String of(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) sb.append(part);
        return sb.toString();
    }
}
