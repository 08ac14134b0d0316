/*
 * Models the widget's connection phases and derives three things from each one: whether it is
 * busy, whether it has a connection, and its status text in Russian. Entries are exposed as a
 * Kotlin EnumEntries list in declaration order.
 */
package net.torsaria.mobile;

public enum WidgetPhase {
    SIGNED_OUT,
    DISCONNECTED,
    CONNECTING,
    DISCONNECTING,
    SWITCHING,
    SLEEPING,
    NETWORK_PAUSED,
    PAUSED,
    CONNECTED,
    WAITING;

    private static final kotlin.enums.EnumEntries<WidgetPhase> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<WidgetPhase> getEntries() {
        return ENTRIES;
    }

    /**
     * True only for the three transitional phases; SLEEPING, NETWORK_PAUSED and PAUSED are not
     * busy.
     */
    public final boolean getBusy() {
        return this == CONNECTING || this == DISCONNECTING || this == SWITCHING;
    }

    /**
     * WAITING counts as having a connection alongside CONNECTED, while SLEEPING and both paused
     * phases do not.
     */
    public final boolean getHasConnection() {
        return this == CONNECTED || this == WAITING;
    }

    public final String getStatus() {
        switch (this) {
            case SIGNED_OUT: return "Войдите в приложение";
            case DISCONNECTED: return "Отключено";
            case CONNECTING: return "Подключение…";
            case DISCONNECTING: return "Отключение…";
            case SWITCHING: return "Переключение…";
            case SLEEPING: return "Пауза после блокировки";
            case NETWORK_PAUSED: return "VPN выключен по правилу сети";
            case PAUSED: return "На паузе";
            case CONNECTED: return "Подключено";
            case WAITING: return "Ожидание сети…";
            // Every constant has a case above, so this throw is reached only if a constant is
            // added without its own label.
            default: throw new kotlin.NoWhenBranchMatchedException();
        }
    }
}
