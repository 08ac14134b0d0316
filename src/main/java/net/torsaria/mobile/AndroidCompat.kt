/*
 * Extension helpers that read deprecated platform values with the warnings suppressed: the current
 * network list, and the app version code as a Long.
 */
package net.torsaria.mobile

import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build

fun ConnectivityManager.currentNetworks(): Array<Network> {
    @Suppress("DEPRECATION")
    return allNetworks
}

fun PackageInfo.versionCodeCompat(): Long {
    @Suppress("DEPRECATION")
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Android P and later expose the full 64-bit code, while older releases only have the
        // 32-bit int.
        longVersionCode
    } else {
        versionCode.toLong()
    }
}
