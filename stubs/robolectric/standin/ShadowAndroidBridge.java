// Stand-in for the Rust core's natives behind AndroidBridge: answers on which the bridge proceeds normally (the core is idle); a notification's config switch is refused as the absent core would, unless a test plays the core's part.
package standin;

import java.util.function.Supplier;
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

    /** The core's part in a notification's config switch, where a test plays it; unset, the core is absent. */
    public static volatile Supplier<String> notificationSwitch;

    @Implementation
    protected String switchNotificationConfig() {
        Supplier<String> core = notificationSwitch;
        return core != null ? core.get() : "{\"ok\":false,\"message\":\"The Rust core is not present on this host\"}";
    }
}
