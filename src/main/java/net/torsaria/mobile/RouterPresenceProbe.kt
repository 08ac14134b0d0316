package net.torsaria.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import org.json.JSONObject

/**
 * On-link router presence detector for the router status shown on the phone.
 *
 * Candidate targets are only the network's private IPv4 default gateways (and
 * the DHCP server on API 30+); there is no subnet scanning. Each candidate gets
 * an HTTP/1.1 POST to `/api/presence` carrying a fresh random nonce, over a
 * socket bound to the probed network, with connect/read timeouts, byte caps
 * and a per-round deadline.
 *
 * Trust comes only from the router's signature over
 *   {domain}\n{routerId}\n{nonce}\n{vpnActive?1:0}\n{clientProtected?1:0}\n{flag?1:0}\n{clientIp}
 * verified against the router's pinned key, where the third flag is required
 * when the phone has a global IPv6 address. A router counts as protecting this
 * phone only when vpnActive and clientProtected are both set and the signed
 * clientIp is the local address the request was sent from.
 */
object RouterPresenceProbe {

    /** SubjectPublicKeyInfo header that must precede the 65-byte uncompressed
     *  point to build an X.509 public key. */
    private val SPKI_P256_PREFIX = byteArrayOf()

    private const val PRESENCE_DOMAIN = "acmeguard-router-presence-v1"
    private const val PRESENCE_VERSION = 1

    const val DEFAULT_PORT = 8800
    private const val MAX_GATEWAYS = 3
    private const val CONNECT_TIMEOUT_MS = 800
    private const val READ_TIMEOUT_MS = 1000
    /** Total wall-clock for one probe round. */
    private const val ROUND_DEADLINE_MS = 2400L
    private const val MAX_HTTP_BYTES = 8 * 1024
    private const val MAX_BODY_BYTES = 4 * 1024
    /** How long a previously signed PROTECTED result may be carried over a
     *  round in which that router was unreachable. */
    private const val GRACE_MAX_AGE_MS: Long = 30_000L

    /** How long a cached result is reused before re-probing. */
    const val DEFAULT_CACHE_TTL_MS: Long = 12_000L

    private val random = java.security.SecureRandom()

    /** Result of the last round, keyed by network handle, local addresses,
     *  gateways and specs so a changed network never reuses it. */
    data class CacheEntry(
        val networkHandle: Long,
        val addressesKey: String,
        val gatewaysKey: String,
        val specsKey: String,
        val checkedAt: Long,
        /** Routers that signed a PROTECTED answer (or were carried over by grace). */
        val protectedSpecs: Set<Spec>,
        /** elapsedRealtime of the signed success per protected router. */
        val lastSignedAt: Map<Spec, Long>,
        /** Routers that gave no usable answer in that round. */
        val unreachableSpecs: Set<Spec>,
    )

    @Volatile private var cache: CacheEntry? = null
    private val cacheLock = Any()

    /** The in-flight probe socket. [cancelActiveProbe] closes it to interrupt
     *  a blocked connect or read. */
    private val activeSocket = AtomicReference<Socket?>(null)

    enum class Verdict { PROTECTED, UNPROTECTED, UNREACHABLE }

    /**
     * A router the phone holds a profile for: its id, pinned public key, the
     * on-link address to try and its port. A null [address] is probed across
     * all of the network's gateways.
     */
    data class Spec(val id: String, val publicKey: String, val address: String?, val port: Int)

    /** Accepts only 8..128 characters of lowercase hex digits and hyphens. */
    fun validRouterId(id: String): Boolean =
        id.length in 8..128 && id.all { it in '0'..'9' || it in 'a'..'f' || it == '-' }

