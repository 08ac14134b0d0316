/*
 * Builds the RemoteViews for every home-screen widget instance and the PendingIntents behind its
 * taps. render loads the WidgetCard for one widget id, lets at most one seasonal theme dress it,
 * reads the sizes the host reports, and calls create once per size. create either hands the work
 * to SurfikWidgetViews, falls back to createCompact below 120 dp, or fills the full layout through
 * bindBalancer, bindStatus, the action button and bindRecents. actionIntent, actionText and
 * compactLabel all read the same card fields, so the tap target and the visible label stay in
 * step. refreshAll re-renders every instance of every WidgetKind and then publishes generated
 * previews once per kind.
 */
package net.torsaria.mobile

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.os.SystemClock
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject
import java.util.Collections
import java.util.Locale

object WidgetRenderer {
    /**
     * FLAG_IMMUTABLE stops the sender from filling in or changing the intent. FLAG_UPDATE_CURRENT
     * makes a later call with an equal intent replace the stored extras instead of keeping old
     * ones.
     */
    private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    /**
     * Holds the kinds whose preview the manager accepted. It is a synchronized set so that
     * concurrent refreshAll calls can share it. Entries are only ever added, so once a kind is
     * accepted it is skipped for the rest of the process.
     */
    private val publishedPreviews = Collections.synchronizedSet(mutableSetOf<WidgetKind>())

    /**
     * Result of actionText: the button label, its accessibility description, whether the tap opens
     * VPN settings because the service cannot disconnect, and whether the tap stops the
     * network-paused automation instead of disconnecting.
     */
    class ActionText(
        val label: String,
        val description: String,
        val requiresSettings: Boolean,
        val stopsAutomation: Boolean,
    )

