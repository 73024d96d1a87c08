/*
 * Stand-in for Flutter's MethodChannel: b sets the channel's method call handler on the
 * messenger.
 */
package unnamed;

public final class et {
    private final BinaryMessenger messenger;
    private final String name;

    public et(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void b(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }
}
