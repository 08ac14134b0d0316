package net.torsaria.mobile

/**
 * bindService returned false; VpnProcessClient.execute retries after BIND_RETRY_DELAYS_MS.
 */
class BindRefused : IllegalStateException("Процесс VPN не запустился. Повторите действие")
