/*
 * Carries a failure kind from the protocol helpers, and uses that kind's fixed user-facing text as
 * the exception message.
 */
package net.torsaria.wear.protocol

internal class WearLinkException(
    val kind: Kind,
) : Exception(kind.message) {
    internal enum class Kind(val message: String) {
        MALFORMED("Некорректные данные от другого устройства"),
        OVERSIZED("Слишком большой ответ для часов"),
        UNSUPPORTED_SCHEMA("Обновите TorsaRia на телефоне и часах"),
    }
}
