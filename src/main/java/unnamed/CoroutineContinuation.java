/*
 * A continuation that a suspended call resumes.
 */
package unnamed;

public interface CoroutineContinuation {
}
