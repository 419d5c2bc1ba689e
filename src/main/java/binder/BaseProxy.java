/*
 * Base for client-side proxies: a subclass builds each call with obtainParcel, writes its
 * arguments, then hands the parcel to sendTransaction, which owns and recycles it.
 */
package binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sending side of a binder interface: each call is written into a parcel that starts with the
 * interface token and sent one way to the remote binder.
 */
public abstract class BaseProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        // The token lets the receiving stub reject a parcel meant for another interface.
        data.writeInterfaceToken(descriptor);
        return data;
    }

    // Results come back only through the callbacks, so no reply is read.
    protected void sendTransaction(int code, Parcel data) throws RemoteException {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // The parcel is recycled even when transact throws, so a caller must not touch it
            // after sending.
            data.recycle();
        }
    }
}
