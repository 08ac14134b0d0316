// Stand-in for the device's always-on VPN setting: VpnService.isAlwaysOn()/isLockdownEnabled() answer from Settings.Secure as the system stores it (always_on_vpn_app names the app, always_on_vpn_lockdown is 1).
package standin;

import android.net.VpnService;
import android.provider.Settings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowAlwaysOnVpn extends ShadowVpnService {
    @RealObject
    private VpnService service;

    @Implementation
    protected boolean isAlwaysOn() {
        return service.getPackageName().equals(Settings.Secure.getString(service.getContentResolver(), "always_on_vpn_app"));
    }

    @Implementation
    protected boolean isLockdownEnabled() {
        return isAlwaysOn() && Settings.Secure.getInt(service.getContentResolver(), "always_on_vpn_lockdown", 0) == 1;
    }
}
