package net.torsaria.mobile

/** Результат попытки поднять ByeDPI. */
sealed interface DpiStart {
    /**
     * Only this case carries data: the backend that was started.
     */
    class Running(val backend: DpiBackend) : DpiStart

    /** ByeDPI недоступен. */
    object Unavailable : DpiStart

    /** Запуск ByeDPI отклонён. */
    object Refused : DpiStart
}
