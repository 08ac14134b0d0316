package net.torsaria.mobile

/** State shown on a widget card. */
data class WidgetCard(
    val target: WidgetTarget?,
    val title: String,
    val status: String,
    val phase: WidgetPhase,
    val showDot: Boolean = true,
    val startedAt: Long? = null,
    val action: WidgetAction? = null,
    val switchingTarget: Boolean = false,
    val bottomText: Boolean = false,
    val recents: List<WidgetTarget> = emptyList(),
    // Defaults to the target's id
    val actionTargetId: String? = target?.id,
    val networkAuto: Boolean = false,
    val unconfigured: Boolean = false,
    val unavailable: Boolean = false,
    val ownsSession: Boolean = true,
    val pauseId: String? = null,
    val balancerServer: WidgetBalancerServer? = null,
)
