/*
 * Base of the step objects.
 */
package unnamed;

public abstract class StepBase {
}
