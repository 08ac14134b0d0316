/*
 * Breaks the ties of another JSONObject comparator by transport. Each entry gets a numeric rank
 * from its protocol and its settings_body flags, and the lower rank sorts first.
 */
package net.torsaria.mobile

import org.json.JSONObject
import java.util.Comparator

private class RecoverProtocolComparator(
    private val comparator: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    override fun compare(
        a: JSONObject,
        b: JSONObject,
    ): Int {
        val value =
            comparator.compare(a, b)

        if (value != 0) {
            return value
        }

        // Transport rank: vless-2410 first, plain next, then gRPC, XHTTP, and UDP-based protocols last.
        val aRank =
            a.getJSONObject("settings_body").run {
                // The protocol checks come before the flags, so a UDP-based protocol ranks 4 even
                // with use_grpc set, and use_grpc outranks use_xhttp.
                when {
                    a.optString("protocol") == "vless-2410" -> 0
                    a.optString("protocol") in DynamicConfigController.udpProtocols -> 4
                    optBoolean("use_grpc") -> 2
                    optBoolean("use_xhttp") -> 3
                    else -> 1
                }
            }

        val bRank =
            b.getJSONObject("settings_body").run {
                when {
                    b.optString("protocol") == "vless-2410" -> 0
                    b.optString("protocol") in DynamicConfigController.udpProtocols -> 4
                    optBoolean("use_grpc") -> 2
                    optBoolean("use_xhttp") -> 3
                    else -> 1
                }
            }

        return aRank.compareTo(bRank)
    }
}
