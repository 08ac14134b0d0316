/*
 * Schedules, fires and withdraws local notifications that warn a config is about to expire.
 * schedule cancels the alarms of the previously stored list, stores a filtered copy of the new
 * list in private SharedPreferences and arms one AlarmManager alarm per entry. Each alarm reaches
 * ExpiryReminderReceiver, which calls id and then fire. fire rereads the stored list, posts the
 * notification and records the id in a posted history, so the same reminder is neither stored nor
 * shown again. rearm re-registers alarms from the stored list, and clear empties everything.
 */
package net.torsaria.mobile

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

object ExpiryReminders {
    /**
     * Reminder ids must be exactly 32 lowercase hex digits; ids are checked against this pattern
     * before they are stored or accepted from an intent.
     */
    private val ID = Regex("^[0-9a-f]{32}$")

    private const val PREFERENCES = "expiry-reminders"

    private const val SCHEDULE = "schedule"

    private const val POSTED = "posted"

    private const val SHOWN = "shown"

    private const val ACTION = "net.torsaria.mobile.EXPIRY_REMINDER"

    private const val CHANNEL = "expiry"

    /**
     * All reminders share one notification id, so a newly posted reminder replaces any reminder
     * notification still shown.
     */
    private const val NOTIFICATION_ID = 7404

    /**
     * Cap on the posted history; fire keeps only the newest 32 ids.
     */
    private const val MAX_POSTED = 32

    fun schedule(context: Context, reminders: JSONArray) {
        val context = context.applicationContext

        val preferences = context.expiryRemindersPreferences()

        // Old alarms are cancelled from the old stored list before it is overwritten; otherwise
        // ids dropped from the new list would leave their alarms armed.
        schedule(preferences).cancelWith(context)

        val posted = preferences.posted()

        // Holds every valid incoming id, including ones already posted; below, it decides whether
        // the shown notification stays.
        val scheduled = LinkedHashSet<String>()

        val next = JSONArray()

        // When isAndroidTv returns true, nothing is added, so the stored list ends up empty and
        // any shown notification is withdrawn.
        if (!isAndroidTv(context)) {
            val count = reminders.length()
            for (position in 0 until count) {
                val reminder = reminders.optJSONObject(position) ?: continue
                val id = reminder.optString("id").takeIf { ID.matches(it) } ?: continue
                // Posted ids stay in scheduled but are not stored again, so a reminder is shown at
                // most once while it remains in the posted history.
                scheduled.add(id); if (id in posted) continue
                val until = reminder.optLong("until"); val expires = reminder.optLong("expiresAt")
                // Text fields are cut to 120, 160 and 320 characters. optLong turns a missing
                // number into 0, so an entry without until is never armed and one without
                // expiresAt is dropped in fire.
                next.put(JSONObject().put("id", id).put("at", reminder.optLong("at")).put("until", until).put("expiresAt", expires).put("title", reminder.optString("title").take(120)).put("config", reminder.optString("config").take(160)).put("advice", reminder.optString("advice").take(320)))
            }
        }

        preferences.edit().putString(SCHEDULE, next.toString()).apply()

        // Withdraw the shown notification once its reminder is no longer scheduled.
        preferences.getString(SHOWN, null)?.let { shown ->
            if (shown in scheduled) return@let; preferences.edit().remove(SHOWN).apply()
            runCatching {
                context.expiryNotifications()?.cancel(NOTIFICATION_ID)
            }
        }

        // Arming comes after the save, so fire, which rereads storage, finds the entry that its
        // alarm refers to.
        next.arm(context)
    }

    /**
     * A missing or unparsable stored value yields an empty list, so a corrupt preference drops
     * reminders instead of throwing.
     */
    private fun schedule(preferences: SharedPreferences): JSONArray = preferences.getString(SCHEDULE, null).let {
        try {
            if (it == null) null else JSONArray(it)
        } catch (error: Throwable) {
            null
        }
    } ?: JSONArray()

    /**
     * Only entries whose until lies in the future get an alarm, set at their at time.
     */
    private fun JSONArray.arm(context: Context) {
        val manager = context.alarms ?: return
        val now = System.currentTimeMillis()
        val count = length()
        for (position in 0 until count) {
            val item = optJSONObject(position) ?: continue
            if (item.optLong("until") <= now) continue
            val id = item.optString("id")
            runCatching {
                // A past at time is raised to now, so the alarm fires at once. Setting an alarm
                // with an equal PendingIntent replaces the earlier one, so repeated arming adds no
                // duplicates.
                manager.set(AlarmManager.RTC, item.optLong("at").coerceAtLeast(
                    now,
                ), context.reminder(id))
            }
        }
    }

    /**
     * Cancels each alarm by rebuilding the same PendingIntent through reminder, because
     * AlarmManager matches on request code, component, action and data; entries with invalid ids
     * are skipped.
     */
    private fun JSONArray.cancelWith(context: Context) {
        val manager = context.alarms ?: return
        val count = length()
        for (position in 0 until count) {
            val item = optJSONObject(position) ?: continue
            item.optString("id").takeIf { ID.matches(it) } ?: continue
            runCatching {
                manager.cancel(context.reminder(item.optString("id")))
            }
        }
    }

