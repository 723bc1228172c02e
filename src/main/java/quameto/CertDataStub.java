/*
 * Service side of the certificate binder interface: subclasses supply the two getters, and the
 * dispatch method maps call codes 1 and 2 to them and writes each result into the reply.
 * asInterface picks between the local object and a proxy for the caller.
 */
package quameto;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import com.google.android.gms.internal.common.zzb;
import com.google.android.gms.internal.common.zzc;

public abstract class CertDataStub extends zzb implements CertData {
    public CertDataStub() {
        super("com.google.android.gms.common.internal.ICertData");
    }

    public static CertData asInterface(IBinder iBinder) {
        // Within the same process the binder returns the local object itself, so calls skip the
        // proxy; otherwise a proxy wraps the binder.
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
        if (localInterface instanceof CertData) {
            return (CertData) localInterface;
        }
        return new CertDataProxy(iBinder);
    }

    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        IObjectWrapper certificateWrapper;
        int certificateId;
        switch (code) {
            case 1: {
                certificateWrapper = getCertificateWrapper();
                // The status header precedes the result in the reply.
                reply.writeNoException();
                zzc.zze(reply, certificateWrapper);
                return true;
            }
            case 2: {
                certificateId = getCertificateId();
                reply.writeNoException();
                reply.writeInt(certificateId);
                return true;
            }

            default: {
                // Unknown codes return false, which reports them as unhandled.
                return false;
            }
        }
    }

}
