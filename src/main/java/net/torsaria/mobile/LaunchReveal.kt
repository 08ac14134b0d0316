package net.torsaria.mobile

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebView
import android.window.SplashScreenView

// Launch reveal: a LaunchRevealView laid over the window at launch and
// revealed once the page is ready, with the retro, Halloween and New Year
// themes kept in shared preferences.
internal object LaunchReveal {
    // Backstop: the reveal view fades out after this even if the page
    // never reports ready.
    private const val READY_TIMEOUT_MS = 10_000L

    // Adds the reveal view over the decor view and plays the animation of
    // the theme that is on.
    fun install(activity: Activity, logoRes: Int, bgRes: Int) {
        // Without a drawable nothing is installed: no view, no splash listener and no timeout.
        val drawable = activity.getDrawable(logoRes)?.mutate() ?: return
        // mutate() keeps alpha or tint changes from reaching other users of the same drawable.
        val view = LaunchRevealView(activity, drawable, activity.getColor(bgRes))
        (activity.window.decorView as ViewGroup).addView(
            view, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        )
        // The splashScreen API exists only from API 31 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Fade the system splash out, then remove it.
            activity.splashScreen.setOnExitAnimationListener { splash: SplashScreenView ->
                splash.animate().alpha(0f).setDuration(SPLASH_FADE_MS).withEndAction { splash.remove() }.start()
            }
        }
        // Theme animations only play while animators are enabled.
        if (ValueAnimator.areAnimatorsEnabled()) {
            // Retro takes precedence, then Halloween, then New Year.
            if (retro(activity)) view.playRetro(halloween(activity))
            else if (halloween(activity)) view.playHalloween()
            else if (newYear(activity)) view.playNewYear(nextNewYearVariant(activity))
        }
        // Posted whether or not reveal() has already run.
        view.postDelayed({ view.fadeOut() }, READY_TIMEOUT_MS)
    }

    private const val HALLOWEEN_UNTIL = "halloween_until"
    private const val NEW_YEAR = "new_year"
    private const val NEW_YEAR_VARIANT = "new_year_variant"
    private const val PREFERENCES = "torsaria-ui"
    private const val RETRO = "retro"

    // Halloween is on until the stored epoch-millis time.
    fun halloween(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong(HALLOWEEN_UNTIL, 0L) >
            System.currentTimeMillis()

    fun newYear(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(NEW_YEAR, false)

    fun retro(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(RETRO, false)

    // Cycles through the three New Year variants, one per launch.
    internal fun nextNewYearVariant(context: Context): Int = synchronized(themeLock) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        ((preferences.getInt(NEW_YEAR_VARIANT, -1) + 1) % 3)
            .also { preferences.edit().putInt(NEW_YEAR_VARIANT, it).apply() }
    }

    // Hands the page to the topmost reveal view, if there is one.
    fun reveal(activity: Activity, view: WebView?) {
        val content = activity.window.decorView as ViewGroup
        // Searching from the last child finds the topmost reveal view first.
        for (i in content.childCount - 1 downTo 0) {
            val revealView = content.getChildAt(i) as? LaunchRevealView
            if (revealView != null) {
                revealView.reveal(view)
                return
            }
        }
    }

    // Stores the retro flag, saves the retro widgets with the current
    // Halloween end, and repaints the widgets when anything changed.
    fun setRetro(context: Context, on: Boolean) = synchronized(themeLock) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        var effectiveUntilMs = WidgetHalloween.untilMs(context)
        // The widget's end time wins. Otherwise the stored one is used, and 0 or a missing value
        // becomes null.
        if (effectiveUntilMs == null) effectiveUntilMs = preferences.getLong(HALLOWEEN_UNTIL, 0L)
            .takeIf { it > 0L }
        // Compares whether a retro look exists against the requested state.
        val visibleChanged = (RetroWidgets.look(context) != null) != on
        val preferenceChanged = preferences.getBoolean(RETRO, false) != on
        // Saved even when nothing changed, so the widgets pick up the current Halloween end.
        RetroWidgets.save(context, on, effectiveUntilMs)
        preferences.edit().putBoolean(RETRO, on).apply()
        if (visibleChanged || preferenceChanged) WidgetRenderer.refreshAll(context)
    }

    // Stores the Halloween end (null turns it off) and passes it to the
    // widgets. Returns whether the Halloween widget changed.
    fun setHalloween(context: Context, untilMs: Long?): Boolean = synchronized(themeLock) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Null when the key is absent, so passing null with no stored end counts as unchanged.
        val previousUntilMs = preferences.takeIf { it.contains(HALLOWEEN_UNTIL) }
            ?.getLong(HALLOWEEN_UNTIL, 0L)
        val unchanged = previousUntilMs == untilMs
        preferences.edit().apply {
            if (untilMs != null) putLong(HALLOWEEN_UNTIL, untilMs) else remove(HALLOWEEN_UNTIL)
        }.apply()
        val widgetChanged = WidgetHalloween.set(context, untilMs)
        val retroShown = RetroWidgets.look(context) != null || retro(context)
        // Retro widgets are re-saved only while retro is visible or switched on.
        if ((!unchanged || widgetChanged) && retroShown) {
            RetroWidgets.save(context, true, untilMs)
            // Repaint here only when the Halloween widget did not change.
            if (!widgetChanged) WidgetRenderer.refreshAll(context)
        }
        widgetChanged
    }

    // Stores the New Year flag. Returns whether the flag or the New Year
    // widget changed.
    fun setNewYear(context: Context, on: Boolean): Boolean = synchronized(themeLock) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val changed = preferences.getBoolean(NEW_YEAR, false) != on
        preferences.edit().putBoolean(NEW_YEAR, on).apply()
        // WidgetNewYear.set comes first in the expression, so it runs even when the flag is
        // unchanged.
        WidgetNewYear.set(context, on) || changed
    }

    // Duration of the system splash's fade-out.
    private const val SPLASH_FADE_MS = 150L
    /**
     * Serialises the read-then-write preference updates within this process.
     */
    private val themeLock = Any()

}
