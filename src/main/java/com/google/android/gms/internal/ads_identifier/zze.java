/*
 * Gives a zzf for a binder: null for null, the in-process object if it implements zzf, otherwise a
 * new zzd proxy.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;

import codec.Decoder;

public abstract class zze implements zzf {
    public static zzf zza(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterfaceQueryLocalInterface = binder.queryLocalInterface(Decoder.decode("", ""));
        return iInterfaceQueryLocalInterface instanceof zzf ? (zzf) iInterfaceQueryLocalInterface : new zzd(binder);
    }
}
