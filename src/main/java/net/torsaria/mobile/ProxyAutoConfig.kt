/*
 * Runs a small HTTP server that answers requests for a proxy auto-config script, built for each
 * connection from the local IPv4 address the client reached. start() binds the listening socket
 * under lock and hands it to a daemon thread running accept(). That thread filters peers by
 * address, takes a permit from workers and passes each connection to the pool, where respond()
 * reads the request head, picks a status and writes a single reply before closing. The server
 * field, guarded by lock, and the clients set are the shared state, so stop() can close both the
 * listener and any live connections.
 */
package net.torsaria.mobile

import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

/// Serves a proxy auto-config file on [PORT] to clients on the local network,
/// pointing them at the HTTP proxy on this device's address.
internal object ProxyAutoConfig {
    const val PORT = 10810

    private val AUTO_CONFIG_PATHS = setOf("/", "/proxy.pac", "/wpad.dat")
    private const val HTTP_PORT = 10809
    /**
     * A head that reaches 8192 bytes without its blank line gets no reply; readHead returns null
     * and the socket is closed.
     */
    private const val MAX_HEAD = 8 * 1024
    // Bounds how long a client that sends nothing can hold a worker.
    private const val READ_TIMEOUT_MS = 5_000

    /**
     * The cached pool creates threads on demand, while the semaphore of eight caps how many serve
     * at once.
     */
    private val pool: ExecutorService = Executors.newCachedThreadPool { work ->
        Thread(work, "TorsaRia proxy auto-config").apply {
            isDaemon = true
        }
    }

    private val lock = Any()
    private var server: ServerSocket? = null

    fun start(): Boolean = synchronized(lock) {
        // A socket that exists but has been closed counts as absent and is replaced by a fresh
        // bind.
        if (server?.isClosed == false) return true
        val socket = try {
            // Listens on every interface; allowed() decides who is served.
            ServerSocket().apply {
                // Set before bind so a restart can rebind the port while old connections linger in
                // TIME_WAIT.
                reuseAddress = true
                try {
                    bind(InetSocketAddress("0.0.0.0", PORT), 16)
                } catch (e: Exception) {
                    // The unbound socket is closed so a failed bind leaks nothing; rethrowing
                    // reaches the outer catch.
                    runCatching { close() }
                    throw e
                }
            }
        } catch (e: Exception) {
            // Any failure, such as the port being taken, leaves server unchanged.
            return false
        }
        // Assigned before the thread starts, so running() reports true at once.
        server = socket
        // A dedicated thread rather than a pool task: this loop only returns
        // once the socket is closed.
        Thread({ accept(socket) }, "TorsaRia proxy auto-config").apply {
            isDaemon = true
            start()
        }
        true
    }

    fun running(): Boolean = synchronized(lock) { server?.isClosed == false }

    fun stop() {
        synchronized(lock) {
            // Closing the listener makes accept() throw, and the loop then sees isClosed and
            // returns.
            runCatching { server?.close() }
            server = null
        }
        // Live connections are closed as well.
        for (socket in clients.toList()) {
            runCatching { socket.close() }
        }
    }

    private fun accept(socket: ServerSocket) {
        while (!socket.isClosed) {
            val client = try {
                socket.accept()
            } catch (e: Exception) {
                // An error on a socket that is still open is treated as passing; the half-second
                // pause keeps a repeating error from spinning the loop.
                if (socket.isClosed) return
                runCatching { Thread.sleep(500L) }
                continue
            }
            // Short-circuiting means a permit is only taken for allowed peers; refused ones are
            // closed without a reply.
            if (!allowed(client.inetAddress) || !workers.tryAcquire()) {
                runCatching { client.close() }
                continue
            }
            clients.add(client)
            // Rechecked after adding because stop() may have taken its snapshot between accept and
            // add; the add and the permit are then undone.
            if (socket.isClosed) {
                clients.remove(client)
                runCatching { client.close() }
                workers.release()
                break
            }
            try {
                // The worker permit is returned on every path out of the task,
                // including the one that never reads a byte.
                pool.execute {
                    try {
                        serve(client)
                    } finally {
                        workers.release()
                    }
                }
            } catch (e: Exception) {
                // execute can reject the task, for example with RejectedExecutionException, so the
                // permit and the tracking entry are undone here.
                workers.release()
                clients.remove(client)
                runCatching { client.close() }
            }
        }
    }

    /**
     * Concurrent because the accept thread adds, workers remove and stop() iterates, each on its
     * own thread.
     */
    private val clients: MutableSet<Socket> =
        Collections.newSetFromMap(ConcurrentHashMap())

    // Caps the number of clients served at once.
    private val workers = Semaphore(8)

    // Only loopback and local-network peers are served.
    private fun allowed(address: InetAddress): Boolean {
        val source = ipv4(address) ?: return false
        return source.isLoopbackAddress || source.isSiteLocalAddress || source.isLinkLocalAddress
    }

    private fun ipv4(address: InetAddress): Inet4Address? = when (address) {
        is Inet4Address -> address
        is Inet6Address -> address.address
            .takeIf { raw ->
                raw.size == 16 && raw.take(10).all { it == 0.toByte() } &&
                    raw[10] == 0xFF.toByte() && raw[11] == 0xFF.toByte()
            }
            ?.let { InetAddress.getByAddress(it.copyOfRange(12, 16)) as Inet4Address }
        else -> null
    }

