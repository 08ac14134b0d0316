/*
 * Finds the launcher apps installed on the device and records, for each one, its installer package
 * and whether it offers a VpnService, handles browser intents, or is marked as a game. The result
 * is cached in scan under lock. installed() reuses the cache until the boot count changes or the
 * package manager reports package changes after the stored sequence number. games, rustoreBypass
 * and discover all filter that same map. discover reads the offerAnswered preference that
 * answerOffer writes, while session and appliedPolicy build JSON reports of the split-tunnel
 * policy.
 */
package net.torsaria.mobile

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

/**
 * RU-приложения / RuStore: обнаружение установленных приложений, их установщиков
 * и признаков VPN/браузера/игры для раздельного туннелирования.
 */
object RuApps {

    /**
     * Private preferences file whose only key here is offerAnswered, read by discover and written
     * by answerOffer.
     */
    private const val PREFERENCES = "torsaria-ru-apps"
    /**
     * Caps the scanned launcher packages, the size of the catalog and except lists in requests,
     * and the gamesExcept array in the report.
     */
    private const val MAX_PACKAGES = 2048

    /** Кэш полного обхода с номером загрузки и номером последовательности изменений пакетов. */
    class Scan(
        val boot: Int,
        val sequence: Int,
        val packages: Map<String, Installed>,
    )

    /**
     * One scan result per package; installer is null when the system reports none or the lookup
     * throws.
     */
    class Installed(
        val installer: String?,
        val vpn: Boolean,
        val browser: Boolean,
        val game: Boolean,
    )

    /**
     * Guards scan so that concurrent callers neither run overlapping full scans nor read a
     * half-replaced cache.
     */
    private val lock = Any()
    /**
     * Stays null until the first call to installed().
     */
    private var scan: Scan? = null

    /**
     * Returns -1 when BOOT_COUNT cannot be read, so every call yields the same value and only
     * package sequence numbers can invalidate the cache.
     */
    private fun bootCount(context: Context): Int = runCatching {
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
    }.getOrDefault(-1)

    // Подпись приложения без пробелов по краям; при ошибке или пустой подписи — имя пакета.
    private fun label(manager: PackageManager, packageName: String): String {
        val raw = runCatching {
            manager.getApplicationLabel(manager.getApplicationInfo(packageName, 0)).toString().trim()
        }.getOrNull()
        return raw?.takeIf { it.isNotEmpty() } ?: packageName
    }

