/*
 * Binder interface whose two remote calls return a certificate as an object wrapper and a
 * certificate id.
 */
package quameto;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface CertData extends IInterface {
    IObjectWrapper getCertificateWrapper() throws RemoteException;
    int getCertificateId() throws RemoteException;
}
