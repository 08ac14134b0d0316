/*
 * Shows a Material dialog for picking a VPN config from a notification action, keyed by the
 * notification id in the launching intent. onCreate builds the views once. It then either
 * reattaches to an in-flight NotificationConfigSwitch attempt for the same notification, or loads
 * a receipt and lists the catalog rows. Tapping an enabled row copies the receipt with the chosen
 * configId and location and starts a switch. observe swaps the list for a spinner and, back on the
 * main thread, finishes on an ok response or shows the error text. The Close button and any
 * dismissal both finish the activity.
 */
package net.torsaria.mobile

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.color.DynamicColors
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textview.MaterialTextView

import net.torsaria.mobile.NotificationConfigSwitch.Attempt

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * Диалог выбора конфига, открываемый из действия уведомления.
 */
class NotificationConfigActivity : AppCompatActivity() {
    /**
     * Stays empty when the intent carries no notification id extra.
     */
    private var notificationId = ""
    /**
     * The receipt is the JSON base that select copies and extends; onSaveInstanceState persists it
     * so a recreated activity can rebuild the list.
     */
    private var receipt: JSONObject? = null
    private var dialog: AlertDialog? = null
    private lateinit var scroll: ScrollView
    private lateinit var rows: LinearLayout
    private lateinit var message: MaterialTextView
    private lateinit var progress: ProgressBar
    private lateinit var content: LinearLayout
    /**
     * Non-null once a switch has started; select returns early while it is set, so only one
     * attempt is started from this screen.
     */
    private var attempt: Attempt? = null

