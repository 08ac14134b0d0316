package net.torsaria.mobile

/**
 * Sealed: every subtype carries this same fixed message.
 */
sealed class ProcessCallLost : IllegalStateException("Процесс VPN перезапущен. Повторите действие")
