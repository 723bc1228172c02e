package quameto;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import dynamic.IObjectWrapper;

import ipc.RemoteProxyBase;

public final class CertDataProxy extends RemoteProxyBase implements CertData {
    CertDataProxy(IBinder iBinder) {
        // The descriptor must match the one in CertDataStub for both sides to agree on the
        // interface.
        super(iBinder, "com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final IObjectWrapper getCertificateWrapper() throws RemoteException {
        Parcel obtain = obtainParcel();
        // Code 1 must match the case in CertDataStub.handleTransaction.
        Parcel reply = transact(1, obtain);
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // The result is read before the reply is recycled. Recycling first would invalidate the
        // read.
        reply.recycle();
        return wrapper;
    }

    @Override
    public final int getCertificateId() throws RemoteException {
        Parcel obtain = obtainParcel();
        // Code 2. The reply body is a single int.
        Parcel reply = transact(2, obtain);
        int certificateId = reply.readInt();
        reply.recycle();
        return certificateId;
    }
}
