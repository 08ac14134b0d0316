/*
 * A screenless trampoline that forwards an on, off or toggle request as a RouterActions broadcast
 * and then finishes.
 */
package net.torsaria.mobile

import android.app.Activity
import android.os.Bundle

class RouterActionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity skips this step, so a request is not sent twice.
        if (savedInstanceState == null) {
            val action = intent.getStringExtra("action")
            if (action in listOf("on", "off", "toggle")) {
                sendBroadcast(RouterActions.intent(this, intent.getStringExtra("routerId"), action!!))
            }
        }
        finish()
    }
}
