/*
 * Host services that setup and gamingTransportStart hand to the runtime: finding a connection's
 * owner, listing network interfaces, opening a tun with given options, protecting a socket and
 * resolving a host. The declared checked exceptions mark what each implementation may throw.
 */
package net.torsaria.androidruntime;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;

public interface Platform {

    public String findConnectionOwner(long protocol, String sourceAddress, long sourcePort, String destinationAddress, long destinationPort) throws UnknownHostException, JSONException;

    public String networkInterfaces() throws SocketException, JSONException;

    public long openTun(String options) throws PackageManager.NameNotFoundException, IOException, JSONException;

    /**
     * Only this method declares no checked exception. It reports its outcome through the boolean
     * it returns.
     */
    public boolean protectSocket(long fd);

    public String resolveHost(String host) throws IOException;
}