    private fun serve(client: Socket) {
        try {
            respond(client)
        } finally {
            clients.remove(client)
        }
    }

    private fun respond(client: Socket) {
        client.use {
            runCatching {
                // The inline lambda's return leaves respond, and use still closes the socket;
                // timeouts and resets are swallowed by runCatching.
                val head = readHead(client) ?: return
                // "GET  / HTTP/1.1" with a double space splits into "GET", "", "/", "HTTP/1.1", so
                // parts[2] is "/" and the reply is 400.
                val parts = head.substringBefore("\r\n").split(' ')
                val method = parts.getOrNull(0).orEmpty()
                val url = parts.getOrNull(1).orEmpty()
                // Query and fragment are ignored.
                val path = url.substringBefore('?').substringBefore('#')
                // Null when the connection's local side is not IPv4, since the script needs an
                // IPv4 proxy address.
                val local = ipv4(client.localAddress)

                // The first matching branch wins, so "POST /x HTTP/1.1" gets 404 rather than 405.
                val response = when {
                    parts.size < 3 || !parts[2].startsWith("HTTP/") -> status(400, "Bad Request")
                    path !in AUTO_CONFIG_PATHS -> status(404, "Not Found")
                    method != "GET" && method != "HEAD" -> status(405, "Method Not Allowed")
                    local == null -> status(404, "Not Found")
                    else -> {
                        // The script names the address this client reached.
                        val body = script(local.hostAddress).toByteArray(Charsets.US_ASCII)
                        val headers = "HTTP/1.1 200 OK\r\n" +
                            "Content-Type: application/x-ns-proxy-autoconfig\r\n" +
                            "Content-Length: ${body.size}\r\n" +
                            "Cache-Control: no-cache\r\n" +
                            "Connection: close\r\n\r\n"
                        headers.toByteArray(Charsets.US_ASCII).let {
                            // A HEAD reply keeps the Content-Length of the body it omits.
                            if (method == "HEAD") it + ByteArray(0) else it + body
                        }
                    }
                }

                client.getOutputStream().apply {
                    write(response)
                    flush()
                }
            }
        }
    }

    // Returns null when no complete request head arrives within the deadline
    // and the buffer.
    @Throws(IOException::class)
    private fun readHead(socket: Socket): String? {
        val input = socket.getInputStream()
        // One deadline covers the whole head, so a client sending a byte at a time is still cut
        // off after five seconds.
        val deadline = System.nanoTime() + READ_TIMEOUT_MS * 1_000_000L
        val buffer = ByteArray(MAX_HEAD)
        var fill = 0
        while (fill < MAX_HEAD) {
            // Recomputed before each read; with 1200 ms left the read waits at most 1200 ms. Under
            // 1 ms rounds to 0, which returns here because a timeout of 0 would wait forever.
            val left = ((deadline - System.nanoTime()) / 1_000_000L).toInt()
            if (left <= 0) return null
            socket.soTimeout = left
            val read = input.read(buffer, fill, MAX_HEAD - fill)
            if (read <= 0) return null
            fill += read
            // ISO-8859-1 maps each byte to one char, so decoding cannot fail; the whole buffer is
            // decoded again after each read.
            val head = String(buffer, 0, fill, Charsets.ISO_8859_1)
            if (head.contains("\r\n\r\n")) return head
        }
        return null
    }

    // Sends everything but local names and private or link-local addresses to
    // the HTTP proxy at [proxy], falling back to DIRECT.
    private fun script(proxy: String): String = """
        |// TorsaRia VPN: proxy server
        |function FindProxyForURL(url, host) {
        |	host = host.toLowerCase().replace(/^\[|\]${'$'}/g, "");
        |	if (host.indexOf(":") >= 0)
        |		return /^(::1${'$'}|fe[89ab]|f[cd])/.test(host) ? "DIRECT" : "PROXY $proxy:$HTTP_PORT; DIRECT";
        |	if (isPlainHostName(host) || host == "localhost" ||
        |		dnsDomainIs(host, ".localhost") || dnsDomainIs(host, ".local") ||
        |		dnsDomainIs(host, ".lan") || dnsDomainIs(host, ".home.arpa"))
        |		return "DIRECT";
        |	if (/^\d+\.\d+\.\d+\.\d+${'$'}/.test(host) &&
        |		(isInNet(host, "10.0.0.0", "255.0.0.0") ||
        |		isInNet(host, "172.16.0.0", "255.240.0.0") ||
        |		isInNet(host, "192.168.0.0", "255.255.0.0") ||
        |		isInNet(host, "169.254.0.0", "255.255.0.0") ||
        |		isInNet(host, "127.0.0.0", "255.0.0.0")))
        |		return "DIRECT";
        |	return "PROXY $proxy:$HTTP_PORT; DIRECT";
        |}
        |""".trimMargin()

    /**
     * Error replies carry an empty body and close the connection.
     */
    private fun status(code: Int, message: String): ByteArray =
        ("HTTP/1.1 $code $message\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
            .toByteArray(Charsets.US_ASCII)
}
