/*
 * Static helpers that build widget RemoteViews and set a view's layout height.
 */
package net.torsaria.mobile;

import android.widget.RemoteViews;

import java.util.LinkedHashMap;

public abstract class RemoteViewsHelper {
    public static RemoteViews createViews(LinkedHashMap map) {
        return new RemoteViews(map);
    }

    /**
     * The final argument 1 is the unit for the value, which TypedValue defines as
     * COMPLEX_UNIT_DIP.
     */
    public static void setViewHeight(RemoteViews remoteViews, int viewId, float dimen) {
        remoteViews.setViewLayoutHeight(viewId, dimen, 1);
    }
}
