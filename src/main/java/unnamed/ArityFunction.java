/*
 * Function object that reports a fixed arity and names itself after the function interface it
 * implements while it has no completion continuation.
 */
package unnamed;

public abstract class ArityFunction extends ContinuationBase implements ArityAware {
    public final int arity;

    public ArityFunction(int arity, CoroutineContinuation continuation) {
        super(continuation);
        this.arity = arity;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        if (this.completion != null) {
            return super.toString();
        }
        ReflectionSupport.factory.getClass();
        // Renders the implemented function interface, without its "kotlin.jvm.functions." prefix
        String name = getClass().getGenericInterfaces()[0].toString();
        return name.startsWith("kotlin.jvm.functions.") ? name.substring(21) : name;
    }
}
