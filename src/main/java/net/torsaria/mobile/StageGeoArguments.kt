/*
 * Plugin invoke arguments: name, source path, size, SHA-256, and a generation that defaults to
 * zero.
 */
package net.torsaria.mobile

import app.tauri.annotation.InvokeArg
import java.math.BigInteger

@InvokeArg
class StageGeoArguments {
  lateinit var name: String
  lateinit var sourcePath: String
  var size = 0L
  lateinit var sha256: String
  var generation: BigInteger = BigInteger.ZERO
}
