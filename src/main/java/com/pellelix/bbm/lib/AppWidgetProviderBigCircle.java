/*
 * Starts NotifyingService whenever the home-screen widget is updated or its options change. On
 * Android O and later it uses a foreground start, and before that a plain start. Any failure to
 * start is logged and swallowed.
 */
package com.pellelix.bbm.lib;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AppWidgetProviderBigCircle extends android.appwidget.AppWidgetProvider {
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

        // Starting the service can throw, so the exception is only logged and the widget callback
        // still returns normally.
        try {
            Intent svc = new Intent(context, NotifyingService.class);
            if (Utilities.isAndroidOorLater()) {
                context.startForegroundService(svc);
            } else
                context.startService(svc);
        } catch (Exception e) {
            Log.d(NotifyingService.TAG, "Widget Start Service Failed!", e);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        try {
            Intent svc = new Intent(context, NotifyingService.class);
            if (Utilities.isAndroidOorLater()) {
                context.startForegroundService(svc);
            } else
                context.startService(svc);
        } catch (Exception e) {
            Log.d(NotifyingService.TAG, "Widget Start Service Failed!", e);
        }
    }
}
