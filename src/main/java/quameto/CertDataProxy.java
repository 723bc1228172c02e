/*
 * Client side of the certificate binder interface: each getter sends a request parcel under a call
 * code and reads its answer from the reply parcel.
 */
package quameto;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import com.google.android.gms.internal.common.zza;

public final class CertDataProxy extends zza implements CertData {
    CertDataProxy(IBinder iBinder) {
        // This descriptor string must match the one the stub uses.
        super(iBinder, "com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final IObjectWrapper getCertificateWrapper() throws RemoteException {
        Parcel obtain = zza();
        // Code 1 must match the case in CertDataStub.zza.
        Parcel reply = zzB(1, obtain);
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // The reply is recycled only after the binder has been read from it.
        reply.recycle();
        return wrapper;
    }

    @Override
    public final int getCertificateId() throws RemoteException {
        Parcel obtain = zza();
        // Code 2 pairs with case 2 in the stub, which answers with a single int.
        Parcel reply = zzB(2, obtain);
        int certificateId = reply.readInt();
        reply.recycle();
        return certificateId;
    }
}
