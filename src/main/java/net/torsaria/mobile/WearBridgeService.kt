/*
 * Hands wearable requests on one fixed path to WearBridge and forwards capability changes to it as
 * well.
 */
package net.torsaria.mobile

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.WearableListenerService

import java.util.concurrent.TimeUnit

class WearBridgeService : WearableListenerService() {
    override fun onRequest(nodeId: String, path: String, request: ByteArray): Task<ByteArray>? {
        // Requests on any other path get null instead of a reply task.
        if (path != "/torsaria/watch/request") return null
        val reply = WearBridge.receive(this, request)
        // Give the reply up to 15 seconds to complete before handing the task back.
        runCatching { Tasks.await(reply, WearBridge.REPLY_HOLD_MS, TimeUnit.MILLISECONDS) }
        return reply
    }

    override fun onCapabilityChanged(info: CapabilityInfo) = WearBridge.capabilityChanged(this, info)
}
