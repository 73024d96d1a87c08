/*
 * Holds a certificate as 25 bytes, keyed by a content hash, and serves it through a binder
 * interface for certificate data. Subclasses supply the bytes through getBytes. Transaction 1
 * writes them back wrapped in a BinderWrapper and transaction 2 writes the hash. Equality checks
 * the hash first and then the bytes.
 */
package unnamed;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class GoogleCertificate extends BinderBase implements IInterface {
    public final int hash;

    public GoogleCertificate(byte[] bytes) {
        super("com.google.android.gms.common.internal.ICertData", 1);
        // Any other length is rejected; the hash comes from the array content, so two arrays with
        // equal bytes get the same hash.
        if (bytes.length != 25) {
            throw new IllegalArgumentException();
        }
        this.hash = Arrays.hashCode(bytes);
    }

    /**
     * Every Java platform must support ISO-8859-1, so the AssertionError branch is not expected to
     * run; each char becomes one byte.
     */
    public static byte[] toLatin1Bytes(String str) {
        try {
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public abstract byte[] getBytes();

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof GoogleCertificate) {
            try {
                // Keeps the remote failure path below reachable for the compiler.
                if (false) {
                    throw (RemoteException) null;
                }
                GoogleCertificate other = (GoogleCertificate) obj;
                // A matching hash only filters; the byte arrays still decide equality, and a
                // RemoteException is logged and treated as unequal.
                if (other.hash == this.hash) {
                    byte[] otherBytes = other.getBytes();
                    byte[] unwrapped = (byte[]) new BinderWrapper(otherBytes).wrapped;
                    return Arrays.equals(getBytes(), unwrapped);
                }
            } catch (RemoteException e) {
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            }
        }
        return false;
    }

    @Override
    public final boolean handleTransaction(int i, Parcel parcel, Parcel parcel2) {
        if (i == 1) {
            BinderWrapper wrapper = new BinderWrapper(getBytes());
            parcel2.writeNoException();
            // Touches the parcel helper so its class is initialized before writing.
            int loaded = ParcelHelper.LOADED;
            parcel2.writeStrongBinder(wrapper);
        } else if (i != 2) {
            // Any code other than 1 or 2 returns false to report the transaction as unhandled.
            return false;
        } else {
            parcel2.writeNoException();
            parcel2.writeInt(this.hash);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