    fun probe(
        context: Context,
        network: Network,
        addresses: List<InetAddress>,
        specs: List<Spec>,
        forceRefresh: Boolean = false,
        shouldAbort: () -> Boolean = { false },
        protectSocket: (Socket) -> Unit = {},
        cacheTtlMs: Long = DEFAULT_CACHE_TTL_MS,
    ): Set<Spec> {
        if (specs.isEmpty() || shouldAbort()) return emptySet()
        val gateways = gatewaysFor(context, network)
        if (gateways.isEmpty()) return emptySet()
        val allowed = addresses.mapNotNull(::normalizeHostAddress).toSet()
        val requireClientV6 = addresses.any {
            it is Inet6Address &&
                !it.isLoopbackAddress &&
                !it.isLinkLocalAddress &&
                !it.isAnyLocalAddress &&
                !it.isMulticastAddress
        }
        val addressesKey = allowed.sorted().joinToString(",")
        val gatewaysKey = gateways.joinToString(",")
        val specsKey = specs.joinToString("|") {
            "${it.id}:${it.publicKey}:${it.address ?: ""}:${it.port}"
        }
        val now = SystemClock.elapsedRealtime()
        val prior = synchronized(cacheLock) { cache }
        val sameKey = prior != null &&
            prior.networkHandle == network.networkHandle &&
            prior.addressesKey == addressesKey &&
            prior.gatewaysKey == gatewaysKey &&
            prior.specsKey == specsKey
        if (!forceRefresh && sameKey) {
            val entry = prior!!
            if (now - entry.checkedAt < cacheTtlMs) return entry.protectedSpecs
        }

        val deadline = now + ROUND_DEADLINE_MS
        val freshReplies = mutableMapOf<Pair<String, Int>, EndpointReply?>()
        val freshProtected = mutableSetOf<Spec>()
        val freshSignedAt = mutableMapOf<Spec, Long>()
        val freshUnreachable = mutableSetOf<Spec>()
        val evaluated = HashSet<Spec>()
        for (spec in specs) {
            if (shouldAbort()) return emptySet()
            if (!evaluated.add(spec)) continue
            val candidates = if (spec.address != null) {
                if (spec.address !in gateways) continue
                listOf(spec.address)
            } else {
                gateways
            }
            var verdict = Verdict.UNREACHABLE
            for (host in candidates) {
                if (shouldAbort()) return emptySet()
                val remaining = deadline - SystemClock.elapsedRealtime()
                if (remaining <= 0) break
                val endpoint = host to spec.port
                // A failed endpoint is remembered too, so it is not retried in this round.
                val reply = if (endpoint in freshReplies) {
                    freshReplies[endpoint]
                } else {
                    fetchEndpoint(network, host, spec.port, remaining, protectSocket)
                        .also { freshReplies[endpoint] = it }
                }
                if (reply == null) continue
                when (evaluateReply(spec, reply, allowed, requireClientV6)) {
                    Verdict.PROTECTED -> { verdict = Verdict.PROTECTED; break }
                    Verdict.UNPROTECTED -> { verdict = Verdict.UNPROTECTED; break }
                    Verdict.UNREACHABLE -> Unit
                }
            }
            when (verdict) {
                Verdict.PROTECTED -> {
                    freshProtected.add(spec)
                    freshSignedAt[spec] = SystemClock.elapsedRealtime()
                }
                Verdict.UNREACHABLE -> freshUnreachable.add(spec)
                Verdict.UNPROTECTED -> Unit
            }
        }

        val refreshedAt = SystemClock.elapsedRealtime()
        if (sameKey && prior != null) {
            for (spec in prior.protectedSpecs) {
                val signedAt = prior.lastSignedAt[spec] ?: 0L
                // Only a fresh miss of a router that was reachable last round is bridged.
                if (spec !in freshProtected &&
                    spec in freshUnreachable &&
                    spec !in prior.unreachableSpecs &&
                    refreshedAt - signedAt <= GRACE_MAX_AGE_MS
                ) {
                    freshProtected.add(spec)
                    freshSignedAt[spec] = signedAt
                }
            }
        }
        if (!shouldAbort()) {
            synchronized(cacheLock) {
                cache = CacheEntry(
                    network.networkHandle,
                    addressesKey,
                    gatewaysKey,
                    specsKey,
                    refreshedAt,
                    freshProtected.toSet(),
                    freshSignedAt.toMap(),
                    freshUnreachable.toSet(),
                )
            }
        }
        return freshProtected
    }

    /** A presence reply together with the nonce it answers and the local
     *  address the request was sent from. */
    data class EndpointReply(
        val nonce: String,
        val response: JSONObject,
        val localIp: String,
    )

    /** Sends a fresh random nonce and pairs the reply with it. */
    private fun fetchEndpoint(
        network: Network,
        host: String,
        port: Int,
        timeoutMs: Long,
        protectSocket: (Socket) -> Unit,
    ): EndpointReply? {
        val nonceBytes = ByteArray(16).also(random::nextBytes)
        val nonce = android.util.Base64.encodeToString(
            nonceBytes,
            android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING,
        )
        return postPresence(network, host, port, nonce, timeoutMs, protectSocket)
            ?.let { EndpointReply(nonce, it.first, it.second) }
    }

