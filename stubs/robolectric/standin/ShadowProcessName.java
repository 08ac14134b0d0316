// Stand-in for the process name Android gives each process: "<package>:vpn" on threads that run as the ":vpn" process (VpnProcessHost), the package name elsewhere.
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityThread;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ShadowProcessName extends ShadowActivityThread {
    @Implementation
    protected static String currentProcessName() {
        String name = reflector(ActivityThreadStatics.class).currentProcessName();
        return name != null && VpnProcessHost.inVpnProcess() ? name + ":vpn" : name;
    }

    @ForType(ActivityThread.class)
    interface ActivityThreadStatics {
        @Static
        @Direct
        String currentProcessName();
    }
}
