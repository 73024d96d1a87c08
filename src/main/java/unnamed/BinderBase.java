/*
 * A Binder for one interface descriptor that hands each incoming transaction to
 * handleTransaction.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base for Binder stubs: calls with user codes are checked against the interface descriptor and
 * passed to handleTransaction, while system codes get Binder's default handling.
 */
public abstract class BinderBase extends Binder {
    public BinderBase(String descriptor, int mode) {
        // Stores the descriptor so that getInterfaceDescriptor returns it, which onTransact needs
        // for its caller check.
        attachInterface(null, descriptor);
    }

    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system requests, such as interface queries and
        // dumps, which Binder answers itself.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // Throws SecurityException unless the caller wrote this same descriptor first.
        data.enforceInterface(getInterfaceDescriptor());
        return handleTransaction(code, data, reply);
    }

    public abstract boolean handleTransaction(int code, Parcel data, Parcel reply) throws RemoteException;
}