    override fun onCreate(state: Bundle?) {
        // Called before super.onCreate so the dynamic color overlay is on the theme before any
        // view below resolves its colors.
        DynamicColors.applyToActivityIfAvailable(this)
        super.onCreate(state)
        notificationId = intent.getStringExtra(EXTRA_NOTIFICATION_ID).orEmpty()
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), 0, dp(24), 0)
        }
        message = label("").apply {
            setPadding(0, dp(8), 0, dp(16))
        }
        // Индикатор создаётся заранее и показывается через visibility.
        progress = ProgressBar(this).apply {
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(dp(32), dp(32)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(16)
            }
        }
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll = ScrollView(this).apply { addView(rows) }
        content.addView(
            message,
        )
        content.addView(progress)
        // The list area is fixed at half the screen height, e.g. 2000 px tall gives 1000 px;
        // showError switches it to WRAP_CONTENT when it only holds a button.
        content.addView(
            scroll,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (resources.displayMetrics.heightPixels * 0.50f).toInt(),
            ),
        )
        dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Переключить конфиг")
            .setView(content)
            .setNegativeButton("Закрыть") { _, _ -> finish() }
            .setOnDismissListener { finish() }
            .create().also(AlertDialog::show)
        // A pending attempt for this same notification means a switch is already running, so the
        // spinner is shown again instead of the catalog.
        val pending = NotificationConfigSwitch.current
        if (pending != null && pending.notificationId == notificationId) {
            observe(pending)
            return
        }
        // The receipt comes from saved state first, then from the VPN service instance; if neither
        // gives one, the thrown message becomes the error text.
        try {
            // Сохранённый receipt позволяет восстановить выбор после пересоздания активности.
            receipt = state?.getString(STATE_RECEIPT)?.let(::JSONObject)
                ?: TorsaRiaVpnService.instance?.notificationSwitchReceipt(notificationId)
                ?: throw IllegalStateException("VPN уже отключён")
            showCatalog()
        } catch (thrown: Exception) {
            showError(thrown.message ?: "Действие уведомления устарело")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        receipt?.let { outState.putString(STATE_RECEIPT, it.toString()) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Dismissing here ties the dialog window's lifetime to the activity.
     */
    override fun onDestroy() {
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
    }

    /**
     * Throws when the user is not authenticated or the catalog is empty; onCreate catches these
     * and shows their messages through showError.
     */
    private fun showCatalog() {
        val actions = WidgetState.actions(this)
        if (!actions.optBoolean("authenticated")) {
            throw IllegalStateException("Сначала войдите в приложение")
        }
        val items = WidgetState.catalog(actions)
        if (items.isEmpty()) throw IllegalStateException("Список конфигов недоступен — откройте приложение")
        message.text = if (actions.optBoolean("networkAuto")) {
            "Ручной выбор отключит автовыбор по сети"
        } else {
            "Выберите конфиг для подключения"
        }
        rows.removeAllViews()
        items.forEach { target ->
            val active = target.id == receipt?.optString("activeId")
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(64)
                setPadding(0, dp(8), 0, dp(8))
                // A row is enabled only for a runnable target, and the active one only while
                // network auto-select is on, since picking it then turns auto-select off. Example:
                // runnable, active, networkAuto false gives a disabled row, still at full alpha
                // because alpha depends only on runnable.
                isEnabled = target.runnable && (!active || actions.optBoolean("networkAuto"))
                alpha = if (target.runnable) 1f else 0.5f
                isClickable = isEnabled
                isFocusable = isEnabled
                // Resolves the theme's selectable background so enabled rows show touch feedback.
                val ripple = TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
                setBackgroundResource(ripple.resourceId)
            }
            row.addView(
                label(target.icon ?: "🌐", secondary = false),
                LinearLayout.LayoutParams(dp(40), LinearLayout.LayoutParams.WRAP_CONTENT),
            )
            row.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(label(target.title, secondary = false))
                    if (!target.runnable || active) {
                        addView(label(if (!target.runnable) "Сейчас недоступен" else "Подключён"))
                    }
                },
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                ),
            )
            // Переключатель только отображает состояние, нажатие обрабатывает строка.
            row.addView(SwitchMaterial(this, null).apply {
                setUseMaterialThemeColors(true)
                isChecked = active
                isClickable = false
                isFocusable = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
            // setOnClickListener marks the row clickable again, so the isEnabled check keeps
            // disabled rows from starting a switch.
            row.setOnClickListener { if (row.isEnabled) select(target) }
            rows.addView(row)
        }
    }

    /**
     * The receipt is copied through a JSON string round trip, so the put calls do not change the
     * stored receipt. A failure from start is shown as an error.
     */
    private fun select(target: WidgetTarget) {
        if (attempt != null) return
        try {
            val incoming = receipt
                ?: throw IllegalStateException("Откройте выбор заново")
            val selected = JSONObject(incoming.toString())
                .put("configId", target.id)
                .put("location", target.location)
            observe(NotificationConfigSwitch.start(this, selected))
        } catch (thrown: Exception) {
            showError(thrown.message ?: "Не удалось переключить конфиг")
        }
    }

    /**
     * The completion callback may run on any thread. It holds the activity only weakly and posts
     * to the main looper, and it drops the result if the activity is gone or finishing. The
     * throwable is ignored; a null response falls through to the fallback message.
     */
    private fun observe(value: Attempt) {
        attempt = value
        rows.removeAllViews()
        scroll.visibility = View.GONE
        message.text = "Переключение…"
        progress.visibility = View.VISIBLE
        val reference = WeakReference(this)
        value.result.whenComplete { response, _ ->
            Handler(Looper.getMainLooper()).post {
                val activity = reference.get()
                if (activity == null || activity.isDestroyed || activity.isFinishing) return@post
                NotificationConfigSwitch.forget(value)
                // Success needs a non-null response with ok set to true. The fallback text is used
                // when the response is null or carries no message.
                if (response != null && response.optBoolean("ok")) {
                    activity.finish()
                } else {
                    activity.showError(response?.optString("message")?.takeIf { it.isNotEmpty() } ?: "Не удалось переключить конфиг")
                }
            }
        }
    }

    /**
     * Hides the spinner and the list, and capitalizes the first character of the text. The two
     * phrases matched here are the ones in showCatalog's login and missing-catalog messages. Those
     * errors get an Open app button placed in the rows container, which launches the app and
     * finishes.
     */
    private fun showError(text: String) {
        progress.visibility = View.GONE
        rows.removeAllViews()
        scroll.visibility = View.GONE
        message.text = text.replaceFirstChar { it.uppercase() }
        if (text.contains("откройте приложение", ignoreCase = true) ||
            text.contains("войдите в приложение", ignoreCase = true)) {
            scroll.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            scroll.visibility = View.VISIBLE
            rows.addView(MaterialButton(this).apply {
                setText("Открыть приложение")
                setOnClickListener {
                    startActivity(SystemActions.openIntent(this@NotificationConfigActivity))
                    finish()
                }
            })
        }
    }

    /**
     * Secondary labels use the small body style in colorOnSurfaceVariant; primary ones use the
     * large body style in colorOnSurface.
     */
    private fun label(value: String, secondary: Boolean = true) = MaterialTextView(this, null).apply {
        text = value
        setTextAppearance(
            if (secondary) com.google.android.material.R.style.TextAppearance_Material3_BodySmall
            else com.google.android.material.R.style.TextAppearance_Material3_BodyLarge,
        )
        setTextColor(
            MaterialColors.getColor(
                this,
                if (secondary) com.google.android.material.R.attr.colorOnSurfaceVariant
                else com.google.android.material.R.attr.colorOnSurface,
            ),
        )
    }

    /**
     * Converts dp to pixels and truncates, e.g. dp(8) at density 2.625 is 21.0, giving 21 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Keys for the notification id intent extra and the saved receipt.
     */
    companion object {
        private const val EXTRA_NOTIFICATION_ID = "notificationId"
        private const val STATE_RECEIPT = "receipt"
    }
}
