// Stand-in for the device's descriptor hand-over: ParcelFileDescriptor.detachFd() gives up the real fd number, as the app does when it passes the tun to the engine, and close(fd) is the new owner's close(2) of that number.
package standin;

import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    /** The descriptors given up by number, held as the kernel holds them until their new owner closes them. */
    private static final Map<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();
    @RealObject
    private ParcelFileDescriptor self;

    @Implementation
    protected int detachFd() {
        int fd = ReflectionHelpers.<Integer>getField(getFileDescriptor(), "fd");
        detached.put(fd, self);
        return fd;
    }

    public static void close(long fd) throws IOException {
        ParcelFileDescriptor descriptor = detached.remove((int) fd);
        if (descriptor != null) descriptor.close();
    }
}
