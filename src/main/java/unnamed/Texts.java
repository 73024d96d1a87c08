/*
 * Appends a number to a text.
 */
package unnamed;

public final class Texts {
    public static String concat(int value, String text) {
        return text + value;
    }
}
