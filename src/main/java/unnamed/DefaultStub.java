/*
 * Concrete StepBase subclass with no members of its own; all behavior comes from StepBase.
 */
package unnamed;

public final class DefaultStub extends StepBase {}
