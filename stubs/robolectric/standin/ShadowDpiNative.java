// Stand-in for the DPI engine's DpiNative.run: the backend runs (blocks) until its thread is interrupted.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "net.torsaria.mobile.DpiNative")
public class ShadowDpiNative {
    @Implementation
    protected static int run(String[] args) {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }
}
