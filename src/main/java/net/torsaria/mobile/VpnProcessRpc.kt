/*
 * Carries JSON commands between two processes of the same app over Binder, moving each request and
 * reply body through an unlinked temp file whose descriptor travels in the parcel. call writes the
 * command with descriptor, sends it as a one-way CALL to a Binder built by endpoint, and blocks on
 * a future. The endpoint reads the body with read on a worker thread, runs the supplied action and
 * sends a one-way RESULT to a per-call callback Binder, which completes that future. Both sides
 * reject other UIDs, and a dead target or a full pool also completes the future.
 */
package net.torsaria.mobile

import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.RemoteException
import android.system.Os
import android.system.OsConstants

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.json.JSONObject

internal object VpnProcessRpc {
    const val DESCRIPTOR = "net.torsaria.mobile.VpnProcess.v1"
    const val CALL = IBinder.FIRST_CALL_TRANSACTION
    const val REGISTER_HOST = IBinder.FIRST_CALL_TRANSACTION + 1
    private const val RESULT = IBinder.FIRST_CALL_TRANSACTION + 2
    /**
     * Caps each body at 64 * 1024 * 1024 = 67,108,864 bytes, checked on both the writing and the
     * reading side.
     */
    private const val MAX_BYTES = 64 * 1024 * 1024
    /**
     * With no core threads, a limit of 24 and a SynchronousQueue that holds nothing, a 25th
     * concurrent command is rejected rather than queued; idle threads end after 30 seconds, and
     * daemon threads do not keep the process alive.
     */
    private val workers = ThreadPoolExecutor(
        0,
        24,
        30,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactory { runnable -> Thread(runnable, "vpn-ipc").apply { isDaemon = true } }
    )

