package trace;

import android.os.Trace;

public abstract class TraceSupport {
    /**
     * @return true if tracing is currently enabled.
     */
    public static boolean isTraceEnabled() {
        // Delegates to android.os.Trace.isEnabled, which needs API level 29 or newer.
        return Trace.isEnabled();
    }
}
