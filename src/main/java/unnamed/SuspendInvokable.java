/*
 * A function of one argument that may suspend on the given continuation.
 */
package unnamed;

public interface SuspendInvokable {
    Object invoke(Object argument, CoroutineContinuation continuation);
}
