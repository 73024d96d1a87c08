/*
 * Suspend-invokable function that ignores its argument and continuation and always throws the
 * exception it was built with. It rethrows through an unchecked path, so checked exceptions escape
 * without being declared.
 */
package unnamed;

public final class ThrowingFunction implements SuspendInvokable {
    public final Throwable exception;

    public ThrowingFunction(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public final Object invoke(Object obj, CoroutineContinuation continuation) {
        try {
            throw this.exception;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