    /**
     * An empty list cancels every stored alarm and empties the schedule; because no id stays
     * scheduled, it also removes the shown notification.
     */
    fun clear(context: Context) {
        schedule(context, JSONArray())
    }

    /**
     * Returns silently when the id is absent from the stored schedule, was already posted, or is
     * past its until time or its expiry.
     */
    fun fire(context: Context, id: String) {
        val context = context.applicationContext

        val preferences = context.expiryRemindersPreferences()

        val reminder = schedule(preferences).let { scheduled ->
            mutableListOf<JSONObject>().also { list ->
                for (index in 0 until scheduled.length()) {
                    scheduled.optJSONObject(index)?.let(
                        list::add,
                    )
                }
            }
        }.firstOrNull { it.optString("id") == id } ?: return

        val posted = preferences.posted()
        if (id in posted) return

        val now = System.currentTimeMillis(); val until = reminder.optLong("until"); val expires = reminder.optLong("expiresAt")
        if (until <= now || expires <= now) return

        val manager = context.expiryNotifications() ?: return

        val open = PendingIntent.getActivity(context, 43, SystemActions.openIntent(context), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val body = reminder.optString("config") + " — " + (expires - now).leftText() + ". " + reminder.optString("advice")

        // setTimeoutAfter removes the notification at until, and auto-cancel dismisses it when a
        // tap opens SystemActions.openIntent.
        val notification = Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_torsaria_vpn).setContentTitle(reminder.optString("title")).setContentText(body).setStyle(Notification.BigTextStyle().bigText(body)).setContentIntent(open).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER).setTimeoutAfter(until - now).build()

        runCatching {
            manager.notify(NOTIFICATION_ID, notification)
        }

        // The id goes to the front of the history, which is trimmed to MAX_POSTED; SHOWN lets
        // schedule withdraw the notification later.
        preferences.edit().putString(POSTED, JSONArray((listOf(id) + posted).take(MAX_POSTED)).toString()).putString(SHOWN, id).apply()
    }

    /**
     * For data torsaria-expiry:<id>, the scheme-specific part is the id itself.
     */
    fun id(intent: Intent): String? = intent.takeIf {
        it.action == ACTION
    }?.data?.schemeSpecificPart?.takeIf(ID::matches)

    // The request code is taken from the id's first 7 hex digits, giving each reminder its own alarm.
    private fun Context.reminder(id: String): PendingIntent = PendingIntent.getBroadcast(
        this,
        id.take(7).toInt(16),

        Intent(this,
            ExpiryReminderReceiver::class.java,
        ).setAction(ACTION).setData(Uri.parse("torsaria-expiry:$id")),

        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun Context.expiryRemindersPreferences(): SharedPreferences = getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE,
    )

    /**
     * Creates the channel on every call; creating a channel that already exists does no harm. Any
     * failure yields null, and callers then post nothing.
     */
    private fun Context.expiryNotifications(): NotificationManager? = try {
        getSystemService(NotificationManager::class.java)?.also { manager -> manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Окончание конфига",
                NotificationManager.IMPORTANCE_DEFAULT).apply { description = "Напоминание за три дня и за день до конца конфига, если он не продлится сам" }) }
    } catch (error: Throwable) {
        null
    }

    private val Context.alarms
        get() = getSystemService(AlarmManager::class.java)

    /**
     * Re-registers alarms for the stored schedule without rewriting it or touching the posted
     * history.
     */
    fun rearm(context: Context) {
        val context = context.applicationContext

        schedule(context.expiryRemindersPreferences()).arm(context)
    }

    /**
     * A missing or corrupt history reads as an empty set.
     */
    private fun SharedPreferences.posted(): Set<String> = getString(POSTED, null)?.let {
        try {
            JSONArray(it).let { array -> (0 until array.length()).map { index -> array.optString(index) } }
        } catch (error: Throwable) {
            null
        }
    }?.toSet().orEmpty()

    /**
     * From 1.5 days on, this rounds to the nearest day: 207360 s gives (207360+43200)/86400 = 2.
     * Below that it rounds hours up with a floor of 1: 5400 s gives 2.
     */
    private fun Long.leftText(): String {
        val seconds = this / 1000

        if (seconds >= 86400 + 86400 / 2) {
            val days = (seconds + 86400 / 2) / 86400
            return "через $days ${"день".plural(
                days,
                "дня",
                "дней",
            )}"
        }

        val hours = ((seconds + 3599) / 3600).coerceAtLeast(1)
        return "через $hours ${"час".plural(hours, "часа", "часов")}"
    }

    // Russian plural form; the receiver is the singular form.
    private fun String.plural(value: Long, few: String, many: String): String {
        return when {
            // The teens are tested first, so 11 takes the many form, 21 the singular and 22 the
            // few form.
            value % 100 in 11..14 -> many
            value % 10 == 1L -> this
            value % 10 in 2..4 -> few
            else -> many
        }
    }
}