    /**
     * Broadcast to the kind's own provider. The widget id is both the request code and part of the
     * data URI, so each widget instance gets its own PendingIntent.
     */
    fun refreshIntent(context: Context, id: Int, kind: WidgetKind): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            id,
            Intent(context, kind.provider)
                .setAction("net.torsaria.android.WIDGET_REFRESH")
                .setData(Uri.parse("torsaria-widget://refresh/$id")),
            FLAGS,
        )

    /**
     * Picks the tap target for a card. Branches are tested in order, so a busy phase wins over any
     * action, and the settings fallback is tested before the normal disconnect. A CONNECT without
     * an actionTargetId, and any other action, falls through to opening the app.
     */
    fun actionIntent(context: Context, id: Int, kind: WidgetKind, card: WidgetCard): PendingIntent =
        when {
            // While the card is in a busy phase, a tap only asks for a refresh and does not start
            // another action.
            card.phase.busy -> refreshIntent(context, id, kind)
            // When the service reports it cannot disconnect, the tap opens the system VPN settings
            // activity instead of sending a disconnect broadcast.
            card.action == WidgetAction.DISCONNECT &&
                !TorsaRiaVpnService.canDisconnect() -> PendingIntent.getActivity(
                context,
                id,
                SystemActions.vpnSettingsIntent(),
                FLAGS,
            )
            card.action == WidgetAction.DISCONNECT -> {
                // Snapshot of the service status at render time. Its generation, relativePath and
                // sha256 travel with the disconnect, so the request describes the state the user
                // saw. Keys whose value is null are left out by JSONObject.put, for example
                // targetId when the card has no target.
                val expected = TorsaRiaVpnService.status(context)
                val request = JSONObject()
                    .put("expectedGeneration", expected.opt("generation"))
                    .put("expectedRelativePath", expected.opt("relativePath"))
                    .put("expectedSHA256", expected.opt("sha256"))
                    .put("targetId", card.target?.id)
                // The data URI ends with the value sha256 returns for the request text. Two
                // different requests for the same widget therefore form unequal intents and do not
                // overwrite each other's extras.
                PendingIntent.getBroadcast(
                    context,
                    id,
                    Intent(context, kind.provider)
                        .setAction("net.torsaria.android.WIDGET_DISCONNECT")
                        .setData(Uri.parse("torsaria-widget://disconnect/$id/${sha256(request.toString().toByteArray())}"))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra("request", request.toString()),
                    FLAGS,
                )
            }
            // The pause id and target id go into the data URI as well as into the extras. A null
            // id leaves an empty path segment.
            card.action == WidgetAction.RESUME -> PendingIntent.getBroadcast(
                context,
                id,
                Intent(context, kind.provider)
                    .setAction("net.torsaria.android.WIDGET_RESUME")
                    .setData(Uri.parse("torsaria-widget://resume/$id/${card.pauseId.orEmpty()}/${card.target?.id.orEmpty()}"))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .putExtra("pauseId", card.pauseId)
                    .putExtra("targetId", card.target?.id),
                FLAGS,
            )
            // The state argument says "connected" when a connection exists or when the card is
            // switching targets, and "disconnected" otherwise. A CONNECT with no actionTargetId
            // skips this branch and opens the app.
            card.action == WidgetAction.CONNECT && card.actionTargetId != null -> WidgetActions.connectIntent(
                context,
                id,
                kind.pinned,
                card.actionTargetId,
                if (card.switchingTarget || card.phase.hasConnection) "connected" else "disconnected",
                card.target?.location,
                card.networkAuto,
            )
            else -> PendingIntent.getActivity(context, id, SystemActions.openIntent(context), FLAGS)
        }

    /**
     * Returns null when the card has no action. Label and description come from two separate
     * first-match chains, and a missing disconnect permission overrides every other label.
     */
    fun actionText(card: WidgetCard): ActionText? {
        if (card.action == null) return null
        val missingPermission = card.action == WidgetAction.DISCONNECT && !TorsaRiaVpnService.canDisconnect()
        // The button stops the automatic selection instead of disconnecting only when all three
        // hold: the phase is NETWORK_PAUSED, the action is DISCONNECT, and the service can
        // disconnect.
        val stopsAutomation = card.phase == WidgetPhase.NETWORK_PAUSED &&
            card.action == WidgetAction.DISCONNECT &&
            !missingPermission
        val label = when {
            missingPermission -> "Настройки VPN"
            stopsAutomation -> "Остановить"
            card.action == WidgetAction.RESUME -> "Возобновить"
            card.action == WidgetAction.DISCONNECT -> "Отключиться"
            card.action == WidgetAction.OPEN_APP -> "Открыть"
            // Every action not matched above reaches this point. A card that is switching targets
            // gets the switch label; the rest get the connect label.
            card.switchingTarget -> "Переключить"
            else -> "Подключиться"
        }
        val description = when {
            stopsAutomation -> "Остановить автовыбор"
            // A resume names the card title only when the card has a target.
            card.action == WidgetAction.RESUME -> card.target?.let { "Возобновить: ${card.title}" } ?: "Возобновить VPN"
            // Connect descriptions append the title to the label already chosen, so a switching
            // card reads as the switch label followed by the title.
            card.action == WidgetAction.CONNECT -> "$label: ${card.title}"
            else -> label
        }
        return ActionText(label, description, missingPermission, stopsAutomation)
    }

    /**
     * Draws one widget instance. A retro look turns off both seasonal themes, Halloween wins over
     * New Year, and only the winning theme dresses the card data. On Android 12 and later, when
     * sizes are reported, the launcher picks from a map of size to views; otherwise a landscape
     * and portrait pair is built from the min and max size options.
     */
    fun render(context: Context, manager: AppWidgetManager, id: Int, kind: WidgetKind) {
        val halloweenActive = WidgetHalloween.active(context)
        val retro = RetroWidgets.look(context)
        // WidgetNewYear.active is only called when neither a retro look nor Halloween applies.
        val newYearActive = retro == null && !halloweenActive && WidgetNewYear.active(context)
        val raw = WidgetState.load(
            context,
            kind.pinned,
            id,
        )
        val card = when {
            // halloweenActive stays true under a retro look, so the extra retro == null check is
            // what stops the dressing. create applies the same rule again.
            halloweenActive && retro == null -> WidgetHalloween.dress(raw)
            newYearActive -> WidgetNewYear.dress(raw)
            else -> raw
        }
        val options = manager.getAppWidgetOptions(id)
        // The value is null below Android 12. At most 16 sizes are kept, and each one costs a full
        // create call.
        val sizes = when {
            // The typed overload is used from UPSIDE_DOWN_CAKE on; Android 12 and 13 use the
            // untyped overload.
            SDK_INT >= VERSION_CODES.S -> (
                if (SDK_INT >= VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, SizeF::class.java)
                } else {
                    options.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
                }
                )
                ?.filter {
                    // Non-finite and non-positive entries are dropped before distinct. For
                    // example, [(0,80), (180,110), (180,110)] leaves the single size (180,110). An
                    // empty result falls back to the pair built below.
                    it.width.isFinite() &&
                        it.height.isFinite() &&
                        it.width > 0 &&
                        it.height > 0
                }
                ?.distinct()
            else -> null
        }?.take(16)
        val views =
            if (SDK_INT >= VERSION_CODES.S && !sizes.isNullOrEmpty()) {
                // This map constructor exists only from API 31, which the surrounding check
                // guarantees.
                RemoteViews(sizes.associateWith {
                    create(
                        context = context,
                        id = id,
                        kind = kind,
                        card = card,
                        size = it,
                        halloweenActive = halloweenActive,
                        newYearActive = newYearActive,
                        look = retro,
                    )
                })
            } else {
                // Portrait uses min width by max height, and landscape uses max width by min
                // height. Each dimension falls back to 56 dp when the option is missing. For
                // example, min width 110, max height 180, max width 250 and min height 100 give a
                // portrait of 110x180 and a landscape of 250x100.
                val compactSize =
                    SizeF(
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 56).toFloat(),
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 56).toFloat(),
                    )
                val openedSize =
                    SizeF(
                        options.getInt(
                            AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                            compactSize.width.toInt(),
                        ).toFloat(),
                        options.getInt(
                            AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                            compactSize.height.toInt(),
                        ).toFloat(),
                    )
                // The first argument is the landscape layout and the second is the portrait
                // layout.
                RemoteViews(
                    create(context, id, kind, card, openedSize, halloweenActive, newYearActive, retro),
                    create(context, id, kind, card, compactSize, halloweenActive, newYearActive, retro),
                )
            }
        manager.updateAppWidget(id, views)
    }

    /**
     * Each render runs inside runCatching, so a failure on one instance does not stop the other
     * instances or the preview publishing; the failure itself is discarded.
     */
    fun refreshAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        for (kind in WidgetKind.values()) {
            manager.getAppWidgetIds(kind.component(context)).forEach {
                runCatching { render(context, manager, it, kind) }
            }
        }
        runCatching { publishPreviews(context, manager) }
    }

    /**
     * Builds the views for one size. A retro look clears both seasonal flags here, even when
     * render passed halloweenActive as true. Surfik kinds without a retro look are delegated
     * entirely, and sizes under 120 dp in either dimension go to createCompact.
     */
    private fun create(
        context: Context,
        id: Int,
        kind: WidgetKind,
        card: WidgetCard,
        size: SizeF,
        halloweenActive: Boolean,
        newYearActive: Boolean,
        look: RetroWidgets.Look?,
    ): RemoteViews {
        val halloween = halloweenActive && look == null
        val newYear = !halloween && look == null && newYearActive
        // look is null on this path, so the halloweenActive passed here always equals halloween.
        if (kind.surfik && look == null) return SurfikWidgetViews.create(
            context = context,
            id = id,
            kind = kind,
            card = card,
            size = size,
            halloweenActive = halloweenActive,
            newYearActive = newYear,
        )
        // inline is the wide-but-short case. For example, 180x60 gives the inline layout, while
        // 100x200 and 180x40 both give the square compact layout.
        if (size.width < 120 || size.height < 120) return createCompact(
            context,
            id,
            kind,
            card,
            inline = size.width >= 120 && size.height >= 48,
            look = look,
            halloween = halloween,
            newYear = newYear,
        )
        val views = RemoteViews(
            context.packageName,
            when {
                look != null -> R.layout.retro_widget
                else -> R.layout.vpn_widget
            },
        )
        // Wide layouts split the width into two columns after subtracting 42 dp; otherwise 32 dp
        // is subtracted. For example, 320 dp wide gives 139 dp per column, and 200 dp gives 168.
        val wide = isWide(kind, card, size)
        val contentWidth = if (wide) (size.width - 42) / 2 else size.width - 32
        views.setViewVisibility(R.id.widget_recents, if (wide) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.widget_title, card.title)
        views.setContentDescription(R.id.widget_title, card.title)
        // The background description joins the title, the optional balancer description and the
        // status, so screen readers hear all three.
        views.setContentDescription(
            android.R.id.background,
            "${card.title}${card.balancerServer?.let { ", ${balancerDescription(it)}" }.orEmpty()}. ${card.status}",
        )
        // The balancer row appears only when there is room: at least 164 dp tall under a retro
        // look, and 148 dp otherwise.
        val compactBalancer =
            card.balancerServer != null && size.height >= if (look != null) 164 else 148
        bindBalancer(views, card, logoSpace = look != null, show = compactBalancer)
        // The flag text and the logo exclude each other: a target icon replaces the logo.
        views.setViewVisibility(
            R.id.widget_flag,
            if (card.target?.icon != null) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.widget_logo,
            if (card.target?.icon == null) View.VISIBLE else View.GONE,
        )
        views.setTextViewText(R.id.widget_flag, card.target?.icon.orEmpty())
        // Under a retro look the title icon bitmap also fills the logo slot, so the logo shows
        // that icon whenever no flag is set.
        if (look != null) {
            val icon = RetroWidgets.bitmap(context, RetroWidgets.titleIcon(look), 16f)
            views.setImageViewBitmap(R.id.retro_title_icon, icon)
            views.setImageViewBitmap(R.id.widget_logo, icon)
            // Surfik kinds without a retro look returned earlier, so the figure is only drawn for
            // retro surfik widgets.
            views.setViewVisibility(R.id.retro_figure, if (kind.surfik) View.VISIBLE else View.GONE)
            if (kind.surfik) {
                views.setImageViewBitmap(
                    R.id.retro_figure,
                    RetroWidgets.bitmap(context, RetroWidgets.surfik(card, look), 44f),
                )
            }
        }
        // bottomText decides which of the two spacers is visible; exactly one of them always is.
        views.setViewVisibility(
            R.id.widget_top_spacer,
            if (card.bottomText) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.widget_spacer,
            if (card.bottomText) View.GONE else View.VISIBLE,
        )
        // Retro layouts take a further 18 dp off the width. The retro branch of bindStatus never
        // reads the chip background, so 0 is passed there.
        bindStatus(
            context,
            views,
            card,
            contentWidth - if (look != null) 18 else 0,
            when {
                look != null -> 0
                halloween -> R.drawable.halloween_timer_background
                newYear -> R.drawable.new_year_timer_background
                else -> R.drawable.widget_timer_background
            },
            logoSpace = look != null,
            dotSize = when {
                look != null -> 16f
                compactBalancer && card.balancerServer?.icon != null -> 15f
                else -> null
            },
        )
        // One PendingIntent serves both the whole widget and the action button.
        val pending = actionIntent(context, id, kind, card)
        views.setOnClickPendingIntent(android.R.id.background, pending)

        // With no action the button is hidden and disabled. actionText then returns null, so the
        // block below is skipped.
        views.setViewVisibility(R.id.widget_action, if (card.action == null) View.GONE else View.VISIBLE)
        views.setBoolean(R.id.widget_action, "setEnabled", card.action != null)
        actionText(card)?.let { action ->
            val disconnect = card.action == WidgetAction.DISCONNECT
            views.setTextViewText(R.id.widget_action, action.label)
            // Retro layouts keep their own colours and backgrounds, so only the description and
            // the click are set before leaving the let block.
            if (look != null) {
                views.setContentDescription(R.id.widget_action, action.description)
                views.setOnClickPendingIntent(R.id.widget_action, pending)
                return@let
            }
            // setColorStateList with a colour resource requires API 31. Older versions resolve the
            // colour once with getColor.
            if (SDK_INT >= VERSION_CODES.S) {
                views.setColorStateList(
                    R.id.widget_action,
                    "setTextColor",
                    if (disconnect) R.color.widget_accent else R.color.widget_on_accent,
                )
            } else {
                views.setTextColor(
                    R.id.widget_action,
                    context.getColor(
                        if (disconnect) R.color.widget_accent else R.color.widget_on_accent,
                    ),
                )
            }
            // Disconnect uses the secondary pill and every other action uses the primary pill. The
            // seasonal branches below override both the colour and the background.
            views.setInt(
                R.id.widget_action,
                "setBackgroundResource",
                if (disconnect) R.drawable.widget_pill_secondary else R.drawable.widget_pill_primary,
            )
            if (halloween) {
                views.setTextColor(
                    R.id.widget_action,
                    if (disconnect) 0xFFEC5468.toInt() else 0xFFFFFFFF.toInt(),
                )
                views.setInt(
                    R.id.widget_action,
                    "setBackgroundResource",
                    if (disconnect) {
                        R.drawable.halloween_pill_secondary
                    } else {
                        R.drawable.halloween_pill_primary
                    },
                )
            } else if (newYear) {
                views.setTextColor(
                    R.id.widget_action,
                    if (disconnect) 0xFF5CC8FF.toInt() else 0xFFFFFFFF.toInt(),
                )
                views.setInt(
                    R.id.widget_action,
                    "setBackgroundResource",
                    if (disconnect) {
                        R.drawable.new_year_pill_secondary
                    } else {
                        R.drawable.new_year_pill_primary
                    },
                )
            }
            views.setContentDescription(R.id.widget_action, action.description)
            views.setOnClickPendingIntent(R.id.widget_action, pending)
        }

        // bindRecents runs for every size, so the recent slots are explicitly hidden and
        // unclickable whenever the layout is not wide.
        bindRecents(context, views, id, kind, card, wide)
        return when {
            // Seasonal styling is applied last, so its colours replace those set above. Inside
            // run, the two-argument bindRecents call cannot match this object's six-parameter
            // bindRecents.
            halloween -> WidgetHalloween.run {
                bindNight(
                    views,
                    true,
                    R.id.widget_balancer_title,
                    R.id.widget_status,
                    R.id.widget_timer,
                )
                views.setInt(R.id.widget_logo, "setColorFilter", 0xFFF2862A.toInt())
                bindRecents(views, 0xFFEC5468.toInt())
                views
            }
            newYear -> WidgetNewYear.run {
                bindNight(
                    views,
                    true,
                    R.id.widget_balancer_title,
                    R.id.widget_status,
                    R.id.widget_timer,
                )
                views.setInt(R.id.widget_logo, "setColorFilter", 0xFF5CC8FF.toInt())
                bindRecents(views, 0xFF5CC8FF.toInt())
                views
            }
            else -> views
        }
    }

    /**
     * Builds the views for widgets under 120 dp in at least one dimension. Inline layouts also
     * show the title and status text. The square compact layout shows the logo or flag, the dot, a
     * short label and a progress bar while busy. The whole widget is one tap target, using
     * actionIntent.
     */
    private fun createCompact(
        context: Context,
        id: Int,
        kind: WidgetKind,
        card: WidgetCard,
        inline: Boolean,
        look: RetroWidgets.Look?,
        halloween: Boolean,
        newYear: Boolean,
    ): RemoteViews {
        val layout =
            when {
                look != null -> if (inline) R.layout.retro_widget_inline else R.layout.retro_widget_compact
                inline -> R.layout.vpn_widget_inline
                else -> R.layout.vpn_widget_compact
            }
        val views = RemoteViews(context.packageName, layout)
        if (inline) {
            views.setTextViewText(R.id.widget_title, card.title)
            views.setTextViewText(R.id.widget_status, card.status)
        }
        val retroSurfik = look != null && kind.surfik
        // In a retro surfik widget the figure bitmap takes the logo slot, so the flag is
        // suppressed even when the target has an icon.
        val flag = card.target?.icon != null && !retroSurfik
        views.setViewVisibility(R.id.widget_flag, if (flag) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.widget_logo, if (flag) View.GONE else View.VISIBLE)
        views.setTextViewText(R.id.widget_flag, card.target?.icon.orEmpty())
        if (look != null) {
            val surface =
                if (retroSurfik) RetroWidgets.surfik(card, look) else RetroWidgets.icon(look)
            views.setImageViewBitmap(R.id.widget_logo, RetroWidgets.bitmap(context, surface, 26f))
        }
        views.setViewVisibility(R.id.widget_dot, if (card.showDot) View.VISIBLE else View.GONE)
        views.setImageViewResource(
            R.id.widget_dot,
            if (look != null) RetroWidgets.dot(card) else dot(card),
        )
        // first is the visible short label, and second is added to the accessibility text. While
        // busy both are empty and are filtered out, so a title of Home with a status of Connecting
        // reads "Home. Connecting".
        val compact = compactLabel(context, card)
        views.setTextViewText(R.id.widget_action, compact.first)
        if (!inline) bindCompactProgress(views, card)
        views.setContentDescription(
            android.R.id.background,
            listOf(card.title, card.status, compact.second).filter { it.isNotEmpty() }.joinToString(". "),
        )
        views.setOnClickPendingIntent(android.R.id.background, actionIntent(context, id, kind, card))
        // Only inline layouts get the seasonal pill background; the square compact label just
        // takes the theme colour.
        when {
            halloween -> {
                WidgetHalloween.bindNight(views, false, R.id.widget_status)
                views.setInt(R.id.widget_logo, "setColorFilter", 0xFFF2862A.toInt())
                views.setTextColor(R.id.widget_action, 0xFFEC5468.toInt())
                if (inline) {
                    views.setInt(
                        R.id.widget_action,
                        "setBackgroundResource",
                        R.drawable.halloween_pill_secondary,
                    )
                }
            }
            newYear -> {
                WidgetNewYear.bindNight(views, false, R.id.widget_status)
                views.setInt(R.id.widget_logo, "setColorFilter", 0xFF5CC8FF.toInt())
                views.setTextColor(R.id.widget_action, 0xFF5CC8FF.toInt())
                if (inline) {
                    views.setInt(
                        R.id.widget_action,
                        "setBackgroundResource",
                        R.drawable.new_year_pill_secondary,
                    )
                }
            }
        }
        return views
    }

    /**
     * While busy, the label becomes INVISIBLE rather than GONE, so it keeps its space. The
     * progress bar is set to indeterminate with a max of 0.
     */
    fun bindCompactProgress(views: RemoteViews, card: WidgetCard) {
        views.setViewVisibility(
            R.id.widget_action,
            if (card.phase.busy) View.INVISIBLE else View.VISIBLE,
        )
        views.setViewVisibility(
            R.id.widget_progress,
            if (card.phase.busy) View.VISIBLE else View.GONE,
        )
        views.setProgressBar(R.id.widget_progress, 0, 0, true)
    }

    /**
     * Fills the two recent slots from card.recents in order, and ignores any recents past the
     * second. A slot is visible, enabled and clickable only when the layout is wide and a recent
     * exists at that index. Otherwise its click is set to null.
     */
    fun bindRecents(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        kind: WidgetKind,
        card: WidgetCard,
        wide: Boolean,
    ) {
        listOf(
            Triple(
                R.id.widget_recent_1,
                R.id.widget_recent_flag_1,
                R.id.widget_recent_title_1,
            ),
            Triple(
                R.id.widget_recent_2,
                R.id.widget_recent_flag_2,
                R.id.widget_recent_title_2,
            ),
        ).forEachIndexed { index, slot ->
            val target = card.recents.getOrNull(index)
            views.setViewVisibility(
                slot.first,
                if (wide && target != null) View.VISIBLE else View.GONE,
            )
            val enabled = wide && target != null
            views.setBoolean(
                slot.first,
                "setEnabled",
                enabled,
            )
            views.setOnClickPendingIntent(
                slot.first,
                when {
                    !enabled ->
                        null
                    // A busy card refreshes instead of connecting, the same as the main button.
                    // Reaching the else branch requires enabled, which already means target is
                    // non-null.
                    card.phase.busy -> refreshIntent(context, appWidgetId, kind)
                    else ->
                        WidgetActions.connectIntent(
                            context,
                            appWidgetId,
                            kind.pinned,
                            target!!.id,
                            if (card.phase.hasConnection) "connected" else "disconnected",
                            target.location,
                        )
                },
            )
            target?.let {
                // A recent without an icon shows a globe glyph.
                views.setTextViewText(slot.second, it.icon ?: "🌐")
                views.setTextViewText(slot.third, it.title)
                views.setContentDescription(
                    slot.first,
                    if (card.phase.busy) {
                        "${it.title}. ${card.status}"
                    } else {
                        "Подключиться: ${it.title}"
                    },
                )
            }
        }
    }

    /**
     * Sets the status text, dot and chronometer, and fits them into width dp. Text widths are
     * measured with Paint in pixels and divided by density to get dp. The retro branch (logoSpace)
     * fits the timer against a fixed group label, the standard branch fits it against the status
     * text, and both scale the status font down to no less than 70%.
     */
    fun bindStatus(
        context: Context,
        views: RemoteViews,
        card: WidgetCard,
        width: Float,
        background: Int,
        logoSpace: Boolean = false,
        dotSize: Float? = null,
    ) {
        views.setTextViewText(R.id.widget_status, card.status)
        views.setViewVisibility(R.id.widget_dot, if (card.showDot) View.VISIBLE else View.GONE)
        views.setImageViewResource(
            R.id.widget_dot,
            if (logoSpace) RetroWidgets.dot(card) else dot(card),
        )
        val metrics = context.resources.displayMetrics
        val targetSize = dotSize ?: 7f
        // A dot larger than 7 dp gets equal side padding of half the excess. For example, 16 dp
        // gives 4.5 dp, which is 9 px at density 2.
        val dotPadding =
            (((targetSize - 7f) / 2f).coerceAtLeast(0f) * metrics.density).toInt()
        views.setViewPadding(R.id.widget_dot, dotPadding, 0, dotPadding, 0)
        val statusTextSize = if (logoSpace) 10f else 12f
        val statusWidth = Paint().apply {
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                statusTextSize,
                metrics,
            )
        }.measureText(card.status) / metrics.density
        // Milliseconds since startedAt, clamped to 0 if the clock reads earlier than the start. A
        // null value means there is no timer.
        val elapsed = card.startedAt?.let { (System.currentTimeMillis() - it).coerceAtLeast(0L) }
        // Counts whole hours. For example, 5,400,000 ms gives 1, so the probe below becomes
        // 8:88:88; under an hour the probe is 88:88.
        val hours = elapsed?.div(3_600_000L) ?: 0L
        // Widest possible chronometer text for the current hour count
        val timerProbe =
            if (hours > 0L) "8".repeat(hours.toString().length) + ":88:88" else "88:88"
        // The horizontal space the dot takes is its size plus 5 dp, truncated. For example, 7
        // gives 12 and 15 gives 20.
        val dotGap = if (card.showDot) (targetSize + 5).toInt() else 0
        if (logoSpace) {
            // From 45 minutes on, the timer is drawn at 8.5 sp instead of 9.5 sp. Under an hour it
            // is measured as 8:88:88, so it already fits once the hour digit appears.
            val largeTimer = hours > 0L || elapsed != null && elapsed >= 45 * 60_000L
            val timerFloat = if (largeTimer) 8.5f else 9.5f
            val displayTimer =
                when {
                    hours > 0L -> timerProbe
                    largeTimer -> "8:88:88"
                    else -> timerProbe
                }
            val groupWidth = Paint().apply {
                textSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    10f,
                    metrics,
                )
            }.measureText(context.getString(R.string.widget_retro_group)) / metrics.density
            val timerWidth = Paint().apply {
                typeface = Typeface.MONOSPACE
                textSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    timerFloat,
                    metrics,
                )
            }.measureText(displayTimer) / metrics.density
            // The timer shows only if the group label, the timer and 24 dp fit into width plus the
            // 18 dp that create took off. For example, a 60 dp group and a 40 dp timer need a
            // width of at least 106.
            val showTimer = elapsed != null && groupWidth + timerWidth + 24f <= width + 18f
            views.setViewVisibility(R.id.widget_timer, if (showTimer) View.VISIBLE else View.GONE)
            views.setTextViewTextSize(R.id.widget_timer, TypedValue.COMPLEX_UNIT_SP, timerFloat)
            // The base is elapsedRealtime minus elapsed, so the chronometer counts from startedAt.
            // The started flag follows visibility, so a hidden timer stays stopped.
            views.setChronometer(
                R.id.widget_timer,
                SystemClock.elapsedRealtime() - (elapsed ?: 0L),
                null,
                showTimer,
            )
            // The timer width is not subtracted here. The scale is the limit divided by the
            // measured width, clamped to 0.7–1. For example, a limit of 80 and text of 100 give
            // 0.8, which is 8 sp.
            val statusWidthLimit =
                (width - dotGap).coerceAtLeast(1f)
            val allowedStatusWidth =
                (statusWidthLimit / statusWidth.coerceAtLeast(1f))
                    .coerceIn(0.7f, 1f) * statusTextSize
            views.setTextViewTextSize(
                R.id.widget_status,
                TypedValue.COMPLEX_UNIT_SP,
                allowedStatusWidth,
            )
            return
        }
        val timerStyle = Paint().apply {
            typeface = Typeface.MONOSPACE
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, metrics)
        }
        val timerWidth = timerStyle.measureText(timerProbe) / metrics.density
        // This is the space left after the status text, the dot and a 6 dp gap. For example, width
        // 168, status 90 and dot 12 leave 60 dp, so a 45 dp timer shows, and because 60 ≥ 53 it
        // also gets a chip.
        val availableTimer = width - statusWidth - dotGap - 6f
        val showTimer = elapsed != null && availableTimer >= timerWidth
        // A chip also needs a non-zero background. It adds 8 dp, which matches the 4 dp of padding
        // on each side set below.
        val chip = showTimer && background != 0 && availableTimer >= timerWidth + 8
        val chipWidth = if (chip) 8 else 0
        val visibleTimerWidth = timerWidth + chipWidth
        views.setViewVisibility(
            R.id.widget_timer,
            if (showTimer) View.VISIBLE else View.GONE,
        )
        views.setInt(R.id.widget_timer, "setBackgroundResource", if (chip) background else 0)
        val horizontal = if (chip) (4 * metrics.density).toInt() else 0
        val vertical = if (chip) (2 * metrics.density).toInt() else 0
        views.setViewPadding(R.id.widget_timer, horizontal, vertical, horizontal, vertical)
        views.setChronometer(
            R.id.widget_timer,
            SystemClock.elapsedRealtime() - (elapsed ?: 0L),
            null,
            showTimer,
        )
        // The status gets what remains after the dot, the timer with its chip and a 6 dp gap. For
        // example, width 120, status 150 and dot 12 hide the timer, allow 108 dp, and give a scale
        // of 0.72, which is 8.64 sp.
        val allowedWidth =
            (width - dotGap - if (showTimer) visibleTimerWidth + 6 else 0f).coerceAtLeast(1f)
        val fittedScale = (allowedWidth / statusWidth.coerceAtLeast(1f)).coerceIn(0.7f, 1f)
        views.setTextViewTextSize(
            R.id.widget_status,
            TypedValue.COMPLEX_UNIT_SP,
            statusTextSize * fittedScale,
        )
    }

    /**
     * The row shows only when show is true and the card has a balancer server. When there is no
     * icon, retro makes the flag INVISIBLE so it keeps its space; otherwise the flag is GONE.
     */
    fun bindBalancer(
        views: RemoteViews,
        card: WidgetCard,
        logoSpace: Boolean = false,
        show: Boolean = true,
    ) {
        val server = card.balancerServer.takeIf { show }
        views.setViewVisibility(R.id.widget_balancer_row, if (server == null) View.GONE else View.VISIBLE)
        server?.let {
            views.setViewVisibility(
                R.id.widget_balancer_flag,
                when {
                    it.icon != null -> View.VISIBLE
                    logoSpace -> View.INVISIBLE
                    else -> View.GONE
                },
            )
            views.setTextViewText(R.id.widget_balancer_flag, it.icon.orEmpty())
            views.setTextViewText(R.id.widget_balancer_title, it.title)
        }
    }

    /**
     * Returns the short label and the accessibility suffix, in the same order of precedence as
     * actionText but using string resources. A busy card gives empty text. A card with no action
     * gets the open label. Resume pairs its resource label with a fixed suffix.
     */
    fun compactLabel(context: Context, card: WidgetCard): Pair<String, String> {
        if (card.phase.busy) return Pair("", "")
        val action = actionText(card)
        if (action?.stopsAutomation == true) {
            return Pair("Остановить", "Остановить автовыбор")
        }
        if (card.action == WidgetAction.RESUME) {
            val label = context.getString(R.string.widget_compact_resume)
            return Pair(label, "Возобновить")
        }
        val label = when {
            action?.requiresSettings == true -> R.string.widget_compact_settings
            card.action == WidgetAction.DISCONNECT -> R.string.widget_compact_disconnect
            card.action == WidgetAction.CONNECT && card.switchingTarget -> R.string.widget_compact_switch
            card.action == WidgetAction.CONNECT -> R.string.widget_compact_connect
            else -> R.string.widget_compact_open
        }
        val text = context.getString(label)
        return Pair(text, text)
    }

    /**
     * Runs only on Android 15 and later. Each kind not yet published gets one map from size to
     * static preview layout. A kind is remembered only when setWidgetPreview returns true, so a
     * false result is retried on the next refreshAll.
     */
    private fun publishPreviews(context: Context, manager: AppWidgetManager) {
        if (SDK_INT < VERSION_CODES.VANILLA_ICE_CREAM) return
        WidgetKind.values()
            .filter { it !in publishedPreviews }
            .forEach { kind ->
            val layouts = if (kind.surfik) {
                listOf(
                    R.layout.surfik_widget_preview_compact,
                    R.layout.surfik_widget_preview_inline,
                    R.layout.surfik_widget_preview,
                    R.layout.surfik_widget_preview_wide,
                )
            } else {
                listOf(
                    R.layout.vpn_widget_preview_compact,
                    R.layout.vpn_widget_preview_inline,
                    R.layout.vpn_widget_preview,
                    R.layout.vpn_widget_preview_wide,
                )
            }
            // zip pairs each size with the layout at the same index. Wide kinds keep only the
            // 300x130 entry, pinned kinds keep the first three, and all other kinds keep all four.
            val sizes = listOf(
                SizeF(56f, 56f),
                SizeF(130f, 56f),
                SizeF(130f, 130f),
                SizeF(300f, 130f),
            ).zip(layouts)
                .let { if (kind.wide) it.takeLast(1) else it.take(if (kind.pinned) 3 else 4) }
            if (manager.setWidgetPreview(
                    kind.component(context),
                    AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN,
                    RemoteViews(sizes.associate { (size, layout) ->
                        size to RemoteViews(context.packageName, layout)
                    }),
                )
            ) publishedPreviews.add(kind)
        }
    }

    /**
     * Decides whether to use the two-column layout with recents. Pinned kinds never use it. Wide
     * kinds need a width of at least 250 dp. Other kinds need at least 300 dp and a
     * width-to-height ratio of at least 1.45. At least one recent must exist. For example, 320x200
     * (ratio 1.6) is wide, but 320x240 (ratio 1.33) is not.
     */
    fun isWide(kind: WidgetKind, card: WidgetCard, size: SizeF): Boolean {
        if (kind.pinned || size.width < if (kind.wide) 250 else 300) return false
        if (!kind.wide && size.width / size.height.coerceAtLeast(1f) < 1.45f) return false
        return card.recents.isNotEmpty()
    }

    fun dot(card: WidgetCard): Int =
        when {
            // The busy check comes first, so a busy phase is yellow even if it would match a later
            // case.
            card.phase.busy || card.phase == WidgetPhase.WAITING -> R.drawable.widget_dot_yellow
            card.phase == WidgetPhase.CONNECTED -> R.drawable.widget_dot_green
            card.phase == WidgetPhase.SLEEPING || card.phase == WidgetPhase.PAUSED || card.phase == WidgetPhase.NETWORK_PAUSED -> R.drawable.widget_dot_orange
            else -> R.drawable.widget_dot_gray
        }

    /**
     * Puts a Russian country name before the title when the icon is exactly two regional indicator
     * code points. Each indicator maps to a letter by its offset from 0x1F1E6, so U+1F1E9 U+1F1EA
     * gives DE. The name is skipped if it is empty or already appears in the title, ignoring case.
     */
    fun balancerDescription(server: WidgetBalancerServer): String {
        val icon = server.icon ?: return server.title
        // Counts code points rather than chars, because each indicator is a surrogate pair: a flag
        // is 4 chars but 2 code points.
        if (icon.codePointCount(0, icon.length) != 2) return server.title
        val first = icon.codePointAt(0)
        // The second code point starts after the two chars of the first.
        val second = icon.codePointAt(Character.charCount(first))
        // Two regional indicator symbols form a country flag
        if (first !in 0x1F1E6..0x1F1FF ||
            second !in 0x1F1E6..0x1F1FF
        ) return server.title
        val country = String(charArrayOf(('A' + first - 0x1F1E6), ('A' + second - 0x1F1E6)))
        val name = Locale("", country).getDisplayCountry(Locale("ru"))
        return if (name.isNotEmpty() && !server.title.contains(name, true)) "$name, ${server.title}" else server.title
    }
}
