package net.torsaria.mobile

import java.io.File
import java.net.InetAddress

/// Resolves the uid owning a connection by matching it against the kernel's
/// socket tables in /proc/net/{tcp,udp} and their IPv6 counterparts.
internal object ProcNetOwner {
    private const val IPPROTO_TCP = 6
    private const val IPPROTO_UDP = 17

    /**
     * Returns the owning uid, or -1 when the protocol is neither TCP nor UDP, either address fails
     * to parse, or no single owner can be chosen.
     */
    fun uid(
        protocol: Int,
        source: String,
        sourcePort: Int,
        destination: String,
        destinationPort: Int,
    ): Int {
        val name = when (protocol) {
            IPPROTO_TCP -> "tcp"
            IPPROTO_UDP -> "udp"
            else -> return -1
        }
        val src = runCatching { InetAddress.getByName(source).address.normalized() }
            .getOrNull() ?: return -1
        val dst = runCatching { InetAddress.getByName(destination).address.normalized() }
            .getOrNull() ?: return -1
        // Sockets without a remote endpoint: those bound to the source address
        // and those bound to the wildcard address. Either kind only yields an
        // owner while all of its matches agree.
        val fallback = OwnerTier()
        val wildcard = OwnerTier()
        // The IPv4 table is read before the IPv6 one. An exact match in the first returns without
        // reading the second, while both tiers gather entries from both tables.
        for (family in listOf(name, "${name}6")) {
            // An unreadable table counts as no match.
            val found = runCatching {
                File("/proc/net/", family).bufferedReader().use { reader ->
                    var owner = -1
                    while (true) {
                        val line = reader.readLine() ?: break
                        var index = 0
                        var end = line.length
                        // Trimming keeps leading padding from becoming an empty field 0.
                        while (index < end && line[index].isWhitespace()) index += 1
                        while (end > index && line[end - 1].isWhitespace()) end -= 1
                        var field = 0
                        var localStart = 0
                        var localEnd = 0
                        var remoteStart = 0
                        var remoteEnd = 0
                        var uidStart = 0
                        var uidEnd = 0
                        // Only the first eight fields are needed: the local and
                        // remote endpoints and the uid.
                        while (index < end && field < 8) {
                            val start = index
                            while (index < end && !line[index].separator()) index += 1
                            when (field) {
                                1 -> {
                                    localStart = start
                                    localEnd = index
                                }
                                2 -> {
                                    remoteStart = start
                                    remoteEnd = index
                                }
                                7 -> {
                                    uidStart = start
                                    uidEnd = index
                                }
                            }
                            field += 1
                            while (index < end && line[index].separator()) index += 1
                        }
                        if (field < 8) continue
                        // The header line is dropped here, because its second field holds no
                        // colon.
                        val colon = line.indexOf(':', localStart)
                        if (colon < 0 || colon >= localEnd) continue
                        // The port is checked before the addresses are decoded, since it is the
                        // cheaper filter. For example, "0100007F:1F90" has port 8080.
                        val port = line.substring(colon + 1, localEnd).toIntOrNull(16) ?: continue
                        if (port != sourcePort) continue
                        val local = line.substring(localStart, localEnd).endpoint()?.first ?: continue
                        val (remote, remotePort) =
                            line.substring(remoteStart, remoteEnd).endpoint() ?: continue
                        val entryUid = line.substring(uidStart, uidEnd).toIntOrNull() ?: continue
                        val localEqual = local.contentEquals(src)
                        if (localEqual && remotePort == destinationPort && remote.contentEquals(dst)) {
                            owner = entryUid
                            break
                        }
                        // A zero remote port with an all-zero remote address marks a socket with
                        // no peer, such as a listener or an unconnected UDP socket.
                        if (remotePort == 0 && remote.unspecified()) {
                            if (localEqual) fallback.add(entryUid)
                            // An IPv4 wildcard socket only serves IPv4 sources;
                            // an IPv6 one serves both.
                            else if (local.unspecified() && (src.size == 4 || local.size == 16))
                                wildcard.add(entryUid)
                        }
                    }
                    owner
                }
            }.getOrDefault(-1)
            if (found >= 0) return found
        }
        // No exact match: a socket bound to the source address wins over a
        // wildcard one.
        return if (fallback.seen) fallback.uid else wildcard.uid
    }

    private fun String.endpoint(): Pair<ByteArray, Int>? {
        val colon = indexOf(':')
        if (colon < 0) return null
        val address = substring(0, colon)
        val port = substring(colon + 1).toIntOrNull(16)
        // Eight hex digits encode an IPv4 address and 32 encode an IPv6 one.
        if (port == null || (address.length != 8 && address.length != 32)) return null
        val data = ByteArray(address.length / 2)
        // The kernel prints 32-bit words in host order; Android runs on
        // little-endian ABIs only.
        for (word in 0 until address.length / 8) for (byte in 0 until 4) {
            // Each word is read back to front. For "0100007F" this gives 7F, 00, 00, 01, which is
            // 127.0.0.1.
            val reversed = word * 8 + (3 - byte) * 2
            data[word * 4 + byte] =
                address.substring(reversed, reversed + 2).toIntOrNull(16)?.toByte() ?: return null
        }
        // IPv4-mapped entries from the IPv6 tables come back as four bytes, so they compare equal
        // to a plain IPv4 source.
        return data.normalized() to port
    }

    private fun ByteArray.unspecified(): Boolean = all { it == 0.toByte() }

    // A dual-stack socket reports IPv4 peers in IPv4-mapped form; collapsing it
    // to the plain four-byte address lets the comparisons match.
    private fun ByteArray.normalized(): ByteArray = when {
        size == 16 && (0 until 10).all { this[it] == 0.toByte() } &&
            this[10] == 0xff.toByte() && this[11] == 0xff.toByte() ->
            copyOfRange(12, 16)
        else -> this
    }

    /**
     * This matches ASCII whitespace only, which is narrower than isWhitespace() used for trimming.
     */
    private fun Char.separator(): Boolean =
        this == ' ' || this == '\t' || this == '\n' || this == '\u000B' ||
            this == '\u000C' || this == '\r'

    class OwnerTier {
        var uid = -1
            private set
        var seen = false
            private set

        /**
         * The first uid is kept. Any differing uid sets uid to -1, while seen stays true. A
         * conflicting source-bound tier therefore still wins over the wildcard tier and yields -1.
         */
        fun add(uid: Int) {
            if (!seen) {
                seen = true
                this.uid = uid
            } else if (this.uid != uid) this.uid = -1
        }
    }
}
