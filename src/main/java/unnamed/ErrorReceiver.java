/*
 * Receives an error.
 */
package unnamed;

public interface ErrorReceiver {
    void onError(Throwable error);
}
