/*
 * Base class for the service side of a Binder interface. Incoming calls are checked against the
 * interface descriptor and then handed to dispatchTransaction, which subclasses override.
 */
package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub extends Binder implements IInterface {
    public boolean dispatchTransaction(int code, Parcel data, Parcel reply) {
        return false;
    }

    public BinderStub(String descriptor) {
        // Makes queryLocalInterface return this object for the descriptor, so callers in the same
        // process get it directly.
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // codes above LAST_CALL_TRANSACTION are system transactions handled by Binder itself
        if (code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(this.getInterfaceDescriptor());
        } else if (super.onTransact(code, data, reply, flags)) {
            return true;
        }
        // A system code that Binder itself does not handle also reaches the subclass here.
        return this.dispatchTransaction(code, data, reply);
    }
}
