package net.torsaria.mobile

import android.net.Uri
import java.io.File
import org.json.JSONObject

/**
 * The cookies Yandex's check leaves, which are the only ones stored and handed to the transport.
 * "spravka" is the mark of a passed check, so a complete set must hold it.
 */
object OpenFluxVerificationCookies {
    val names: Set<String> = setOf("spravka", "_yasc", "yandexuid", "i", "yp", "ys", "ymex", "yashr")
    private const val PASSED = "spravka"
    private val hosts = listOf("yandex.ru", "yandex.com", "yandex.net", "ya.ru")
    private val value = Regex("[!#-+\\--:<-\\[\\]-~]{1,4096}")

    /** Throws unless every cookie is a known name with a plain cookie value. */
    fun validate(cookies: JSONObject, complete: Boolean) {
        cookies.keys().forEach { name ->
            require(name in names && value.matches(cookies.getString(name))) { "Некорректные данные проверки Яндекса" }
        }
        if (complete) require(cookies.has(PASSED)) { "Проверка Яндекса не пройдена" }
    }

    /** An https address on a Yandex host. */
    fun documentURL(url: String): Boolean = runCatching {
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase() ?: return false
        uri.scheme == "https" && uri.userInfo == null && hosts.any { host == it || host.endsWith(".$it") }
    }.getOrDefault(false)

    /** Reads at most limit + 1 bytes, so a caller sees that a longer file is over the limit. */
    fun boundedRead(file: File, limit: Int): ByteArray = file.inputStream().use { input ->
        val buffer = ByteArray(limit + 1)
        var count = 0
        while (count < buffer.size) {
            val read = input.read(buffer, count, buffer.size - count)
            if (read < 0) break
            count += read
        }
        buffer.copyOf(count)
    }
}
