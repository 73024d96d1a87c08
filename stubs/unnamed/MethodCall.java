/*
 * Stand-in for Flutter's MethodCall: a is the method name, a(key) reads one argument from the
 * argument map (null when the key or the map is missing).
 */
package unnamed;

import java.util.Map;

public final class MethodCall {
    public final String a;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