    private fun evaluateReply(
        spec: Spec,
        reply: EndpointReply,
        requestedAddresses: Set<String>,
        requireClientIpv6: Boolean,
    ): Verdict {
        val parsed = reply.response
        if (parsed.optInt("version", -1) != PRESENCE_VERSION) return Verdict.UNREACHABLE
        val selfId = parsed.optString("routerId").lowercase()
        if (selfId != spec.id) return Verdict.UNREACHABLE
        val hasVpn = parsed.opt("vpnActive") as? Boolean ?: return Verdict.UNREACHABLE
        val hasClient = parsed.opt("clientProtected") as? Boolean ?: return Verdict.UNREACHABLE
        val hasClientV6 = parsed.opt("") as? Boolean ?: return Verdict.UNREACHABLE
        val claimedIp = parsed.optString("clientIp")
        val signature = parsed.optString("signature")
        if (claimedIp.isEmpty() || signature.isEmpty()) return Verdict.UNREACHABLE

        // The signature binds every field used below to this request's nonce.
        val signedBody = buildString {
            append(PRESENCE_DOMAIN).append('\n')
            append(selfId).append('\n')
            append(reply.nonce).append('\n')
            append(if (hasVpn) '1' else '0').append('\n')
            append(if (hasClient) '1' else '0').append('\n')
            append(if (hasClientV6) '1' else '0').append('\n')
            append(claimedIp)
        }
        if (!verifySignature(spec.publicKey, signedBody, signature)) {
            return Verdict.UNREACHABLE
        }
        // The router must have seen the request coming from this socket's address.
        if (claimedIp != reply.localIp) return Verdict.UNPROTECTED
        if (requestedAddresses.isNotEmpty() && claimedIp !in requestedAddresses) return Verdict.UNPROTECTED
        // Required when the phone presented a global IPv6 address.
        if (requireClientIpv6 && !hasClientV6) return Verdict.UNPROTECTED
        // Both the router's own path and this client's coverage must hold.
        return if (hasVpn && hasClient) Verdict.PROTECTED else Verdict.UNPROTECTED
    }

