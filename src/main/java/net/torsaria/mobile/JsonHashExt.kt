package net.torsaria.mobile

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

// A missing key and JSON null both give null; wrongly typed values give null rather than being coerced.
fun JSONObject.stringOrNull(name: String): String? = if (has(name) && !isNull(name)) opt(name) as? String else null

// Lowercase hex SHA-256, 64 characters.
fun ByteArray.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

@JvmName("sha256Of")
fun sha256(bytes: ByteArray): String = bytes.sha256()

fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

@JvmName("stringsOf")
fun strings(array: JSONArray): List<String> = array.strings()
