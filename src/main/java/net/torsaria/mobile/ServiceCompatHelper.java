/*
 * Collects Android calls that need extra flags or service types. They start foreground services
 * with a notification id and type, mark a VPN as unmetered, bind a service on an executor, and
 * check app-op modes without throwing.
 */
package net.torsaria.mobile;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

import java.util.concurrent.Executor;

public abstract class ServiceCompatHelper {
    public static void startForegroundCompat(Service service, Notification notification) {
        // GamingAutoStart.SERVICE_ID is the notification id here. It should stay distinct from the
        // literal ids 42 to 45 used by the other start methods so each service keeps its own
        // notification.
        service.startForeground(GamingAutoStart.SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void setUnmetered(VpnService.Builder builder) {
        // Declares the VPN network unmetered. Without this call, the platform treats VPN networks
        // as metered by default.
        builder.setMetered(false);
    }

    /**
     * Returns an AppOpsManager mode for uid instead of throwing.
     */
    public static int checkUsageStatsOp(AppOpsManager appOpsManager, int uid, String packageName) {
        return appOpsManager.unsafeCheckOpNoThrow("android:get_usage_stats", uid, packageName);
    }

    public static void startUpdateForeground(AndroidUpdateDownloadService androidUpdateDownloadService, Notification notification) {
        androidUpdateDownloadService.startForeground(43, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public static void startGamingForeground(GamingVpnService gamingVpnService, Notification notification) {
        gamingVpnService.startForeground(45, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }

    public static void startRouterInstallForeground(RouterInstallService routerInstallService, Notification notification) {
        routerInstallService.startForeground(44, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public static void startVpnForeground(TorsaRiaVpnService service, Notification notification, int serviceType) {
        // Unlike the other start methods, the caller passes the foreground service type, so the
        // VPN service can choose it per call while keeping notification id 42.
        service.startForeground(42, notification, serviceType);
    }

    public static boolean bindServiceWithFlags(Context context, Intent intent, Executor executor, ServiceConnection connection) {
        // Combines auto-create with adjusting the bound service's importance to the caller's
        // activity and passing on the caller's capabilities. Connection callbacks arrive on the
        // given executor.
        return context.bindService(intent, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_INCLUDE_CAPABILITIES, executor, connection);
    }

    public static int checkReadPhoneStateOp(AppOpsManager appOpsManager, int uid, String packageName) {
        return appOpsManager.unsafeCheckOpNoThrow("android:read_phone_state", uid, packageName);
    }

    public static int checkActivateVpnOp(AppOpsManager appOpsManager, int uid, String packageName) {
        return appOpsManager.unsafeCheckOpNoThrow("android:activate_vpn", uid, packageName);
    }
}
