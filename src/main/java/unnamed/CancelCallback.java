/*
 * Called with the cause when a resumed value is dropped by cancellation.
 */
package unnamed;

public interface CancelCallback {
}
