/*
 * Type named by the result, record, playback and state classes.
 */
package unnamed;

public interface ResultSource {
}
