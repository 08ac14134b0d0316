/*
 * Drives the launcher-icon, expiry-reminder and app-update commands on a device from Device.start,
 * mostly as the Rust core sends them and partly as the web UI does. The effects are read back from
 * Robolectric's package manager, alarm manager, notification manager and the activities the app
 * started. Alarms and installer results are played by sending the alarm's PendingIntent or
 * broadcasting to the receiver, then idling the main looper so the app's handlers run.
 */
package net.torsaria.extras

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.provider.Settings
import app.tauri.plugin.PluginManager
import net.torsaria.Program
import net.torsaria.tunnel.Device
import net.torsaria.extras.Extras.failure
import net.torsaria.extras.Extras.value
import net.torsaria.mobile.AndroidUpdateDownloadService
import net.torsaria.mobile.AndroidUpdateInstallReceiver
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import net.torsaria.android.MainActivity
import java.io.File
import org.robolectric.shadows.ShadowSystem
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class IconRemindersUpdatesTest {
  private lateinit var controller: ActivityController<MainActivity>
  private val app get() = Program.app
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

  @Before
  fun start() {
    controller = Device.start()
  }

  @After
  fun stop() = Device.deliver()

  /**
   * The enabled setting of one launcher alias under net.torsaria.android, as the app last set it
   * through the package manager.
   */
  private fun alias(name: String) =
    app.packageManager.getComponentEnabledSetting(ComponentName(app.packageName, "net.torsaria.android.$name"))

  @Test
  fun appIconSwitchesTheEnabledLauncherAlias() {
    assertEquals("bot", value("appIconFace"))
    value("appIconSet", JSONObject().put("key", "AppIconCat"))
    // Choosing the cat alias enables it and disables the bot alias, and appIconFace then reports
    // the new face.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("AppIconCat"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias("AppIconBot"))
    assertEquals("cat", value("appIconFace"))
  }

  @Test
  fun appIconRefusesAnAliasTheBuildLacks() {
    // A key that has no alias in this build is refused, and the face stays as it was.
    assertEquals("Иконка приложения недоступна в этой сборке", failure("appIconSet", JSONObject().put("key", "AppIconDog")))
    assertEquals("bot", value("appIconFace"))
  }

  /**
   * A reminder that fires one second from now, stays open for a day (86,400,000 ms) and belongs to
   * a config that expires in 60 hours (216,000,000 ms).
   */
  private fun reminder(id: String, now: Long) = JSONObject()
    .put("id", id).put("at", now + 1_000).put("until", now + 86_400_000).put("expiresAt", now + 216_000_000)
    .put("title", "Конфиг заканчивается").put("config", "Дом").put("advice", "Продлите подписку")

  @Test
  fun expiryReminderAlarmPostsTheNotification() {
    val id = "0123456789abcdef0123456789abcdef"
    // The times come from ShadowSystem's clock, which Robolectric gives the app as its current
    // time, so the alarm lands one second ahead of it.
    value("expiryRemindersSchedule", JSONObject().put("reminders", JSONArray().put(reminder(id, ShadowSystem.currentTimeMillis()))))
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(AlarmManager.RTC, alarm.type)

    // Sending the alarm's PendingIntent plays its firing; idling lets the app post the
    // notification from the main looper.
    alarm.operation!!.send()
    Program.idle()
    val posted = shadowOf(notifications.getNotification(7404))
    assertEquals("Конфиг заканчивается", posted.contentTitle)
    // The 60 hours left before expiry appear as three days in the posted text, followed by the
    // advice.
    assertEquals("Дом — через 3 дня. Продлите подписку", posted.contentText)
  }

  @Test
  fun expiryRemindersArmValidOpenOnesPostOnceAndAreWithdrawnWhenCleared() {
    val now = ShadowSystem.currentTimeMillis()
    val first = reminder("0123456789abcdef0123456789abcdef", now)
    // closed is no longer open, since its until lies before now, and bad has an id unlike the
    // others; neither is armed, so exactly one alarm exists.
    val closed = reminder("fedcba9876543210fedcba9876543210", now).put("until", now - 1)
    val bad = reminder("not-an-id", now)
    value("expiryRemindersSchedule", JSONObject().put("reminders", JSONArray().put(first).put(closed).put(bad)))
    val alarm = alarms.scheduledAlarms.single()
    alarm.operation!!.send()
    Program.idle()
    // Scheduling the same, already posted reminder again neither removes its notification nor arms
    // a new alarm.
    value("expiryRemindersSchedule", JSONObject().put("reminders", JSONArray().put(first)))
    assertTrue("a posted reminder keeps its notification", notifications.getNotification(7404) != null)
    assertTrue("and is not armed again", alarms.scheduledAlarms.isEmpty())
    // With the notification cancelled by hand, firing the old alarm again posts nothing: a
    // reminder posts only once.
    app.getSystemService(NotificationManager::class.java)!!.cancel(7404)
    alarm.operation!!.send()
    Program.idle()
    assertNull("a reminder posts once", notifications.getNotification(7404))

    // A reminder with a new id is armed again and posts under the same notification id, 7404.
    val second = reminder("abcdefabcdefabcdefabcdefabcdefab", now)
    value("expiryRemindersSchedule", JSONObject().put("reminders", JSONArray().put(second)))
    alarms.scheduledAlarms.single().operation!!.send()
    Program.idle()
    assertTrue(notifications.getNotification(7404) != null)
    value("expiryRemindersClear")
    assertNull(notifications.getNotification(7404))
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  /**
   * A web-UI command like Program.command, but awaited through Device.await, which Extras also
   * relies on so that a service the command asks Android to start comes up while the reply is
   * pending.
   */
  private fun uiCommand(name: String, args: JSONObject): JSONObject =
    Device.await(PluginManager.runCommand(0, "torsaria-mobile", name, args.toString()))

  @Test
  fun updateDownloadShowsProgressInAForegroundServiceUntilItEnds() {
    val id = UUID.randomUUID().toString()
    val begun = uiCommand("beginAndroidUpdateDownload", JSONObject().put("id", id))
    assertTrue("$begun", begun.getJSONObject("value").optBoolean("active"))
    val service = Device.service(AndroidUpdateDownloadService::class.java)!!
    assertEquals(43, shadowOf(service).lastForegroundNotificationId)

    val progress = Program.value("progressAndroidUpdateDownload", JSONObject().put("id", id).put("downloaded", 50).put("total", 200).put("version", "1.2.3"))
    assertEquals(true, (progress as JSONObject).getBoolean("active"))
    Program.idle()
    val shown = shadowOf(notifications.getNotification(43))
    assertEquals("Обновление TorsaRia 1.2.3", shown.contentTitle)
    // A progress of 50 out of 200 is shown as 25%, with the version in the title.
    assertEquals("Загрузка: 25%", shown.contentText)

    assertEquals(false, (Program.value("endAndroidUpdateDownload", JSONObject().put("id", id)) as JSONObject).getBoolean("active"))
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun updateDownloadRefusesBadProgressAndUnknownIds() {
    val id = UUID.randomUUID().toString()
    uiCommand("beginAndroidUpdateDownload", JSONObject().put("id", id))
    // More downloaded than the total, 300 out of 200, is refused with the size message.
    val bad = Program.command("progressAndroidUpdateDownload", JSONObject().put("id", id).put("downloaded", 300).put("total", 200))
    assertEquals("Некорректный размер обновления", bad.getJSONObject("value").getString("message"))
    // Progress for an id that is not the running download is no error; it only answers inactive.
    val other = Program.value("progressAndroidUpdateDownload", JSONObject().put("id", UUID.randomUUID().toString()).put("downloaded", 1))
    assertEquals(false, (other as JSONObject).getBoolean("active"))
    // A second begin while the first download runs is refused; the first one is then ended.
    val second = uiCommand("beginAndroidUpdateDownload", JSONObject().put("id", UUID.randomUUID().toString()))
    assertEquals("Дождитесь завершения предыдущей загрузки и повторите попытку", second.getJSONObject("value").getString("message"))
    Program.value("endAndroidUpdateDownload", JSONObject().put("id", id))
  }

  @Test
  fun updateInfoAndInstallWithoutTheInstallPermission() {
    // The reported version is the package's versionName, or empty when it has none, and installing
    // is not allowed without the unknown-sources permission.
    val info = Program.value("androidUpdateInfo") as JSONObject
    assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "", info.getString("version"))
    assertFalse(info.getBoolean("canInstall"))

    val apk = File(app.cacheDir, "update.apk").apply { writeText("apk") }
    // A one-line file given a sha256 it does not match, as the corruption message from
    // validateAndroidUpdate below shows.
    val args = JSONObject().put("path", apk.path).put("sha256", "00")
    // Installing without the permission answers the state "permission" and opens the
    // unknown-app-sources settings screen from the activity, and getAndroidUpdateStatus then
    // reports the same state.
    assertEquals("permission", (Program.value("installAndroidUpdate", args) as JSONObject).getString("state"))
    val opened = shadowOf(controller.get()).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
    assertEquals("permission", (Program.value("getAndroidUpdateStatus") as JSONObject).getString("state"))
    assertEquals("Файл обновления повреждён", Program.command("validateAndroidUpdate", args).getJSONObject("value").getString("message"))
  }

  @Test
  fun installerStatusOpensTheConfirmationAndRecordsTheOutcome() {
    // A pending-user-action status that carries the installer's confirm intent makes the receiver
    // record "confirm" and start that intent from the activity.
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
    app.sendBroadcast(
      Intent(app, AndroidUpdateInstallReceiver::class.java)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm),
    )
    Program.idle()
    assertEquals("confirm", (Program.value("getAndroidUpdateStatus") as JSONObject).getString("state"))
    assertEquals(confirm.action, shadowOf(controller.get()).nextStartedActivity?.action)

    app.sendBroadcast(
      Intent(app, AndroidUpdateInstallReceiver::class.java)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Недостаточно места"),
    )
    Program.idle()
    val status = Program.value("getAndroidUpdateStatus") as JSONObject
    assertEquals("failed", status.getString("state"))
    assertEquals("Недостаточно места", status.getString("message"))
  }
}