    /** Private IPv4 default-route gateways, plus the DHCP server on API 30+,
     *  capped at [MAX_GATEWAYS]. */
    private fun gatewaysFor(context: Context, network: Network): List<String> {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val props = cm.getLinkProperties(network) ?: return emptyList()
        val out = LinkedHashSet<String>()
        for (route in props.routes) {
            val gw = route.gateway
            if (!route.isDefaultRoute) continue
            if (gw !is Inet4Address || gw.isAnyLocalAddress) continue
            gw.hostAddress?.takeIf { isPrivateIpv4(it) }?.let { out.add(it) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            props.dhcpServerAddress?.hostAddress?.takeIf { isPrivateIpv4(it) }?.let { out.add(it) }
        }
        return out.toList().take(MAX_GATEWAYS)
    }

    private fun normalizeHostAddress(address: InetAddress?): String? =
        address?.hostAddress?.substringBefore('%')

    fun isPrivateIpv4(address: String): Boolean {
        val octets = address.split(*charArrayOf()).takeIf { it.size == 4 } ?: return false
        val parsed = octets.map { octet ->
            val n = octet.toIntOrNull() ?: return false
            if (n !in 0..255 || n.toString() != octet) return false
            n
        }
        return parsed[0] == 10 ||
            (parsed[0] == 172 && parsed[1] in 16..31) ||
            (parsed[0] == 192 && parsed[1] == 168)
    }

    /** Decodes a configured public key given as unpadded base64url into a
     *  65-byte uncompressed point. Any character outside the base64url
     *  alphabet rejects the key before decoding. */
    fun decodePublicKey(encoded: String): ByteArray? {
        if (encoded.isEmpty() || encoded.length > 128) return null
        if (!encoded.all {
                it.isLetterOrDigit() ||
                    it == '-' ||
                    it == '_'
            }
        ) return null
        val point = runCatching {
            android.util.Base64.decode(
                encoded,
                android.util.Base64.URL_SAFE or
                    android.util.Base64.NO_WRAP or
                    android.util.Base64.NO_PADDING,
            )
        }.getOrNull() ?: return null
        return point.takeIf { it.size == 65 && it[0] == 0x04.toByte() }
    }

    /** HTTP/1.1 POST carrying the nonce as JSON, on a socket bound to [network].
     *  Returns the parsed reply and the local address the socket used. */
    private fun postPresence(
        network: Network,
        host: String,
        port: Int,
        nonce: String,
        timeout: Long,
        protectSocket: (Socket) -> Unit,
    ): Pair<JSONObject, String>? {
        val address = parseIpv4Literal(host) ?: return null
        val body = JSONObject().put("nonce", nonce).toString().toByteArray(Charsets.UTF_8)
        val request = buildString {
            append("POST /api/presence HTTP/1.1\r\nHost: ")
                .append(host)
                .append(':')
                .append(port)
                .append("\r\nContent-Type: application/json\r\n")
                .append("X-AcmeGuard-Panel: 1\r\n")
                .append("Content-Length: ")
                .append(body.size)
                .append("\r\nConnection: close\r\n\r\n")
        }.toByteArray(Charsets.US_ASCII)
        val connectMs = min(CONNECT_TIMEOUT_MS.toLong(), timeout).toInt().coerceAtLeast(1)
        val started = SystemClock.elapsedRealtime()
        val deadline = started + min(connectMs.toLong() + READ_TIMEOUT_MS, timeout)
        return runCatching {
            Socket().use { socket ->
                activeSocket.set(socket)
                try {
                    network.bindSocket(socket)
                    protectSocket(socket)
                    socket.connect(InetSocketAddress(address, port), connectMs)
                    val local = normalizeHostAddress(socket.localAddress) ?: return@runCatching null
                    val io = (deadline - SystemClock.elapsedRealtime()).toInt().coerceAtLeast(1)
                    socket.soTimeout = io
                    val out = socket.getOutputStream()
                    out.write(request)
                    out.write(body)
                    out.flush()
                    val presence = readHttpJson(socket, deadline) ?: return@runCatching null
                    presence to local
                } finally {
                    activeSocket.compareAndSet(socket, null)
                }
            }
        }.getOrNull()
    }

    private fun findHeaderEnd(data: ByteArray): Int {
        val last = data.size - 4
        if (last < 0) return -1
        for (i in 0..last) {
            if (
                data[i] == '\r'.code.toByte() &&
                data[i + 1] == '\n'.code.toByte() &&
                data[i + 2] == '\r'.code.toByte() &&
                data[i + 3] == '\n'.code.toByte()
            ) return i
        }
        return -1
    }

    private fun readHttpJson(socket: Socket, deadline: Long): JSONObject? {
        val input = socket.getInputStream()
        val header = ByteArrayOutputStream()
        val chunk = ByteArray(1024)
        var headerEnd = -1
        while (header.size() < MAX_HTTP_BYTES) {
            val remaining = (deadline - SystemClock.elapsedRealtime()).toInt()
            if (remaining <= 0) return null
            socket.soTimeout = remaining
            val read = input.read(chunk, 0, min(chunk.size, MAX_HTTP_BYTES - header.size()))
            if (read <= 0) break
            header.write(chunk, 0, read)
            headerEnd = findHeaderEnd(header.toByteArray())
            if (headerEnd >= 0) break
        }
        if (headerEnd < 0) return null
        val prefix = header.toByteArray()
        val lines = String(prefix, 0, headerEnd, Charsets.ISO_8859_1).split("\r\n")
        val status = lines.firstOrNull()?.split(*charArrayOf()) ?: return null
        if (status.size < 2 || !status[0].startsWith("HTTP/1.") || status[1] != "200") return null
        var contentLength: Int? = null
        var chunked = false
        for (line in lines.drop(1)) {
            val separator = line.indexOf(':')
            if (separator <= 0) continue
            val name = line.substring(0, separator).trim().lowercase()
            val value = line.substring(separator + 1).trim()
            when (name) {
                // A missing, unparsable or oversized length rejects the reply.
                "content-length" -> {
                    contentLength = value.toIntOrNull() ?: return null
                    if (contentLength !in 1..MAX_BODY_BYTES) return null
                }
                "transfer-encoding" -> if (value.lowercase().contains("chunked")) chunked = true
            }
        }
        val body = ByteArrayOutputStream().apply {
            if (headerEnd + 4 < prefix.size) write(prefix, headerEnd + 4, prefix.size - headerEnd - 4)
        }
        val bodyBytes = if (chunked) {
            readChunkedBody(socket, input, body, deadline) ?: return null
        } else {
            contentLength?.let { length ->
                while (body.size() < length) {
                    val remaining = (deadline - SystemClock.elapsedRealtime()).toInt()
                    if (remaining <= 0) return null
                    socket.soTimeout = remaining
                    val read = input.read(chunk, 0, min(chunk.size, length - body.size()))
                    if (read <= 0) return null
                    body.write(chunk, 0, read)
                }
                if (body.size() > length) return null
                body.toByteArray()
            } ?: run {
                // Without a length, read to EOF under a strict byte ceiling.
                while (body.size() <= MAX_BODY_BYTES) {
                    val remaining = (deadline - SystemClock.elapsedRealtime()).toInt()
                    if (remaining <= 0) break
                    socket.soTimeout = remaining
                    val read = input.read(chunk, 0, min(chunk.size, MAX_BODY_BYTES + 1 - body.size()))
                    if (read <= 0) break
                    body.write(chunk, 0, read)
                }
                if (body.size() > MAX_BODY_BYTES) return null
                body.toByteArray()
            }
        }
        val text = String(bodyBytes, Charsets.UTF_8).trim()
        if (text.isEmpty()) return null
        return runCatching { JSONObject(text) }.getOrNull()
    }

    private fun readChunkedBody(
        socket: Socket,
        input: InputStream,
        raw: ByteArrayOutputStream,
        deadline: Long,
    ): ByteArray? {
        val encoded = ByteArrayOutputStream().apply { write(raw.toByteArray()) }
        val chunk = ByteArray(1024)
        while (encoded.size() <= MAX_HTTP_BYTES) {
            decodeChunked(encoded.toByteArray())?.let { return it }
            val remaining = (deadline - SystemClock.elapsedRealtime()).toInt()
            if (remaining <= 0) return null
            socket.soTimeout = remaining
            val read = input.read(chunk, 0, min(chunk.size, MAX_HTTP_BYTES - encoded.size()))
            if (read <= 0) break
            encoded.write(chunk, 0, read)
        }
        return decodeChunked(encoded.toByteArray())
    }

    /** Decodes a complete chunked body; null while incomplete, malformed or
     *  larger than [MAX_BODY_BYTES]. */
    private fun decodeChunked(data: ByteArray): ByteArray? {
        val decoded = ByteArrayOutputStream()
        var cursor = 0
        while (true) {
            var lineEnd = -1
            for (index in cursor + 1 until data.size) {
                if (data[index - 1] == '\r'.code.toByte() && data[index] == '\n'.code.toByte()) {
                    lineEnd = index - 1
                    break
                }
            }
            if (lineEnd < 0) return null
            val sizeText = String(data, cursor, lineEnd - cursor, Charsets.US_ASCII)
                .substringBefore(';')
                .trim()
            val size = sizeText.toIntOrNull(16) ?: return null
            cursor = lineEnd + 2
            if (size == 0) return decoded.toByteArray()
            if (decoded.size() + size > MAX_BODY_BYTES || cursor + size + 2 > data.size) return null
            decoded.write(data, cursor, size)
            if (data[cursor + size] != '\r'.code.toByte() || data[cursor + size + 1] != '\n'.code.toByte()) return null
            cursor += size + 2
        }
    }

    /** Parse an IPv4 literal without touching DNS. */
    private fun parseIpv4Literal(address: String): InetAddress? {
        val parts = address.split('.')
        if (parts.size != 4) return null
        val octets = ByteArray(4)
        for (index in 0 until 4) {
            val value = parts[index].toIntOrNull() ?: return null
            if (value !in 0..255 || value.toString() != parts[index]) return null
            octets[index] = value.toByte()
        }
        return InetAddress.getByAddress(octets)
    }

    /** Verifies [signatureB64u] over [message] with the pinned public key;
     *  any decoding or crypto failure counts as not verified. */
    private fun verifySignature(publicKey64: String, message: String, signatureB64u: String): Boolean {
        val point = decodePublicKey(publicKey64) ?: return false
        val sigBytes = runCatching {
            android.util.Base64.decode(
                signatureB64u,
                android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING,
            )
        }.getOrNull() ?: return false
        return runCatching {
            val spki = SPKI_P256_PREFIX + point
            val key = KeyFactory.getInstance("").generatePublic(X509EncodedKeySpec(spki))
            val verifier = Signature.getInstance("")
            verifier.initVerify(key)
            verifier.update(message.toByteArray(Charsets.UTF_8))
            verifier.verify(sigBytes)
        }.getOrDefault(false)
    }

    fun clearCache() {
        synchronized(cacheLock) { cache = null }
    }

    /**
     * Actively interrupt an in-flight probe by closing its socket, so a
     * blocked connect or `SO_TIMEOUT` read stops waiting.
     */
    fun cancelActiveProbe() {
        runCatching { activeSocket.getAndSet(null)?.close() }
    }
}
