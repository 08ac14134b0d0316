/*
 * Detects the device form factor from the UI mode and system features: television mode, leanback
 * or the fire_tv feature string means TV; the ARC features or FEATURE_PC mean desktop; and either
 * of two further feature strings means Horizon OS.
 */
package net.torsaria.mobile

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

fun isAndroidTv(context: Context): Boolean {
    // A missing UiModeManager yields null, which fails the comparison and falls through to the
    // feature checks.
    val uiModeType = context.getSystemService(UiModeManager::class.java)?.currentModeType
    if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
        return true
    }
    val features = context.packageManager
    return features.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        features.hasSystemFeature("amazon.hardware.fire_tv")
}

fun isAndroidDesktop(context: Context): Boolean =
    isChromeOs(context) || context.packageManager
        .hasSystemFeature(PackageManager.FEATURE_PC)

fun isChromeOs(context: Context): Boolean =
    context.packageManager.hasSystemFeature("org.chromium.arc") ||
        context.packageManager.hasSystemFeature("org.chromium.arc.device_management")

fun isHorizonOs(context: Context): Boolean =
    context.packageManager.hasSystemFeature("horizonos.software.horizon_os") ||
        context.packageManager.hasSystemFeature("oculus.software.vr.app.hybrid")
