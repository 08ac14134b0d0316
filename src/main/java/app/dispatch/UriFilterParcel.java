/*
 * Parcelable value that pairs a Uri with an int filter type. toString lists both fields by name
 * through a linked ToStringHelper chain. writeToParcel writes the Uri as field 1 and the type as
 * field 2, inside an object header that is opened first and closed last.
 */
package app.dispatch;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelableBase;
import serialization.ErrorLogger;
import util.ToStringHelper;
import values.ValueHolder;

public final class UriFilterParcel extends SafeParcelableBase {
    public static final Parcelable.Creator<UriFilterParcel> CREATOR = new UriFilterParcelCreator(4);

    public final int filterType;

    public final Uri uri;

    public UriFilterParcel(Uri uri, int i) {
        this.uri = uri;
        this.filterType = i;
    }

    @Override // java.lang.Object
    public final String toString() {
        ToStringHelper toStringHelper = new ToStringHelper(getClass().getSimpleName());
        toStringHelper.add(this.uri, "uri");
        String valueOf = String.valueOf(this.filterType);
        // The filterType node is appended by hand: the current tail is linked to it, the tail then
        // moves to it, and the node's value and name are filled in.
        ToStringHelper filterTypeHolder = new ValueHolder(17);
        ((ToStringHelper) toStringHelper.tail).tail = filterTypeHolder;
        toStringHelper.tail = filterTypeHolder;
        filterTypeHolder.value = valueOf;
        filterTypeHolder.name = "filterType";
        return toStringHelper.toString();
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        // The position returned here is passed to finishObjectHeader, so the header can be
        // completed once all fields are written.
        int beginObjectHeader = ErrorLogger.beginObjectHeader(parcel, 20293);
        ErrorLogger.writeParcelable(parcel, 1, this.uri, i);
        // Field 2 gets a header that declares 4 bytes, which matches the single writeInt that
        // follows.
        ErrorLogger.writeIntHeader(parcel, 2, 4);
        parcel.writeInt(this.filterType);
        ErrorLogger.finishObjectHeader(parcel, beginObjectHeader);
    }
}
