// Stand-in for Tauri's Invoke: one web-UI command call, answered through sendResponse (0 resolves, 1 rejects).
package app.tauri.plugin

import org.json.JSONObject

class Invoke(
  val id: Long,
  val command: String,
  private val sendResponse: (Long, String) -> Unit,
  private val argsJson: String,
  private val jsonMapper: JsonMapper,
) {
  fun getRawArgs(): String = argsJson

  /**
   * Arguments are set field by field by this stub's JsonMapper, where Tauri uses Jackson.
   */
  fun <T> parseArgs(cls: Class<T>): T = jsonMapper.readValue(argsJson, cls)

  fun resolve() = sendResponse(0L, "null")

  fun resolve(data: JSObject?) = sendResponse(0L, (data ?: JSObject()).toString())

  fun resolveObject(data: Any?) {
    val value = JSONObject.wrap(data)
    sendResponse(0L, if (value is String) JSONObject.quote(value) else value.toString())
  }

  fun reject(message: String?) = sendResponse(1L, JSONObject().put("message", message).toString())
}
