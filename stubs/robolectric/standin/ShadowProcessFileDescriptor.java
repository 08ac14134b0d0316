// Stand-in for the kernel's descriptor handling between the app's processes: ParcelFileDescriptor.dup(fd) opens the same file again (also after it was unlinked), and a descriptor written to a Parcel reaches the receiver as such a copy, usable while the sender's stays open.
package standin;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

// Listed after ShadowTunDescriptor, whose hand-over it keeps: the last shadow listed for a class is the one used.
@Implements(ParcelFileDescriptor.class)
public class ShadowProcessFileDescriptor extends ShadowTunDescriptor {
    @RealObject
    private ParcelFileDescriptor descriptor;

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
        File same;
        try {
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            same = new File("/proc/self/fd/" + fd.getInt(original));
        } catch (ReflectiveOperationException error) {
            throw new IOException(error);
        }
        try {
            return ParcelFileDescriptor.open(same, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (FileNotFoundException readOnly) {
            return ParcelFileDescriptor.open(same, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    @Implementation
    protected void writeToParcel(Parcel out, int flags) {
        try {
            ShadowProcessFileDescriptor sent = Shadow.extract(dup(descriptor.getFileDescriptor()));
            sent.handOver(out);
            if ((flags & Parcelable.PARCELABLE_WRITE_RETURN_VALUE) != 0) descriptor.close();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    // The copy is closed on writing, which passes its file to the descriptor read from the Parcel.
    private void handOver(Parcel out) {
        super.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }
}
