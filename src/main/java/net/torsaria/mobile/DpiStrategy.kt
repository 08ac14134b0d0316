package net.torsaria.mobile

/** Стратегия ByeDPI: аргументы запуска; `custom` — пользовательская. */
class DpiStrategy(
    val id: String,
    val args: List<String>,
    val custom: Boolean = false,
    /** Имя пользовательской стратегии. */
    val name: String? = null,
) {
    /** Первые 16 символов SHA-256 от аргументов — сравнение стратегий по содержимому. */
    val digest = sha256(args.joinToString("\u0000").toByteArray()).take(16)
}
