package net.torsaria.mobile;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.webkit.WebView;
import android.widget.RemoteViews;

public abstract class DisplayHelper {
    public static void setHighFrameRate(WebView webView) {
        webView.setRequestedFrameRate(-4.0f);
    }

    /**
     * Returns the platform result unchanged, so a false from setWidgetPreview reaches the caller
     * as is.
     */
    public static boolean showWidgetPreview(AppWidgetManager appWidgetManager, ComponentName componentName, RemoteViews remoteViews) {
        return appWidgetManager.setWidgetPreview(componentName, 3, remoteViews);
    }
}
