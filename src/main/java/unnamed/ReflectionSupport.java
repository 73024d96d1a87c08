/*
 * Holds the factory that renders function objects by reflection.
 */
package unnamed;

public final class ReflectionSupport {
    public static final Object factory = new Object();
}
