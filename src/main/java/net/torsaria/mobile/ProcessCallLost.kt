package net.torsaria.mobile

/**
 * Every subtype carries this same fixed message.
 */
abstract class ProcessCallLost : IllegalStateException("Процесс VPN перезапущен. Повторите действие")
