/*
 * Client-side base class for calling a remote Binder object. Request parcels begin with the
 * interface token, each transact call blocks, and readException rethrows any exception the remote
 * side wrote into the reply. Each transact method recycles the data parcel in its finally block; a
 * reply it returns belongs to the caller, who must recycle it.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {
    public final IBinder remote;
    public final String interfaceDescriptor;
    public final int kind;

    public RemoteProxy(IBinder binder, String str, int i) {
        this.kind = i;
        this.remote = binder;
        this.interfaceDescriptor = str;
    }

    public Parcel newRequestParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.interfaceDescriptor);
        return obtain;
    }

    public Parcel transactWithReply(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    /**
     * Flags 0 makes this a blocking call. Both parcels are recycled, so any reply data is
     * discarded, though a remote exception still surfaces.
     */
    public void transactOneWay(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Every kind returns the same remote binder.
     */
    @Override
    public final IBinder asBinder() {
        return switch (this.kind) {
            case 0 -> remote;
            case 1 -> remote;
            default -> remote;
        };
    }

    public Parcel newRequestParcelCopy() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.interfaceDescriptor);
        return obtain;
    }

    public Parcel transactWithReplyChecked(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }
}
