/*
 * Static helpers that read and write nullable parcelables and binder-backed interfaces in the one
 * layout the proxies and stubs share.
 */
package binder;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelables travel behind a presence flag, so null goes both ways.
 */
public final class ParcelHelper {
    private ParcelHelper() {
    }

    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    public static <T> T createParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        // Any non-zero flag counts as present, and the creator then reads the fields that
        // writeToParcel wrote after it.
        return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }

    public static void writeStrongInterface(Parcel parcel, IInterface value) {
        // A null interface is sent as a null binder.
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
