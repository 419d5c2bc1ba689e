/*
 * Base for the receiving side: a subclass decodes arguments in dispatchTransaction and may call
 * enforceNoDataAvail to reject a parcel that carries more than the call read.
 */
package binder;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;

/**
 * Receiving side of a binder interface: the Binder is its own IInterface under the descriptor, and
 * every call transaction, once its interface token is checked, goes to dispatchTransaction.
 */
public abstract class BaseStub extends Binder implements IInterface {
    private final String descriptor;

    protected BaseStub(String descriptor) {
        this.descriptor = descriptor;
        // With the interface attached, queryLocalInterface with this descriptor returns the stub
        // itself, so a caller in the same process can use it without parceling.
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, @NonNull Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the call range (ping, dump, interface queries) are the system's own.
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // A wrong token makes enforceInterface throw SecurityException before any argument is
        // read, as the callbacks test shows.
        data.enforceInterface(descriptor);
        return dispatchTransaction(code, data, reply, flags);
    }

    public abstract boolean dispatchTransaction(int code, @NonNull Parcel parcel, @NonNull Parcel reply, int flags) throws RemoteException;

    protected static void enforceNoDataAvail(@NonNull Parcel parcel) {
        // dataAvail counts the bytes after the read position; for example, an extra writeInt(7)
        // after the last argument leaves 4 unread and throws.
        int unread = parcel.dataAvail();
        if (unread > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + unread);
        }
    }
}
