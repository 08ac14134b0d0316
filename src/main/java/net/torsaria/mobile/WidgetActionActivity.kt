/*
 * Performs the widget's connect action through the shared native action activity.
 */
package net.torsaria.mobile

import org.json.JSONObject

class WidgetActionActivity : NativeActionActivity() {
  override fun action(request: JSONObject): JSONObject =
    WidgetActions.validateExactTarget(this, request)
}
