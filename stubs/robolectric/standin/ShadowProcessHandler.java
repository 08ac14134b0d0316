// Stand-in for each process's own main thread: a message runs as the process (UI or ":vpn", see VpnProcessHost) of the thread that posted it.
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Message;
import android.os.MessageQueue;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Handler.class)
public class ShadowProcessHandler {
    private static final Map<Message, Boolean> postedByVpn = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private Handler handler;

    @Implementation
    protected boolean enqueueMessage(MessageQueue queue, Message message, long uptimeMillis) {
        postedByVpn.put(message, VpnProcessHost.inVpnProcess());
        return reflector(HandlerReflector.class, handler).enqueueMessage(queue, message, uptimeMillis);
    }

    @Implementation
    protected void dispatchMessage(Message message) {
        // Android's Handler ignores who posted a message; here the poster's recorded process is
        // restored, or the dispatching thread's when none was recorded.
        Boolean vpn = postedByVpn.remove(message);
        VpnProcessHost.runAs(vpn != null ? vpn : VpnProcessHost.inVpnProcess(), () -> {
            reflector(HandlerReflector.class, handler).dispatchMessage(message);
            return null;
        });
    }

    @ForType(Handler.class)
    interface HandlerReflector {
        @Direct
        boolean enqueueMessage(MessageQueue queue, Message message, long uptimeMillis);

        @Direct
        void dispatchMessage(Message message);
    }
}
