/*
 * Decides whether proxy-only mode is on, and strips TUN inbounds from a candidate's JSON so that
 * it runs as a plain proxy. prepareCandidate edits the candidate in place. consentReady treats the
 * selected mode as not needing VPN consent.
 */
package net.torsaria.mobile

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object ProxyOnly {
    fun selected(context: Context): Boolean =
        runCatching { RuntimePreferences.settingsValue(context, "proxy_only") == true || RuntimePreferences.settingsValue(context, "transparent_proxy") == true }.getOrDefault(false)

    fun consentReady(context: Context): Boolean =
        selected(context) || VpnConsent.granted(context)

    @Throws(JSONException::class)
    fun prepareCandidate(candidate: JSONObject) {
        if (candidate.getString("kind") == "xray_tun") {
            // An xray_tun candidate is allowed only with the ferrum core. Otherwise check throws
            // IllegalStateException with the user-facing message.
            check(candidate.optString("core") == "ferrum") { "Xray-TUN (beta) не работает в режиме «Только прокси»" }
            val inbounds = candidate.getJSONObject("xray_config").getJSONArray("inbounds")
            val proxyInbounds = JSONArray()
            for (index in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(index)
                // Xray inbounds are matched on "protocol", unlike the "type" key used for the
                // other kinds below.
                if (inbound.optString("protocol") != "tun") proxyInbounds.put(inbound)
            }
            candidate.getJSONObject("xray_config").put("inbounds", proxyInbounds)
            return
        }
        // A missing config or inbounds array is skipped, not treated as an error.
        for (key in listOf("config", "bridge_config")) {
            val config = candidate.optJSONObject(key) ?: continue
            val inbounds = config.optJSONArray("inbounds") ?: continue
            val proxyInbounds = JSONArray()
            for (index in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(index)
                if (inbound.optString("type") != "tun") proxyInbounds.put(inbound)
            }
            config.put("inbounds", proxyInbounds)
        }
    }
}
