// Stand-in for the JSON mapper Tauri gives each Invoke: fills the fields of an @InvokeArg class from the command's JSON arguments.
package app.tauri.plugin

import java.lang.reflect.Modifier
import java.math.BigInteger
import org.json.JSONObject

class JsonMapper {
  fun <T> readValue(json: String, cls: Class<T>): T {
    val source = JSONObject(json)
    val value = cls.getDeclaredConstructor().newInstance()
    for (field in cls.declaredFields) {
      if (Modifier.isStatic(field.modifiers) || source.isNull(field.name)) continue
      field.isAccessible = true
      field.set(value, when (field.type) {
        Long::class.javaPrimitiveType -> source.getLong(field.name)
        BigInteger::class.java -> BigInteger(source.get(field.name).toString())
        else -> source.get(field.name)
      })
    }
    return value
  }
}
