package diagnostics

import android.util.Log

/** Logs a swallowed failure by its class name only, so no message text reaches the log. */
object ErrorLogger {
    fun log(error: Throwable) {
        Log.w("TorsaRiaVPN", "Ignored failure: ${error.javaClass.simpleName}")
    }
}
