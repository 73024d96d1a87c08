/*
 * Stand-in for the Flutter engine: c is its Dart executor and c.e the binary messenger through
 * which the Dart side's method calls reach the handlers that the app registers.
 */
package unnamed;

public final class xf {
    public final DartExecutor c = new DartExecutor();

    public static final class DartExecutor {
        public final BinaryMessenger e = new BinaryMessenger();
    }
}
