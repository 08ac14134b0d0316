package net.torsaria.mobile

import android.content.Context
import org.json.JSONObject

/**
 * Yandex's check for an OpenFlux credential, on the VPN process's side. prepare records a request
 * for the calling UI host and returns its receipt, which OpenFluxVerificationActivity completes;
 * commit stores the cookies it left, discardReceipt drops it. A host that disconnects takes its
 * receipts along: revision moves on, so a commit still running stores nothing.
 */
object OpenFluxVerificationFlow {
    private val lock = Any()
    private var revision = 0L
    private val receipts = LinkedHashSet<String>()

    fun prepare(context: Context, args: JSONObject): String {
        val owner = VpnProcessService.currentHostOwner() ?: error("Откройте приложение для этого действия")
        val store = PrivateStore(context)
        val profile = store.openFluxVerificationProfile(
            args.getString("reference"),
            if (args.isNull("expiresAt")) null else args.getLong("expiresAt"),
        )
        val prepared = synchronized(lock) { revision }
        val receipt = OpenFluxVerificationRecords(store).prepare(profile, prepared, owner)
        synchronized(lock) {
            if (revision == prepared && VpnProcessService.isHostOwnerCurrent(owner)) {
                receipts += receipt
                return receipt
            }
        }
        // The host went away while the request was written.
        discardReceipt(context, receipt)
        error("Проверка Яндекса отменена")
    }

    fun commit(context: Context, args: JSONObject) {
        val receipt = args.getString("receipt")
        val owner = VpnProcessService.currentHostOwner() ?: error("Откройте приложение для этого действия")
        synchronized(lock) { receipts -= receipt }
        val store = PrivateStore(context)
        val (request, cookies) = OpenFluxVerificationRecords(store).consume(receipt, owner)
        store.storeOpenFluxVerificationCookies(request.getJSONObject("profile"), cookies) { rename ->
            synchronized(lock) {
                check(request.getLong("revision") == revision) { "Проверка Яндекса отменена" }
                rename()
            }
        }
    }

    fun discardReceipt(context: Context, receipt: String) {
        synchronized(lock) { receipts -= receipt }
        OpenFluxVerificationRecords(PrivateStore(context)).discard(receipt)
    }

    fun discardRecords(context: Context, receipts: List<String>) {
        val records = OpenFluxVerificationRecords(PrivateStore(context))
        receipts.forEach { runCatching { records.discard(it) } }
    }

    /** Called under VpnProcessService's host lock, so the records are discarded on a thread of their own. */
    fun hostDisconnected(context: Context) {
        val stale = synchronized(lock) {
            revision++
            receipts.toList().also { receipts.clear() }
        }
        if (stale.isNotEmpty()) Thread({ discardRecords(context, stale) }, "OpenFlux-verification-discard").start()
    }
}
