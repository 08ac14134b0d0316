// Stand-in for the device's descriptor hand-over: ParcelFileDescriptor.detachFd() gives up the real fd number, as the app does when it passes the tun to the engine.
package standin;

import android.os.ParcelFileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return ReflectionHelpers.<Integer>getField(getFileDescriptor(), "fd");
    }
}
