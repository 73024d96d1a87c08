/*
 * Runs when a continuation is cancelled.
 */
package unnamed;

public interface CancelHandler {
}
