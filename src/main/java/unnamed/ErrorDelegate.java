/*
 * Function reference that casts its argument to Throwable, hands it to the receiver's onError and
 * returns the unit value; the receiver must be an ErrorReceiver or the cast fails.
 */
package unnamed;

public final class ErrorDelegate extends FunctionRef implements UnaryFunction {
    @Override
    public final Object invoke(Object obj) {
        Throwable th = (Throwable) obj;
        ((ErrorReceiver) this.receiver).onError(th);
        return UnitValue.INSTANCE;
    }

    public ErrorDelegate(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags, kind);
    }
}
