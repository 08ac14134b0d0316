/*
 * Builds and checks widget connect requests. connectIntent packs the widget id, target, expected
 * state and location into a JSON request. It returns a foreground-service PendingIntent when a
 * background start validates, and a WidgetActionActivity PendingIntent otherwise.
 * validateBackgroundStart and validateExactTarget both start from validateTarget. It checks, in
 * order, widget ownership, id format, the pin, and sign-in. It then accepts either network
 * auto-selection or a runnable catalog target. validateExactTarget rejects auto-selection and
 * turns the request into a connect operation.
 */
package net.torsaria.mobile

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject

object WidgetActions {
  /**
   * FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent. FLAG_IMMUTABLE stops the
   * sender from filling in the intent.
   */
  private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or
    PendingIntent.FLAG_IMMUTABLE
  /**
   * A missing widgetId becomes -1 before it reaches WidgetKind.owns.
   */
  private fun ownsWidget(context: Context, request: JSONObject): Boolean =
    WidgetKind.owns(
      context,
      request.optInt("widgetId", -1),
      request.optBoolean("pinned")
    )

  // Returns the current actions snapshot and the chosen target (null for network auto-selection).
  private fun validateTarget(context: Context, request: JSONObject): Pair<JSONObject, WidgetTarget?> {
    if (!ownsWidget(context, request)) {
      throw IllegalArgumentException("Виджет больше недоступен")
    }
    val targetId = request.getString("targetId")
    if (!WidgetState.validId(targetId)) {
      throw IllegalArgumentException("Некорректный конфиг виджета")
    }
    if (request.optBoolean("pinned")) {
      // A pinned widget must still have this exact target stored. getInt throws if widgetId is
      // absent.
      val pinned = WidgetPins.read(context, request.getInt("widgetId"))
      if (pinned != targetId) {
        throw IllegalArgumentException("Конфиг виджета изменился")
      }
    }
    val actions = WidgetState.actions(context)
    if (!actions.optBoolean("authenticated")) {
      throw IllegalArgumentException("Сначала войдите в приложение")
    }
    // Auto-selection skips the catalog lookup and returns a null target.
    if (request.optBoolean("networkAuto")) {
      SavedVpnStart.validateNetworkAuto(request, actions)
      return Pair(actions, null)
    }
    val target = WidgetState.catalog(actions).firstOrNull {
      it.id == targetId
    } ?: throw IllegalStateException("Конфиг больше недоступен")
    if (!target.runnable) {
      throw IllegalArgumentException("Конфиг сейчас недоступен")
    }
    // The location is compared only when stringOrNull yields a value.
    request.stringOrNull("expectedLocation")?.let {
      if (target.location != it) {
        throw IllegalArgumentException("Локация конфига изменилась")
      }
    }
    return Pair(actions, target)
  }

  fun connectIntent(
    context: Context,
    widgetId: Int,
    pinned: Boolean,
    targetId: String,
    expectedState: String,
    expectedLocation: String?,
    networkAuto: Boolean = false
  ): PendingIntent {
    if (!WidgetState.validId(targetId)) {
      throw IllegalArgumentException("Некорректный конфиг виджета")
    }
    var request = JSONObject()
      .put("widgetId", widgetId)
      .put("pinned", pinned)
      .put("networkAuto", networkAuto)
      .put("targetId", targetId)
      .put("expectedState", expectedState)
      .put("expectedLocation", expectedLocation)
    // Start the VPN directly only when a background start is valid; otherwise go through the activity.
    if (runCatching {
        require(TorsaRiaVpnService.status(context).optString("status") == "disconnected")
        val snapshot = PrivateStore(context).json("manager.json")
          ?: error("Snapshot отсутствует")
        request = request
          .put("generation", snapshot.getLong("generation"))
          .put("relativePath", snapshot.getString("relativePath"))
          .put("sha256", snapshot.getString("sha256"))
        validateBackgroundStart(context, request)
      }.isSuccess) {
      // PendingIntents are matched by request code and intent data, not extras. The sha256 of the
      // request in the data keeps a changed request from matching an older one.
      val data = Uri.parse(
        "torsaria-widget://connect/$widgetId/$targetId/" +
          request.toString().toByteArray().sha256()
      )
      return PendingIntent.getForegroundService(
        context,
        widgetId,
        Intent(
          context,
          TorsaRiaVpnService::class.java
        ).setAction(
          "net.torsaria.android.WIDGET_START"
        ).setData(data).putExtra(
          "request",
          request.toString()
        ),
        FLAGS
      )
    }
    // The fallback path lets the activity handle cases that cannot start in the background.
    return PendingIntent.getActivity(
      context,
      widgetId,
      Intent(
        context,
        WidgetActionActivity::class.java
      ).setData(
        Uri.parse(
          "torsaria-widget://connect/$widgetId/$targetId/" +
            request.toString().toByteArray().sha256()
        )
      ).putExtra(
        "request",
        request.toString()
      ),
      FLAGS
    )
  }

  fun validateBackgroundStart(context: Context, request: JSONObject): JSONObject {
    val (actions, target) = validateTarget(context, request)
    return SavedVpnStart.validate(context, request, actions, target)
  }

  fun validateExactTarget(context: Context, request: JSONObject): JSONObject {
    // Exact mode needs a catalog target, so a network-auto request fails here.
    val target = validateTarget(context, request).second
      ?: throw IllegalStateException("Автовыбор ещё не подготовлен — откройте приложение")
    // The comparison runs even without expectedLocation. A target with a location then fails
    // against null.
    if (target.location != request.stringOrNull("expectedLocation")) {
      throw IllegalStateException("Локация конфига изменилась")
    }
    return JSONObject()
      .put("operation", "connect")
      .put("source", "widget")
      .put("configId", target.id)
      .put("location", target.location)
      .put("expectedState", request.getString("expectedState"))
      .put("widgetRequest", JSONObject(request.toString()))
  }
}
