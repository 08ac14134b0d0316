// Stand-in for the device's name resolution on one network (Network.getAllByName, which Network.openConnection and getByName use): Android resolves through libcore's InetAddress.getAllByNameOnNet, which the JVM lacks; the host has one network, so its resolver answers.
package standin;

import android.net.Network;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkResolver extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
