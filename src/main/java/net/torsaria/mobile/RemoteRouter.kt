package net.torsaria.mobile

data class RemoteRouter(
    val id: String,
    val title: String,
    val model: String?,
    val online: Boolean,
    val lastSeenAt: Long?,
    val phase: String,
    val config: String?,
) {
    /**
     * The status flags come only from phase. Connecting and switching count as both vpnOn and
     * busy.
     */
    val vpnOn: Boolean get() = phase in setOf("connected", "connecting", "switching")
    val busy: Boolean get() = phase in setOf("connecting", "switching", "disconnecting")
}
