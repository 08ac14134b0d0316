package net.torsaria.mobile

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Build
import android.util.Log

// Launcher icon switching. One enabled `<activity-alias>` at a time decides
// which icon the system shows.
object AppIcons {
    // Alias used when no key is given.
    private const val PRIMARY = "AppIconBot"

    private const val PREFERENCES = "torsaria-app-icon"
    private const val PENDING = "pending"

    // Launcher aliases of this package, disabled ones included, keyed by the
    // simple class name of the alias.
    @Suppress("DEPRECATION")
    private fun aliases(context: Context): Map<String, Alias> {
        val query = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.packageName)
        // Disabled aliases must be listed too, or set could never find the alias it has to switch
        // on.
        return context.packageManager.queryIntentActivities(query, PackageManager.GET_DISABLED_COMPONENTS)
            .associate {
                // Keys are simple names, so two aliases with the same simple name in different
                // packages collapse into one entry; associate keeps the later one.
                val alias = it.activityInfo.name.substringAfterLast('.')
                alias to Alias(
                    component = ComponentName(context.packageName, it.activityInfo.name),
                    enabledByDefault = it.activityInfo.enabled
                )
            }
    }

    private fun enabled(context: Context, aliases: Map<String, Alias>) =
        aliases.mapValues { (_, alias) ->
            when (
                context.packageManager.getComponentEnabledSetting(alias.component)
            ) {
                // DEFAULT means no runtime override, so the manifest's enabled attribute decides.
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> alias.enabledByDefault
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                else -> false
            }
        }

    class Alias(
        val component: ComponentName,
        val enabledByDefault: Boolean
    )

    // The face currently showing, named after the first enabled alias; `bot`
    // when none of the known aliases is enabled.
    fun face(context: Context): String {
        /**
         * With several aliases enabled, the winner is whichever the package manager listed first.
         */
        val active = enabled(context, aliases(context))
            .entries.firstOrNull { it.value }?.key
        return when (active) {
            "AppIconBunny" -> "bunny"
            "AppIconCat" -> "cat"
            "AppIcon" -> "globe"
            else -> "bot"
        }
    }

    // Launch target independent of which icon alias is active: the alias's
    // target activity rather than the alias itself.
    @Suppress("DEPRECATION")
    fun launchIntent(context: Context): Intent {
        // Throws IllegalArgumentException when the package has no launcher entry or the intent
        // names no component.
        val intent = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        val component = requireNotNull(intent.component)
        val real = context.packageManager
            .getActivityInfo(component, 0)
            .targetActivity

        // A null targetActivity means the launcher entry is already a real activity, so the intent
        // is returned unchanged.
        return if (real == null) {
            intent
        } else {
            intent.setComponent(ComponentName(component.packageName, real))
        }
    }

    // Remembers the chosen alias for showRequested; clears the pending choice
    // when that alias is already enabled.
    fun request(context: Context, key: String?) {
        val aliases = aliases(context)
        val selected = key ?: PRIMARY
        if (!aliases.containsKey(selected)) error("\u0418\u043a\u043e\u043d\u043a\u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0432 \u044d\u0442\u043e\u0439 \u0441\u0431\u043e\u0440\u043a\u0435")

        val editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
        // getValue cannot miss here, because the key was checked against the same map above.
        if (enabled(context, aliases).getValue(selected)) editor.remove(PENDING)
        else editor.putString(PENDING, selected)
        editor.apply()
    }

    /**
     * The pending choice is dropped before anything can fail, so a set that throws from
     * showRequested is not retried on the next call.
     */
    fun set(context: Context, key: String?) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(PENDING)
            .apply()
        val pm = context.packageManager
        val aliases = aliases(context)
        val selected = key ?: PRIMARY
        if (!aliases.containsKey(selected)) error("\u0418\u043a\u043e\u043d\u043a\u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0432 \u044d\u0442\u043e\u0439 \u0441\u0431\u043e\u0440\u043a\u0435")
        // Exactly one alias ends up enabled: the selected one.
        val desired = aliases.mapValues { (name, _) -> name == selected }

        // Compare every alias instead of assuming the current state; nothing to
        // do when it already matches.
        if (enabled(context, aliases) == desired) return

        // Aliases to enable come first. With shortcuts still pointing elsewhere,
        // the selected alias is enabled, the shortcuts are moved onto it, and
        // only then are the remaining aliases changed.
        val ordered = aliases.keys.sortedByDescending { desired.getValue(it) }
        val target = aliases.getValue(selected).component
        // Collected before any alias changes, while the shortcuts still point at the old activity.
        val stale = staleShortcuts(context, target)
        val require = fun(keys: List<String>) {
            // API 33+ applies all changes in one call, whereas the older path sets each alias
            // separately; both pass DONT_KILL_APP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.setComponentEnabledSettings(
                    keys.map { key ->
                        val flag = if (desired.getValue(key)) {
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        } else {
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        }
                        @Suppress("NewApi")
                        PackageManager.ComponentEnabledSetting(aliases.getValue(key).component, flag, PackageManager.DONT_KILL_APP)
                    }
                )
            } else {
                @Suppress("DEPRECATION")
                keys.forEach { key ->
                    val flag = if (desired.getValue(key)) {
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    } else {
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    }
                    pm.setComponentEnabledSetting(
                        aliases.getValue(key).component,
                        flag,
                        PackageManager.DONT_KILL_APP
                    )
                }
            }
        }

        if (stale.isEmpty()) {
            require(ordered)
        } else {
            require(listOf(selected))
            retarget(context, stale, target)
            require(ordered.filter { it != selected })
        }
        SystemActions.republish(context)
    }

    // Ids of mutable pinned and dynamic shortcuts that point at another
    // activity than the target. Best-effort: any failure yields an empty list.
    @Suppress("TooGenericExceptionCaught")
    private fun staleShortcuts(context: Context, target: ComponentName): List<String> =
        runCatching {
            val manager = context.getSystemService(ShortcutManager::class.java)
            // runCatching is inline, so this return leaves staleShortcuts itself.
            if (manager == null) return emptyList()
            (manager.pinnedShortcuts + manager.dynamicShortcuts)
                .filter { !it.isImmutable && it.activity != target }
                .map { it.id }
        }.getOrNull() ?: emptyList()

    // Points the given shortcuts at the target activity. Best-effort: failures
    // are logged by exception type only.
    @Suppress("TooGenericExceptionCaught")
    private fun retarget(context: Context, ids: List<String>, target: ComponentName) {
        runCatching {
            val manager = requireNotNull(context.getSystemService(ShortcutManager::class.java))
            val ok = manager.updateShortcuts(
                ids.map { id ->
                    ShortcutInfo.Builder(context, id).setActivity(target).build()
                }
            )
            // updateShortcuts returns false when rate-limited; raising here routes that case to
            // the warning log.
            if (!ok) error("rate_limited")
        }.onFailure {
            Log.w("TorsaRiaAppIcon", "retarget_failed ${it.javaClass.simpleName} ${ids.size}")
        }
    }

    // Applies an icon choice stored by request; failures are logged by
    // exception type only.
    fun showRequested(context: Context) {
        // Nothing is stored when request found the alias already enabled, or after set has run.
        val requested = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(PENDING, null) ?: return
        runCatching {
            set(context, requested)
        }.onFailure {
            Log.w(
                "TorsaRiaAppIcon",
                "set_failed ${it.javaClass.simpleName}"
            )
        }
    }
}
