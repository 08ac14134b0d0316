package net.torsaria.wear.protocol

/** The tunnel phase as sent to the watch. */
enum class WearPhase(val wire: String) {
    /** No active tunnel. */
    DISCONNECTED("disconnected"),

    /** Starting (connect in flight). */
    CONNECTING("connecting"),

    /** Forwarding traffic. */
    CONNECTED("connected"),

    /** A profile switch is in flight. */
    SWITCHING("switching"),

    /** Stopping the tunnel. */
    DISCONNECTING("disconnecting"),

    /** Re-establishing the tunnel. */
    REASSERTING("reasserting"),

    /** Paused while sleeping. */
    SLEEPING("sleeping"),

    /** Paused by the phone's network condition. */
    NETWORK_PAUSED("networkPaused"),

    /** Paused. */
    PAUSED("paused");

    /** A transition is in progress. */
    val busy: Boolean
        get() = this == CONNECTING || this == SWITCHING || this == DISCONNECTING || this == REASSERTING

    /** The tunnel counts as connected (connected, switching or reasserting). */
    val connectedClass: Boolean
        get() = this == CONNECTED || this == SWITCHING || this == REASSERTING

    /** Tunnel is up right now. */
    val forwarding: Boolean
        get() = this == CONNECTED || this == SWITCHING

    /** A pause is in force. */
    val paused: Boolean
        get() = this == SLEEPING || this == NETWORK_PAUSED || this == PAUSED

    /** The tunnel is active or changing state. */
    val running: Boolean
        get() = this == CONNECTING || this == CONNECTED || this == SWITCHING ||
            this == DISCONNECTING || this == REASSERTING

    /**
     * The flags overlap. SWITCHING is busy, connected-class, forwarding and running at once.
     * REASSERTING is connected-class but not forwarding. The paused phases and DISCONNECTED are
     * never running.
     */
    companion object {
        /**
         * Exact, case-sensitive match on the wire string. Null and unknown input both give null,
         * and the caller decides whether that is an error.
         */
        fun of(raw: String?): WearPhase? = entries.find { it.wire == raw }
    }
}
