// Stand-in for the Rust core's NativeActions.prepareNativeAction native: the core that builds a VPN snapshot is absent, so preparation is refused.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "net.torsaria.mobile.NativeActions")
public class ShadowNativeActions {
    @Implementation
    protected String prepareNativeAction(String requestJson) {
        return "{\"ok\":false,\"message\":\"The Rust core is not present on this host\"}";
    }
}
