/*
 * The home-screen widget: today's wird, an ayah and its reference. The page hands the three texts
 * to save, which keeps them in the "widget" preferences and redraws every placed widget; onUpdate
 * draws a newly placed one from the same preferences. A tap anywhere opens MainActivity.
 */
package com.draritix.quran;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {
    static final String PREFS = "widget";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the three texts and redraws every placed widget. */
    static void save(Context ctx, String wird, String ayah, String ref) {
        prefs(ctx).edit().putString("wird", wird).putString("ayah", ayah)
                .putString("ref", ref).apply();
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        draw(ctx, mgr, mgr.getAppWidgetIds(new ComponentName(ctx, WidgetProvider.class)));
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        draw(ctx, mgr, ids);
    }

    private static void draw(Context ctx, AppWidgetManager mgr, int[] ids) {
        if (ids == null || ids.length == 0) return;
        SharedPreferences p = prefs(ctx);
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget);
        rv.setTextViewText(R.id.widgetWird, p.getString("wird", ""));
        rv.setTextViewText(R.id.widgetAyah, p.getString("ayah", ""));
        rv.setTextViewText(R.id.widgetRef, p.getString("ref", ""));
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 4401 keeps this PendingIntent apart from the notifications' ones.
        rv.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(ctx, 4401, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        mgr.updateAppWidget(ids, rv);
    }
}
