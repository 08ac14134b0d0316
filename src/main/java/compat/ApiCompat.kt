package compat

import android.app.Notification
import android.widget.RemoteViews

/** Calls that exist only from API 31; callers check the SDK level first. */
object ApiCompat {
    // The colour is resolved by the launcher, so it follows the system's day/night switch.
    fun setTextColorAccent(views: RemoteViews, id: Int, colorRes: Int) {
        views.setColorStateList(id, "setTextColor", colorRes)
    }

    // Progress notifications of foreground services are shown at once, not after the 10 s delay.
    fun configureBuilder(builder: Notification.Builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }
}
