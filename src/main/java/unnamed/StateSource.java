/*
 * Reports whether a source is enabled and supplies its current state value.
 */
package unnamed;

public interface StateSource {
    boolean isEnabled();

    StateValue state();
}
