/*
 * Handles a failed boot-time start result ("ok" true returns at once) on the shared worker. An
 * update-triggered start whose receipt was cancelled may resume the update; otherwise the boot
 * start is abandoned.
 */
package net.torsaria.mobile

import org.json.JSONObject

internal class BootPreparationCallback(
    private val attempt: NativeActions.Attempt,
    private val boot: TorsaRiaVpnService.BootStart,
    private val service: TorsaRiaVpnService,
) : (JSONObject) -> Unit {
    override fun invoke(result: JSONObject) {
        if (result.optBoolean("ok")) return
        val message = result.stringOrNull("message")
            ?: "Не удалось подключить VPN. Подключитесь в приложении"
        val receiptCancelled = attempt.receipt.optBoolean("cancelled")
        // A user cancel passes null instead of a sanitized failure message.
        val cancelledByUser = receiptCancelled ||
            message.contains("Подключение отменено")
        TorsaRiaVpnService.worker.execute {
            if (boot.trigger == TorsaRiaVpnService.StartTrigger.UPDATE && receiptCancelled &&
                service.resumeUpdateAfterHostLoad(boot)
            ) return@execute
            service.abandonBootStart(
                boot,
                message.takeUnless { cancelledByUser }
                    ?.let(service::sanitizeBackgroundFailureMessage),
            )
        }
    }
}
