/*
 * Handles native action requests by delegating them to SystemActions.nativeShortcut.
 */
package net.torsaria.mobile

import org.json.JSONObject

class QuickActionActivity : NativeActionActivity() {
    override fun action(request: JSONObject): JSONObject =
        SystemActions.nativeShortcut(this, request)
}
