/*
 * Wraps two platform calls: a high frame-rate request for a WebView, and a widget preview
 * registration.
 */
package net.torsaria.mobile;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViews;

public abstract class DisplayHelper {
    public static void setHighFrameRate(WebView webView) {
        webView.setRequestedFrameRate(View.REQUESTED_FRAME_RATE_CATEGORY_HIGH);
    }

    /**
     * Registers the preview for the home-screen and keyguard categories together by OR-ing their
     * flags, and returns the manager's boolean as is.
     */
    public static boolean showWidgetPreview(AppWidgetManager appWidgetManager, ComponentName componentName, RemoteViews remoteViews) {
        return appWidgetManager.setWidgetPreview(componentName, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN | AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD, remoteViews);
    }
}
