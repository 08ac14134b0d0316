// Stand-in for Tauri's JSObject: a JSON object handed to and from the web UI.
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject {
  constructor() : super()
  constructor(json: String) : super(json)
}
