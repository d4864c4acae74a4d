/*
 * Calls the remote side through the zza helpers. Each method builds a request with zza() and sends
 * it with zzb() under transaction code 1, 2 or 6. It then reads one value from the reply and
 * recycles the reply. zzb() already recycles the request, so none of these methods do.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import codec.Decoder;

public final class zzd extends zza implements zzf {
    public zzd(IBinder binder) {
        super(binder, Decoder.decode("", ""));
    }

    @Override
    public final boolean zze(boolean z) throws RemoteException {
        Parcel parcelRequest = zza();
        zzc.zza(parcelRequest, true);
        Parcel parcelReply = zzb(2, parcelRequest);
        boolean b = zzc.zzb(parcelReply);
        parcelReply.recycle();
        return b;
    }

    @Override
    public final String zzc() throws RemoteException {
        Parcel parcelReply = zzb(1, zza());
        String string = parcelReply.readString();
        parcelReply.recycle();
        return string;
    }

    @Override
    public final boolean zzd() throws RemoteException {
        Parcel parcelReply = zzb(6, zza());
        boolean b = zzc.zzb(parcelReply);
        parcelReply.recycle();
        return b;
    }
}
