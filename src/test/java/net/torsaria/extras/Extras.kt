package net.torsaria.extras

import net.torsaria.Program
import net.torsaria.tunnel.Device
import org.json.JSONObject

/** Plays the Rust core's part for the extras: its commands, answered while Android starts the services they ask for. */
object Extras {
  fun value(name: String, args: JSONObject = JSONObject()): Any? {
    val reply = Device.await(Program.fromCore(name, args))
    check(reply.getBoolean("ok")) { "$name: ${reply.opt("value")}" }
    return reply.opt("value")
  }

  fun failure(name: String, args: JSONObject = JSONObject()): String {
    val reply = Device.await(Program.fromCore(name, args))
    check(!reply.getBoolean("ok")) { "$name answered ${reply.opt("value")}" }
    return reply.getJSONObject("value").getString("message")
  }
}
