/*
 * Saves routing-rule or backup text sent from the web layer into a document the user picks in the
 * system create-document picker. save checks the requested name and size against the kinds table,
 * keeps the encoded bytes in a Pending and starts the picker through the activity's AndroidUiHost.
 * The picker result comes back in selected, which hands the byte array to the io executor for
 * writing. Every outcome ends in finish, which answers the Invoke, wipes the bytes and releases
 * the process-wide exporting flag. After destroy, late picker results only delete the document
 * they created.
 */
package net.torsaria.mobile

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResult
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class RoutingRulesFileExport(
    private val activity: Activity,
    private val io: ExecutorService,
) {
    /**
     * State for one request: writing means the byte array now belongs to the write task, and
     * completed lets only the first finish call answer the Invoke.
     */
    class Pending(
        val invoke: Invoke,
        var bytes: ByteArray?,
        var noun: String = "маршрутов",
    ) {
        var writing = false
        val completed = AtomicBoolean(false)
    }

    private val main = Handler(Looper.getMainLooper())
    private var pending: Pending? = null
    private var destroyed = false

    fun save(invoke: Invoke) {
        if (destroyed || activity.isDestroyed || activity.isFinishing) {
            invoke.reject("Откройте приложение, чтобы сохранить файл")
            return
        }
        // exporting lives in the companion object, so it allows one export at a time across all
        // instances in the process. finish clears it, and so does a picker that fails to launch.
        if (!exporting.compareAndSet(false, true)) {
            invoke.reject("Дождитесь завершения сохранения файла")
            return
        }
        val request = Pending(invoke, null)
        pending = request
        try {
            val args = JSONObject(invoke.getRawArgs())
            val name = args.getString("name")
            val text = args.getString("text")
            // matches needs the whole name to fit the pattern. For example,
            // "torsaria-backup-17.json" selects the backup kind with its 4 MiB limit, while
            // "torsaria-backup-17.txt" matches no kind and throws.
            val kind = kinds.firstOrNull { it.name.matches(name) }
                ?: throw IllegalArgumentException("Некорректное имя файла")
            request.noun = kind.noun
            // Checking the character count first is a cheap pre-check. The encoded size is checked
            // again below, because 300000 Cyrillic characters pass this check (≤ 524288) but
            // encode to 600000 bytes and fail there.
            require(!text.isBlank() && text.length <= kind.maxBytes) {
                "Некорректный размер файла ${kind.noun}"
            }
            val bytes = text.toByteArray(Charsets.UTF_8)
            request.bytes = bytes
            require(bytes.size <= kind.maxBytes) {
                "Файл ${kind.noun} не должен превышать ${kind.limit}"
            }
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (name.endsWith(".json")) "application/json" else "text/plain")
                .putExtra(Intent.EXTRA_TITLE, name)
            // If the activity is not an AndroidUiHost.Owner, the cast throws and the catch rejects
            // the call. The first callback handles cancellation and the second handles a picker
            // result.
            val launched = (activity as AndroidUiHost.Owner).androidUiHost.createRoutingDocument(
                invoke,
                intent,
                { finish(request, cancelled = true) },
                { result -> selected(request, result) },
            )
            // Marking the request completed turns any later finish call for it into a no-op. This
            // branch does not answer the Invoke itself.
            if (!launched) {
                request.completed.set(true)
                pending = null
                bytes.fill(0)
                request.bytes = null
                exporting.set(false)
            }
        } catch (error: Exception) {
            // request.noun still holds its default if the name matched no kind.
            finish(
                request,
                error = "Не удалось подготовить файл ${request.noun} для сохранения",
            )
        }
    }

    private fun selected(pending: Pending, result: ActivityResult) {
        val resolver = activity.applicationContext.contentResolver
        // The picker may already have created a document for a request that is stale or belongs to
        // a destroyed exporter, so that document is deleted and nothing else happens.
        if (this.pending != pending || destroyed) {
            discardCreatedDocument(resolver, result)
            return
        }
        if (result.resultCode == Activity.RESULT_CANCELED) {
            finish(pending, cancelled = true)
            return
        }
        val uri = result.data?.data
        // Only content URIs are accepted, because the write below goes through the
        // ContentResolver.
        if (result.resultCode != Activity.RESULT_OK || uri == null || uri.scheme != "content") {
            finish(
                pending,
                error = "Не удалось получить выбранный файл для сохранения",
            )
            return
        }
        // If releaseUi returns false, the created file is deleted and the request is answered as
        // cancelled.
        if (!AndroidBridge.releaseUi(pending.invoke)) {
            discardCreatedDocument(resolver, result)
            finish(pending, cancelled = true)
            return
        }
        val bytes = pending.bytes
        if (bytes == null) {
            discardCreatedDocument(resolver, result)
            finish(pending, error = "Данные для сохранения ${pending.noun} недоступны")
            return
        }
        // Массив переходит к задаче записи, чтобы finish() не затёр байты во время OutputStream.write().
        pending.bytes = null
        pending.writing = true
        try {
            io.execute {
                var error: String? = null
                try {
                    try {
                        // Mode "wt" truncates any existing content. A null stream becomes an
                        // IOException so that it takes the same cleanup path.
                        resolver.openOutputStream(uri, "wt")?.use { stream ->
                            stream.write(bytes)
                            stream.flush()
                        } ?: throw IOException("Document provider returned no output stream")
                    } catch (_: Exception) {
                        error = "Не удалось записать файл ${pending.noun}. Проверьте доступ к папке и свободное место"
                        // Сам SAF только что вернул ошибку записи; переопределять её не нужно.
                        runCatching { DocumentsContract.deleteDocument(resolver, uri) }
                    }
                } finally {
                    bytes.fill(0)
                }
                // The result is posted back to the main thread. saved is true only when error is
                // still null.
                main.post { finish(pending, saved = error == null, error = error) }
            }
        } catch (error: Exception) {
            // Задача записи не запущена, поэтому буфер очищается здесь.
            bytes.fill(0)
            discardCreatedDocument(resolver, result)
            finish(pending, error = "Не удалось начать сохранение ${pending.noun}")
        }
    }

    /**
     * If a write is in progress, dropping the pending reference is enough, because the write task
     * still calls finish and answers the Invoke.
     */
    fun destroy() {
        destroyed = true
        val current = pending ?: return
        if (current.writing) {
            // Запись уже идёт: по её завершении finish() будет вызван из задачи записи.
            pending = null
            return
        }
        finish(current, cancelled = true)
    }

    private fun finish(
        pending: Pending,
        saved: Boolean = false,
        cancelled: Boolean = false,
        error: String? = null,
    ) {
        // The result of a write task and the result of destroy or a cancel can both arrive here,
        // and only the first one takes effect.
        if (!pending.completed.compareAndSet(false, true)) return
        // Checking identity keeps a finishing old request from clearing a newer current one.
        if (this.pending === pending) this.pending = null
        pending.bytes?.fill(0)
        pending.bytes = null
        exporting.set(false)
        if (error != null) {
            pending.invoke.reject(error)
            return
        }
        pending.invoke.resolve(
            JSObject().apply {
                put("saved", saved)
                put("shared", false)
                put("cancelled", cancelled)
            },
        )
    }

    companion object {
        class Kind(
            val name: Regex,
            val maxBytes: Int,
            val noun: String,
            val limit: String,
        )

        private val exporting = AtomicBoolean(false)
        private val kinds = listOf(
            Kind(
                name = "stealthsurf-routing-rules-[0-9]{1,39}\\.(txt|json)".toRegex(),
                maxBytes = 512 * 1024,
                noun = "маршрутов",
                limit = "512 КиБ",
            ),
            Kind(
                name = "torsaria-backup-[0-9]{1,39}\\.json".toRegex(),
                maxBytes = 4 * 1024 * 1024,
                noun = "резервной копии",
                limit = "4 МиБ",
            ),
        )

        /**
         * Deletion runs on the common pool, away from the main thread, and any failure is ignored.
         * Only a RESULT_OK content URI names a document to remove.
         */
        fun discardCreatedDocument(resolver: ContentResolver, result: ActivityResult) {
            val uri = result.data?.data ?: return
            if (result.resultCode != Activity.RESULT_OK || uri.scheme != "content") return
            runCatching {
                CompletableFuture.runAsync {
                    runCatching { DocumentsContract.deleteDocument(resolver, uri) }
                }
            }
        }
    }
}