    // Пакет установщика: с API 30 через getInstallSourceInfo, раньше — через
    // устаревший getInstallerPackageName.
    private fun installer(manager: PackageManager, packageName: String): String? =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                manager.getInstallerPackageName(packageName)
            }
        }.getOrNull()

    private fun isGame(info: ApplicationInfo): Boolean =
        info.category == ApplicationInfo.CATEGORY_GAME ||
            (info.flags and ApplicationInfo.FLAG_IS_GAME) != 0

    // Включён ли системный режим блокировки без VPN (Android 10+); null, если узнать не удалось.
    private fun lockdown(): Boolean? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            runCatching { VpnService().isLockdownEnabled }.getOrNull()
        else null

    // Полный обход приложений лаунчера (не более MAX_PACKAGES): установщик и
    // признаки VPN-сервиса, браузера и игры для каждого пакета.
    private fun fullScan(context: Context): Map<String, Installed> {
        val manager = context.packageManager
        // Phone and TV launcher activities are both queried; an app present in both lists appears
        // twice until distinct() below.
        val launchers = listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)
            .flatMap { category ->
                manager.queryIntentActivities(
                    Intent(Intent.ACTION_MAIN).addCategory(category), PackageManager.MATCH_ALL,
                )
            }
        // distinct() runs before take(), so the cap counts unique packages. Which packages survive
        // past 2048 depends on the order the queries return them.
        val packages = launchers.map { it.activityInfo.packageName }
            .filter { it != context.packageName }
            .distinct()
            .take(MAX_PACKAGES)
        // Game status comes from the applicationInfo attached to the launcher results, so only
        // launcher apps can be flagged.
        val gamePackages = launchers.mapNotNull { it.activityInfo.applicationInfo }
            .filter { isGame(it) }
            .map { it.packageName }
            .toSet()
        // Any package declaring a service that handles the VpnService interface action counts as a
        // VPN client.
        val vpnPackages = manager.queryIntentServices(Intent(VpnService.SERVICE_INTERFACE), PackageManager.MATCH_ALL)
            .map { it.serviceInfo.packageName }
            .toSet()
        // A package counts as a browser if it declares the browser app category or can open a
        // browsable https VIEW link.
        val browserPackages = listOf(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER),
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"))
                .addCategory(Intent.CATEGORY_BROWSABLE),
        ).flatMap { manager.queryIntentActivities(it, PackageManager.MATCH_ALL) }
            .map { it.activityInfo.packageName }
            .toSet()
        // Each package costs one installer lookup; lookup failures are stored as a null installer
        // rather than aborting the scan.
        return packages.associateWith { packageName ->
            Installed(
                installer(manager, packageName),
                packageName in vpnPackages,
                packageName in browserPackages,
                packageName in gamePackages,
            )
        }
    }

    // Кэш сбрасывается после перезагрузки или при изменении набора пакетов.
    private fun installed(context: Context): Map<String, Installed> {
        synchronized(lock) {
            val manager = context.packageManager
            val boot = bootCount(context)
            val cached = scan
            // This branch handles both the first call and a change in boot count, for example
            // cached boot 5 against current boot 6. If the starting sequence cannot be fetched, it
            // falls back to 0.
            if (cached == null || cached.boot != boot) {
                val sequence = runCatching {
                    manager.getChangedPackages(0)?.sequenceNumber
                }.getOrNull() ?: 0
                return Scan(boot, sequence, fullScan(context)).also { scan = it }.packages
            }
            // getChangedPackages returns null when nothing changed since the given sequence
            // number. A thrown exception is also turned into null here, so in both cases the
            // cached map is kept.
            val changes = runCatching { manager.getChangedPackages(cached.sequence) }.getOrNull()
            if (changes != null) {
                // Any reported change triggers a full rescan rather than an incremental update,
                // and the new sequence number is stored.
                return Scan(boot, changes.sequenceNumber, fullScan(context))
                    .also { scan = it }.packages
            }
            return cached.packages
        }
    }

    // Установленные игры, кроме VPN-клиентов и браузеров, по алфавиту.
    fun games(context: Context): List<String> =
        installed(context).filterValues { it.game && !it.vpn && !it.browser }.keys.sorted()

    // Пакеты из заданных установщиков, кроме исключений, VPN-клиентов и браузеров.
    // Оба списка ограничены по размеру; при любой ошибке — пустой список.
    fun rustoreBypass(context: Context, rule: JSONObject): List<String> = runCatching {
        // A missing "installers" or "except" key makes getJSONArray throw, which runCatching turns
        // into an empty list.
        val installers = rule.getJSONArray("installers").strings().toHashSet()
        val except = rule.getJSONArray("except").strings().toHashSet()
        // With 17 installers, for example, require throws and the caller gets an empty list
        // instead of a partial one.
        require(installers.size <= 16 && except.size <= MAX_PACKAGES)
        installed(context).filterValues {
            // Packages with a null installer never match, because the set holds only the installer
            // strings from the rule.
            !it.vpn && !it.browser && it.installer in installers
        }.keys.filter { it !in except }.sorted()
    }.getOrDefault(emptyList())

    /** Обнаружение для редактора: установленные пакеты из каталога и из указанных установщиков. */
    fun discover(context: Context, args: JSONObject): JSONObject {
        // Missing arrays become empty sets. Unlike rustoreBypass, exceeding a limit here throws
        // IllegalArgumentException to the caller.
        val catalog = args.optJSONArray("catalog")?.strings().orEmpty().toHashSet()
        val installers = args.optJSONArray("installers")?.strings().orEmpty().toHashSet()
        if (catalog.size > MAX_PACKAGES || installers.size > 16) {
            throw IllegalArgumentException("Некорректный запрос проверки приложений")
        }
        // optBoolean defaults to false, so entries carry only "id" unless labels are requested.
        val withLabels = args.optBoolean("labels")
        val manager = context.packageManager
        val all = installed(context)
        fun entry(packageName: String) = JSONObject().put("id", packageName).apply {
            if (withLabels) put("name", label(manager, packageName))
        }
        fun entries(packages: Iterable<String>) = JSONArray(packages.sorted().map(::entry))
        val listed = all.filterKeys { it in catalog }.keys
        // An empty installers list yields an empty "rustore" array without filtering the map at
        // all.
        val installedInstallers = installers.takeIf { it.isNotEmpty() }
            ?.let { known ->
                all.filterValues { !it.vpn && !it.browser && it.installer != null && it.installer in known }
            }
            ?.keys
            .orEmpty()
        // If lockdown state is unknown, including on devices older than Android 10, the key is
        // written as JSON null.
        return JSONObject()
            .put("apps", entries(listed))
            .put("rustore", entries(installedInstallers))
            .put("lockdown", lockdown() ?: JSONObject.NULL)
            .put(
                "offerAnswered",
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getBoolean("offerAnswered", false),
            )
    }

    // Запоминает, что пользователь ответил на предложение.
    fun answerOffer(context: Context): JSONObject {
        // commit() writes synchronously and returns whether the write succeeded, which the check
        // below depends on.
        val saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("offerAnswered", true)
            .commit()
        if (!saved) {
            throw IllegalStateException("Не удалось сохранить ответ")
        }
        return JSONObject().put("offerAnswered", true)
    }

    // Копия применённой политики приложений из работающего VPN-сервиса, если он запущен.
    fun session(): JSONObject {
        val live = TorsaRiaVpnService.instance?.appliedAppsPolicy
        // The live policy is rebuilt from its string form, so the added "live" key goes into a new
        // object instead of the service's own.
        return if (live != null) JSONObject(live.toString()).put("live", true)
        else JSONObject().put("live", false)
    }

    // Сборка отчёта о применённом правиле и фактическом списке обхода.
    fun appliedPolicy(rule: JSONObject?, bypassed: List<String>): JSONObject = JSONObject()
        .put("mode", rule?.optString("mode", "bypass") ?: "bypass")
        .put("preset", rule?.stringOrNull("preset") ?: JSONObject.NULL)
        .put("smartDns", rule?.stringOrNull("smart_dns") ?: JSONObject.NULL)
        .put("gamesPreset", rule?.stringOrNull("games_preset") ?: JSONObject.NULL)
        .put(
            "gamesExcept",
            JSONArray(
                (rule?.optJSONObject("games")?.optJSONArray("except")?.strings() ?: emptyList())
                    .take(MAX_PACKAGES),
            ),
        )
        .put("bypassed", JSONArray(bypassed.distinct().take(4096)))
}
