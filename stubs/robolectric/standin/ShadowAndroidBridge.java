// Stand-in for the Rust core's natives behind AndroidBridge: answers on which the bridge proceeds normally (the core is idle).
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "net.torsaria.mobile.AndroidBridge")
public class ShadowAndroidBridge {
    @Implementation
    protected boolean initializeNative() {
        return true;
    }

    @Implementation
    protected boolean hostCanReleaseNative() {
        return true;
    }

    @Implementation
    protected boolean exitHostIfIdleNative() {
        return false;
    }

    @Implementation
    protected void subscriptionStateChanged() {
    }

    @Implementation
    protected boolean autoModeSweepActiveNative() {
        return false;
    }

    @Implementation
    protected String validateNativeActionPreparationNative(String input) {
        return "{\"ok\":true}";
    }

    @Implementation
    protected String switchNotificationConfig() {
        return "{}";
    }
}
