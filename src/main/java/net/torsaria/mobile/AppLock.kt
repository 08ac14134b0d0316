/*
 * AppLock guards actions behind the device's own lock screen or biometrics and controls whether
 * the app's snapshot appears in recents. status reads keyguard security, biometric enrollment and
 * hardware features to report availability and a unlock kind. authenticate runs cheap host and
 * status checks first, then shows a BiometricPrompt, and every outcome reaches the caller as a
 * JSON object with a "result" field. setPrivacy and applyPrivacy share one boolean in the
 * "torsaria-ui" preferences, written by the former and read by the latter.
 */
package net.torsaria.mobile

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import org.json.JSONObject

object AppLock {
    private const val PREFERENCES = "torsaria-ui"

    private const val PRIVACY_KEY = "app_lock_privacy"
    /**
     * Pairing weak biometrics with DEVICE_CREDENTIAL lets the prompt fall back to the PIN, pattern
     * or password, which is why status only needs the device to be secure.
     */
    private const val ALLOWED = Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL

    // Whether the device is secured and which kind of unlock it offers.
    @Suppress("DEPRECATION")
    fun status(context: Context): JSONObject {
        val km = context.getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager yields null here, and the == true comparison turns that into
        // "not secure".
        val secure = km?.isDeviceSecure == true
        // A SecurityException counts as no enrolled biometrics.
        val enrolled = try {
            // Any answer other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled,
            // counts as not enrolled.
            BiometricManager.from(context).canAuthenticate() ==
                BiometricManager.BIOMETRIC_SUCCESS
        } catch (e: SecurityException) {
            false
        }
        val pm = context.packageManager
        val fingerprint = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        // FEATURE_FACE only exists from API 29, so older devices are treated as having no face
        // sensor.
        val face = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            pm.hasSystemFeature(PackageManager.FEATURE_FACE)
        // Branch order matters: a secure, enrolled device with both sensors, or with neither
        // feature reported, falls through to "biometrics"; an insecure device is "none" whatever
        // its hardware.
        val kind = when {
            !secure -> "none"
            !enrolled -> "passcode"
            fingerprint && !face -> "fingerprint"
            face && !fingerprint -> "face"
            else -> "biometrics"
        }
        return JSONObject()
            .put("available", secure)
            .put("kind", kind)
    }

    // Failure raised on this side rather than reported by the prompt.
    private fun internalFailure(message: String) =
        JSONObject()
            .put("result", "failed")
            .put("internal", true)
            .put("message", message)

    // Hides the app's snapshot in recents while privacy is on (Android 13+).
    fun applyPrivacy(activity: Activity) {
        // setRecentsScreenshotEnabled needs API 33, so older versions leave the snapshot
        // untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        // The flag is inverted: privacy on disables the screenshot, and an unset key (false) keeps
        // it enabled.
        activity.setRecentsScreenshotEnabled(
            !activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(PRIVACY_KEY, false)
        )
    }

    /**
     * Early checks answer synchronously; otherwise the answer comes later on the main thread.
     * onAuthenticationFailed is not overridden, so a rejected attempt leaves the prompt open
     * without answering.
     */
    fun authenticate(activity: Activity, reason: String, answer: (JSONObject) -> Unit) {
        val host = activity as? FragmentActivity
        // Without a live fragment host the prompt cannot be shown.
        if (host == null || host.isFinishing || host.isDestroyed) {
            return answer(internalFailure("\u041e\u043a\u043d\u043e \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e"))
        }
        // A host that is not resumed, or has saved its fragment state, cannot safely add the
        // prompt's fragment, so the request is reported as cancelled rather than failed.
        if (!host.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            host.supportFragmentManager.isStateSaved
        ) {
            return answer(JSONObject().put("result", "cancelled"))
        }
        // Checked before building the prompt, so a device with no secure lock gets "unavailable"
        // instead of a prompt error.
        if (!status(activity).optBoolean("available")) {
            return answer(JSONObject().put("result", "unavailable"))
        }

        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                answer(JSONObject().put("result", "success"))
            }
            override fun onAuthenticationError(code: Int, message: CharSequence) {
                answer(
                    when (code) {
                        // Timeouts and system cancellations are reported the same way as a user
                        // dismissing the prompt.
                        BiometricPrompt.ERROR_TIMEOUT,
                        BiometricPrompt.ERROR_CANCELED -> JSONObject().put("result", "cancelled")

                        BiometricPrompt.ERROR_LOCKOUT,
                        BiometricPrompt.ERROR_LOCKOUT_PERMANENT ->
                            JSONObject().put("result", "failed")
                                .put(
                                    "message",
                                    "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u043d\u0435\u0443\u0434\u0430\u0447\u043d\u044b\u0445 \u043f\u043e\u043f\u044b\u0442\u043e\u043a \u2014 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u0437\u0436\u0435"
                                )

                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> JSONObject().put("result", "cancelled")

                        // Mirrors the "unavailable" result of the status check when no credential
                        // is set up.
                        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL ->
                            JSONObject().put("result", "unavailable")

                        else -> JSONObject().put("result", "failed")
                            .put(
                                "message",
                                message.toString().ifBlank { "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u043b\u0438\u0447\u043d\u043e\u0441\u0442\u044c" }
                            )
                    }
                )
            }
        }

        val prompt = BiometricPrompt(host, executor, callback)
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("TorsaRia VPN")
            .setSubtitle(reason)
            .setAllowedAuthenticators(ALLOWED)
            // No negative button: with the device credential allowed, the
            // builder rejects one.
            .build()
        // Exceptions thrown by authenticate itself would otherwise skip the callback entirely.
        try {
            prompt.authenticate(info)
        } catch (e: RuntimeException) {
            // A synchronous refusal still answers the caller.
            answer(internalFailure(e.message ?: e.javaClass.simpleName))
        }
    }

    // Persists the privacy choice; with apply=true it also takes effect on
    // this activity right away.
    fun setPrivacy(activity: Activity, enabled: Boolean, apply: Boolean) {
        // apply() updates the in-memory preferences at once, so the applyPrivacy call below
        // already reads the new value.
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PRIVACY_KEY, enabled)
            .apply()
        if (apply) applyPrivacy(activity)
    }
}
