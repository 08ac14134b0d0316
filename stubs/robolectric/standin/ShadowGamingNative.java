// Stand-in for the Rust core's GamingNative natives: TLS counts as prepared, and each agent start gets a new positive id.
package standin;

import android.content.Context;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "net.torsaria.mobile.GamingNative")
public class ShadowGamingNative {
    private static final AtomicInteger agents = new AtomicInteger();

    @Implementation
    protected boolean initializeTls(Context context) {
        return true;
    }

    @Implementation
    protected int runAgent(String configPath, String logDir) {
        return agents.incrementAndGet();
    }

    @Implementation
    protected int agentsRunning() {
        return agents.get();
    }

    public static void reset() {
        agents.set(0);
    }
}
