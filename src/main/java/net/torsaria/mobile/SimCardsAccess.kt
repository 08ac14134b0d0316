/*
 * Reports which SIM subscriptions the app may see and which one carries mobile data, both as JSON
 * and as plain ids for network handling. Each lookup first checks the telephony feature and
 * READ_PHONE_STATE, both the runtime permission and its app-op, and returns null or empty results
 * when either check fails. System calls are wrapped in runCatching so that errors degrade to empty
 * results. current builds the support flag, the permission state, the active id and the SIM list;
 * networkSubscriptionId maps a cellular network to a subscription and otherwise falls back to
 * activeSubscriptionId.
 */
package net.torsaria.mobile

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.net.TelephonyNetworkSpecifier
import android.os.Build
import android.os.Process
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import org.json.JSONArray
import org.json.JSONObject

internal object SimCardsAccess {
  /**
   * API 33 and later check the subscription feature; older releases check general telephony.
   */
  fun supported(context: Context): Boolean =
    context.packageManager.hasSystemFeature(
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION
      } else {
        @Suppress("DEPRECATION")
        PackageManager.FEATURE_TELEPHONY
      },
    )

  /**
   * Both the runtime permission and an app-op mode of allowed or default are required; a missing
   * AppOpsManager throws inside runCatching and gives false.
   */
  fun permissionGranted(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
      runCatching {
        val appOps = context.getSystemService(AppOpsManager::class.java)!!
        val mode =
          if (Build.VERSION.SDK_INT >= 29) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_READ_PHONE_STATE, Process.myUid(), context.packageName)
          } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_READ_PHONE_STATE, Process.myUid(), context.packageName)
          }
        mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT
      }.getOrDefault(false)

  /**
   * Rejects negative ids, such as SubscriptionManager.INVALID_SUBSCRIPTION_ID, and Int.MAX_VALUE.
   */
  fun validId(id: Int): Boolean = id >= 0 && id != Int.MAX_VALUE

  private fun subscriptions(context: Context): List<SubscriptionInfo> =
    if (!supported(context) || !permissionGranted(context)) {
      emptyList()
    } else {
      grantedSubscriptions(context)
    }

  /**
   * Does not check support or permission itself, so callers must do that first. Invalid ids are
   * dropped, a duplicate keeps its first entry, the list is capped at 16, and a null list or an
   * exception gives an empty list.
   */
  private fun grantedSubscriptions(context: Context): List<SubscriptionInfo> =
    runCatching {
      context.getSystemService(SubscriptionManager::class.java)
        ?.activeSubscriptionInfoList
        ?.filter { validId(it.subscriptionId) }
        ?.distinctBy { it.subscriptionId }
        ?.take(16)
        .orEmpty()
    }.getOrDefault(emptyList())

  // Keeps at most 80 code points, dropping control characters and lone surrogates.
  private fun label(value: CharSequence?): String? {
    val raw = value?.toString().orEmpty()
    val builder = StringBuilder()
    var offset = 0
    var length = 0
    // length counts only the code points that are kept. An unpaired surrogate comes back from
    // codePointAt as its own char and is skipped, and "\tSIM\n" becomes "SIM".
    while (offset < raw.length && length < 80) {
      val codePoint = raw.codePointAt(offset)
      offset += Character.charCount(codePoint)
      if (Character.isISOControl(codePoint) || codePoint in 0xD800..0xDFFF) continue
      builder.appendCodePoint(codePoint)
      length++
    }
    // Trimming happens after the cap, so a label can be shorter than 80 code points, and blank
    // input gives null.
    return builder.toString().trim().ifEmpty { null }
  }

  /**
   * observed is read only on API 29.
   */
  fun activeSubscriptionId(context: Context, observed: Int? = null): Int? {
    if (!supported(context) || !permissionGranted(context)) return null
    val subscriptionId =
      runCatching {
        when {
          Build.VERSION.SDK_INT >= 30 -> SubscriptionManager.getActiveDataSubscriptionId()
          // On API 29 only the id observed by the VPN service is used.
          Build.VERSION.SDK_INT == 29 -> observed
          else -> SubscriptionManager.getDefaultDataSubscriptionId()
        }
      }.getOrNull()?.takeIf(::validId) ?: return null
    // The id must also belong to an active subscription. Permission is checked again after the
    // listing, so if it is revoked between the two calls the result is null.
    return subscriptionId.takeIf { id -> grantedSubscriptions(context).any { it.subscriptionId == id } && permissionGranted(context) }
  }

  fun current(context: Context): JSONObject {
    val supported = supported(context)
    val allowed = supported && permissionGranted(context)
    val subscriptions = if (allowed) subscriptions(context) else emptyList()
    // With no running service instance, observed is null, so API 29 reports no active id.
    val observed = TorsaRiaVpnService.instance?.observedDataSubscriptionId()
    val activeId =
      activeSubscriptionId(context, observed)
    val sims =
      JSONArray(
        subscriptions.map { subscription ->
          JSONObject()
            .put("subscriptionId", subscription.subscriptionId)
            .put("label", label(subscription.displayName) ?: "SIM ${subscription.simSlotIndex + 1}")
            .put("slotIndex", subscription.simSlotIndex)
        },
      )
    // When this is false, the output carries a null active id and an empty SIM list even if data
    // was collected.
    val granted = allowed && permissionGranted(context)
    return JSONObject()
      .put("supported", supported)
      .put("permissionGranted", granted)
      .put("activeSubscriptionId", activeId?.takeIf { granted } ?: JSONObject.NULL)
      .put(
        "sims",
        if (!granted) {
          JSONArray()
        } else {
          sims
        },
      )
  }

  fun networkSubscriptionId(context: Context, capabilities: NetworkCapabilities?, fallback: Int?): Int? {
    // Returns null for null capabilities, non-cellular transports, networks without NOT_VPN, or
    // missing permission.
    if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) != true ||
      !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
      !permissionGranted(context)
    ) {
      return null
    }
    if (Build.VERSION.SDK_INT >= 30) {
      // On API 30 and later the specifier names the network's own subscription; without one, the
      // code falls through to the active data subscription.
      val specifier = runCatching { capabilities.networkSpecifier as? TelephonyNetworkSpecifier }.getOrNull()
      if (specifier != null) {
        // An invalid or unlisted specifier id returns null here rather than falling back to the
        // active subscription.
        return specifier.subscriptionId
          .takeIf(::validId)
          ?.takeIf { id -> subscriptions(context).any { it.subscriptionId == id } && permissionGranted(context) }
      }
    }
    return activeSubscriptionId(context, fallback)
  }
}
