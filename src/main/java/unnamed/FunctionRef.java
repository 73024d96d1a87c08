/*
 * A reference to a named function bound to a receiver.
 */
package unnamed;

/**
 * Base of bound function references: it stores the target's arity, receiver, owning class, name
 * and signature, and reports the arity through ArityAware.
 */
public abstract class FunctionRef implements ArityAware {
    public final int arity;
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final int flags;

    public FunctionRef(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    public String toString() {
        // Uses only the stored name and no reflection data, so for the name "run" it returns
        // "function run (Kotlin reflection is not available)".
        return "function " + name + " (Kotlin reflection is not available)";
    }
}
