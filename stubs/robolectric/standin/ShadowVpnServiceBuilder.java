// Stand-in for the device's tun interface: VpnService.Builder.establish() hands back a descriptor backed by a real open file (null while VPN consent is missing); numeric address strings are parsed and allowed apps checked as on a device, and the tun's apps and mtu recorded.
package standin;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;
    private final List<String> allowed = new ArrayList<>();
    /** The apps the last tun handed out carries, as the device records them. */
    public static volatile List<String> allowedApplications = List.of();
    /** The mtu of the last tun handed out. */
    public static volatile int mtu;

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    // The device checks that the app is installed.
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        File tun = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("tun").toFile(), UUID.randomUUID().toString());
        allowedApplications = List.copyOf(allowed);
        mtu = ReflectionHelpers.getField(ReflectionHelpers.getField(builder, "mConfig"), "mtu");
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