    // Writes the payload into an already unlinked temp file and returns a descriptor rewound to its start.
    fun descriptor(context: Context, payload: String): ParcelFileDescriptor {
        val bytes = payload.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_BYTES) { "Данные команды VPN слишком велики" }
        val file = File.createTempFile("vpn-ipc-", ".tmp", context.cacheDir)
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        try {
            // Once the name is removed, the data lives only behind the open descriptor; a failed
            // delete throws and is cleaned up below.
            check(file.delete())
            // Writing through a dup lets the stream close its own copy while the returned
            // descriptor stays open.
            ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.dup(descriptor.fileDescriptor))
                .use { it.write(bytes) }
            // The dup shares the file offset, which the write left at the end, so without this
            // rewind the reader would get zero bytes.
            Os.lseek(descriptor.fileDescriptor, 0, OsConstants.SEEK_SET)
        } catch (error: Throwable) {
            descriptor.close()
            // Covers the case where the earlier delete failed and the file still has a name.
            file.delete()
            throw error
        }
        return descriptor
    }

    /**
     * Closes the descriptor it is given, so callers must not use it afterwards; reading through a
     * dup relies on the offset rewound by descriptor.
     */
    fun read(descriptor: ParcelFileDescriptor): String = descriptor.use {
        // A size of -1, reported when it cannot be determined, fails this range check, as does
        // anything above the cap.
        require(descriptor.statSize in 0..MAX_BYTES.toLong()) { "Некорректные данные команды VPN" }
        ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(descriptor.fileDescriptor))
            .use { it.readBytes().also { bytes -> require(bytes.size <= MAX_BYTES) } }
            .toString(Charsets.UTF_8)
    }

    fun call(
        context: Context,
        target: IBinder,
        command: String,
        args: JSONObject = JSONObject(),
        owner: String? = null,
        timeoutMillis: Long = TimeUnit.MINUTES.toMillis(5)
    ): Any? {
        // The call blocks for up to timeoutMillis (five minutes by default, 300,000 ms), so it
        // must run off the main thread.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "Фоновая команда вызвана на потоке интерфейса"
        }
        val future = CompletableFuture<String>()
        // If the target process dies before replying, the wait ends with CallReplyLost instead of
        // running to the timeout.
        val death = IBinder.DeathRecipient { future.completeExceptionally(CallReplyLost()) }
        val callback = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (code != RESULT) return super.onTransact(code, data, reply, flags)
                check(getCallingUid() == Process.myUid())
                data.enforceInterface(DESCRIPTOR)
                // A RESULT with no body is the endpoint's busy signal and fails the call with a
                // message asking to wait.
                if (data.dataAvail() == 0) {
                    future.completeExceptionally(
                        IllegalStateException("Дождитесь завершения текущего действия")
                    )
                } else {
                    val result = ParcelFileDescriptor.CREATOR.createFromParcel(data)
                    try {
                        // Completing the future a second time, or after the cancel in the finally
                        // block, has no effect, so a late reply is dropped.
                        future.complete(read(result))
                    } catch (error: Exception) {
                        future.completeExceptionally(error)
                    }
                }
                return true
            }
        }
        try {
            // A RemoteException here means the target is already dead, so the command is reported
            // as never delivered.
            target.linkToDeath(death, 0)
        } catch (error: RemoteException) {
            throw CallNotDelivered().also { it.addSuppressed(error) }
        }
        try {
            val payload = JSONObject()
                .put("command", command)
                .put("args", args)
                .put("owner", owner ?: JSONObject.NULL)
                .toString()
            val descriptor = descriptor(context, payload)
            // Binder gives the receiver its own copy of the descriptor during the transaction, so
            // the local one is closed once transact returns.
            descriptor.use {
                val data = Parcel.obtain()
                val accepted = try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    descriptor.writeToParcel(data, 0)
                    data.writeStrongBinder(callback)
                    // One-way, so this returns without waiting for the endpoint; the reply arrives
                    // later through callback.
                    target.transact(CALL, data, null, IBinder.FLAG_ONEWAY)
                } catch (error: RemoteException) {
                    throw CallNotDelivered().also { it.addSuppressed(error) }
                } finally {
                    data.recycle()
                }
                check(accepted) { "Канал VPN недоступен" }
            }
            val response = JSONObject(
                try {
                    future.get(timeoutMillis, TimeUnit.MILLISECONDS)
                } catch (error: ExecutionException) {
                    // Unwraps the cause set in the callback or death recipient, such as
                    // CallReplyLost or a read failure; a cause that is not an Exception rethrows
                    // the wrapper.
                    throw error.cause as? Exception ?: error
                } catch (error: TimeoutException) {
                    throw IllegalStateException(
                        "Команда не завершилась вовремя. Повторите действие"
                    )
                }
            )
            // A reply with ok true yields value, with JSON null mapped to Kotlin null; otherwise
            // error throws IllegalStateException carrying the endpoint's message.
            return if (response.optBoolean("ok")) {
                response.opt("value").takeUnless { it === JSONObject.NULL }
            } else {
                error(
                    response.optString("message", "Не удалось выполнить команду VPN")
                )
            }
        } finally {
            // Cancelling turns any RESULT still in flight into a no-op, and unlink failures are
            // ignored so they cannot mask the result or the original exception.
            future.cancel(false)
            runCatching { target.unlinkToDeath(death, 0) }
        }
    }

    /**
     * Builds the receiving Binder; action gets command, args and owner, and its return value
     * becomes the reply's value.
     */
    fun endpoint(context: Context, action: (String, JSONObject, String?) -> Any?): Binder =
        object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (code != CALL) return super.onTransact(code, data, reply, flags)
                check(getCallingUid() == Process.myUid())
                data.enforceInterface(DESCRIPTOR)
                val descriptor = ParcelFileDescriptor.CREATOR.createFromParcel(data)
                val callback = requireNotNull(data.readStrongBinder())
                // Runs on a worker so the Binder thread is freed at once; any failure, including a
                // missing command or args key, becomes an ok false reply.
                val task = Runnable {
                    val response = try {
                        val request = JSONObject(read(descriptor))
                        JSONObject()
                            .put("ok", true)
                            .put(
                                "value",
                                action(
                                    request.getString("command"),
                                    request.getJSONObject("args"),
                                    request.opt("owner") as? String
                                ) ?: JSONObject.NULL
                            )
                    } catch (error: Throwable) {
                        // Makes sure the request descriptor is closed whichever step failed.
                        runCatching { descriptor.close() }
                        JSONObject()
                            .put("ok", false)
                            .put(
                                "message",
                                PrivateStore(context).scrub(error.reason() ?: "Не удалось выполнить команду VPN")
                                    .take(512)
                            )
                    }
                    // Delivery failures, such as a caller that has gone away, are swallowed so
                    // they do not end the worker thread.
                    runCatching {
                        val result = VpnProcessRpc.descriptor(context, response.toString())
                        result.use {
                            val resultData = Parcel.obtain()
                            try {
                                resultData.writeInterfaceToken(DESCRIPTOR)
                                result.writeToParcel(resultData, 0)
                                callback.transact(RESULT, resultData, null, IBinder.FLAG_ONEWAY)
                            } finally {
                                resultData.recycle()
                            }
                        }
                    }
                }
                try {
                    workers.execute(task)
                } catch (error: RejectedExecutionException) {
                    // The task that would have read the request never runs, so its descriptor is
                    // closed here.
                    descriptor.close()
                    // An empty reply tells the caller that the endpoint is busy.
                    val result = Parcel.obtain()
                    try {
                        result.writeInterfaceToken(DESCRIPTOR)
                        callback.transact(RESULT, result, null, IBinder.FLAG_ONEWAY)
                    } finally {
                        result.recycle()
                    }
                }
                // Returns true for CALL even when busy, since the outcome is reported only through
                // callback.
                return true
            }
        }
}
