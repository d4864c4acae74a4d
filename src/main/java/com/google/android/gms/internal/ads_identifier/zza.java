/*
 * Wraps an IBinder for outgoing calls. zza() obtains a request Parcel headed with the interface
 * token. zzb() sends that request synchronously, rethrows any exception the remote side wrote, and
 * returns the reply for the caller to recycle.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import codec.Decoder;

public class zza implements IInterface {
    private final IBinder zza;
    private final String zzb;

    public zza(IBinder binder, String descriptor) {
        this.zza = binder;
        // The interface token always comes from the decoded constant, not from the argument.
        this.zzb = Decoder.decode("", "");
    }

    @Override
    public final IBinder asBinder() {
        return this.zza;
    }

    public final Parcel zza() {
        Parcel parcelObtain = Parcel.obtain();
        parcelObtain.writeInterfaceToken(this.zzb);
        return parcelObtain;
    }

    /**
     * The request is recycled here in every case, so callers must not reuse it. When a
     * RuntimeException escapes, such as one rethrown by readException, the reply is recycled too.
     */
    public final Parcel zzb(int code, Parcel request) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        try {
            this.zza.transact(code, request, parcelObtain, 0);
            parcelObtain.readException();
            return parcelObtain;
        } catch (RuntimeException e) {
            parcelObtain.recycle();
            throw e;
        } finally {
            request.recycle();
        }
    }
}
