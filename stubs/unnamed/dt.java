/*
 * Stand-in for Flutter's MethodChannel.Result: a answers with a value, b answers not implemented.
 */
package unnamed;

public interface dt {
    void a(Object result);

    void b();
}
