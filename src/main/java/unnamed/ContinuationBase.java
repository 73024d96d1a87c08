/*
 * Base of the coroutine function objects: holds the continuation that completes them.
 */
package unnamed;

public abstract class ContinuationBase implements CoroutineContinuation {
    public final CoroutineContinuation completion;

    public ContinuationBase(CoroutineContinuation completion) {
        this.completion = completion;
    }
}
