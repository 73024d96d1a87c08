/*
 * A Binder that carries an object to the other side of a transaction in the same process.
 */
package unnamed;

import android.os.Binder;

public final class BinderWrapper extends Binder {
    public final Object wrapped;

    public BinderWrapper(Object wrapped) {
        this.wrapped = wrapped;
    }
}
