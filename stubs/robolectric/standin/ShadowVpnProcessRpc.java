// Stand-in for the process boundary of VpnProcessRpc's endpoints: the one worker pool serves both processes here, so each endpoint's commands run as the process that made the endpoint.
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.os.Binder;
import kotlin.jvm.functions.Function3;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(className = "net.torsaria.mobile.VpnProcessRpc")
public class ShadowVpnProcessRpc {
    @RealObject
    private Object realObject;

    @Implementation
    protected Binder endpoint(Context context, Function3<String, JSONObject, String, Object> action) {
        boolean vpn = VpnProcessHost.inVpnProcess();
        return reflector(VpnProcessRpcReflector.class, realObject).endpoint(
            context, (command, args, owner) -> VpnProcessHost.runAs(vpn, () -> action.invoke(command, args, owner)));
    }

    @ForType(className = "net.torsaria.mobile.VpnProcessRpc")
    interface VpnProcessRpcReflector {
        @Direct
        Binder endpoint(Context context, Function3<String, JSONObject, String, Object> action);
    }
}
