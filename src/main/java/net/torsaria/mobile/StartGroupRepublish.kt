/*
 * Ignores the result and queues republishTailscale on the shared worker thread, off the caller's
 * thread.
 */
package net.torsaria.mobile

import org.json.JSONObject

internal class StartGroupRepublish(private val service: TorsaRiaVpnService) : (JSONObject?) -> Unit {
    override fun invoke(result: JSONObject?) {
        TorsaRiaVpnService.worker.execute { service.republishTailscale() }
    }
}
