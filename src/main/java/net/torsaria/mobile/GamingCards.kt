package net.torsaria.mobile

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64

import org.json.JSONObject

// Сохраняет картинку-карточку в «Изображения/TorsaRia» через MediaStore. RELATIVE_PATH — API 29+;
// на более ранних API писать в общую папку через MediaStore нечем (IS_PENDING тоже 29+) — честно отказываем,
// а не падаем посреди вызова.
object GamingCards {
    private const val MAX_BYTES = 8 * 1024 * 1024
    // Пользовательскому вводу нельзя доверять: в имя нельзя подставить путь вида ../.. —
    // принимаем только безопасное базовое имя
    private val NAME = Regex("^[\\p{L}\\p{N}._-]{1,120}\\.png$")

    fun save(context: Context, args: JSONObject): JSONObject {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw IllegalStateException("Сохранение карточки доступно с Android 10")
        val name = args.getString("name")
        // Allows 1–120 letters, digits, dots, underscores or hyphens, then ".png". Since a slash
        // cannot match, the name always stays inside the target folder.
        require(NAME.matches(name)) { "Некорректное имя карточки" }
        val bytes = Base64.decode(args.getString("data"), Base64.DEFAULT)
        // Decoding happens before the size check, so the limit applies to decoded bytes: at most 8
        // × 1024 × 1024 = 8 388 608. Empty data is rejected too.
        require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES) { "Карточка слишком большая" }
        val relativePath = "${Environment.DIRECTORY_PICTURES}/TorsaRia"
        val resolver = context.contentResolver
        val uri = resolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
                // IS_PENDING = 1 hides the entry from other apps while the bytes are written. It
                // is cleared only after a full write, so a half-written image is never visible.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        ) ?: throw IllegalStateException("Не удалось сохранить карточку")
        try {
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: throw IllegalStateException("Не удалось сохранить карточку")
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        } catch (error: Exception) {
            // Недописанный файл в «Изображениях» хуже честной ошибки: не оставляем
            runCatching { resolver.delete(uri, null, null) }
            // Rethrow the original error. A failed delete is swallowed so it cannot hide the
            // cause.
            throw error
        }
        // This path is built from the requested name, not read back from MediaStore.
        return JSONObject().put("path", "Изображения/TorsaRia/$name")
    }
}
