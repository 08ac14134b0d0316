package net.torsaria.mobile

import org.json.JSONObject

// Есть ли в bridge_config gaming-overlay: outbound `gaming-direct-out` или `gaming-*` socks на localhost.
internal object GamingOverlay {
    fun present(candidate: JSONObject): Boolean {
        // A missing bridge_config or outbounds counts as no overlay.
        val config = candidate.optJSONObject("bridge_config") ?: return false
        val outbounds = config.optJSONArray("outbounds") ?: return false
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(index) ?: continue
            val tag = outbound.optString("tag")
            val known = tag == "gaming-direct-out" || (
                tag.startsWith("gaming-") &&
                    outbound.optString("type") == "socks" &&
                    outbound.optString("server") in listOf("127.0.0.1", "::1")
                )
            if (known) return true
        }
        return false
    }
}
