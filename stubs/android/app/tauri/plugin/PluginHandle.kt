// Stand-in for Tauri's PluginHandle: runs the plugin's @Command method that an Invoke names.
package app.tauri.plugin

import app.tauri.annotation.Command
import java.lang.reflect.InvocationTargetException

class PluginHandle(val instance: Plugin, val config: String) {
  var loaded = false
  private val commands = instance.javaClass.methods.filter { it.isAnnotationPresent(Command::class.java) }.associateBy { it.name }

  fun invoke(invoke: Invoke) {
    val method = commands[invoke.command] ?: throw NoSuchMethodException("Unknown command ${invoke.command}")
    try {
      method.invoke(instance, invoke)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }
}
