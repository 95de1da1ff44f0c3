/*
 * The adhan's delivery diagnosis. log keeps the last LOG_MAX delivery events as a JSON array in
 * Reminders.prefs, and status joins them with the next adhan, whether an alarm is armed for it
 * and the sound-channel state that Notifier.ensureAdhanSoundChannel records under adhan.*.
 * repairIfNeeded re-arms a next adhan whose alarm has gone. The rest opens the system screens
 * that keep alarms alive: battery optimisation, a device maker's auto-start list, app details.
 */
package com.draritix.quran;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * تشخيص الأذان: سجل التوصيل وإصلاح المنبه وشاشات النظام.
 */
final class AdhanDiag {
    private static final String TAG = "AdhanDiag";
    private static final String LOG_KEY = "adhan.log";
    /** Entries kept; older ones drop off the front. */
    static final int LOG_MAX = 30;

    /** Device makers' auto-start screens, as {package, activity}. */
    private static final String[][] AUTOSTART = {
        {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
        {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
        {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
        {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
        {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"}
    };

    private AdhanDiag() {}

    /** Appends {time, event, prayer, ok}; the receiver and the bridge call it from their threads. */
    static synchronized void log(Context ctx, String event, int prayer, boolean ok) {
        try {
            SharedPreferences p = Reminders.prefs(ctx);
            JSONArray old = new JSONArray(p.getString(LOG_KEY, "[]"));
            JSONArray log = new JSONArray();
            for (int i = Math.max(0, old.length() - LOG_MAX + 1); i < old.length(); i++) log.put(old.get(i));
            log.put(new JSONObject().put("time", System.currentTimeMillis())
                    .put("event", event).put("prayer", prayer).put("ok", ok));
            p.edit().putString(LOG_KEY, log.toString()).apply();
        } catch (Throwable t) { Log.w(TAG, "log", t); }
    }

    /** JSON for the page: log, nextAt/nextIndex, armed and the adhan channel's state. */
    static String status(Context ctx) throws JSONException {
        SharedPreferences p = Reminders.prefs(ctx);
        long now = System.currentTimeMillis();
        JSONObject o = new JSONObject();
        o.put("log", new JSONArray(p.getString(LOG_KEY, "[]")));
        long[] next = Reminders.nextAdhan(ctx, now);
        if (next != null) { o.put("nextAt", next[0]); o.put("nextIndex", (int) next[1]); }
        o.put("armed", next != null && Adhan.armed(ctx, next));
        o.put("channelSound", p.getBoolean("adhan.channelSound", false));
        o.put("channelId", p.getString("adhan.channelId", ""));
        o.put("channelUri", p.getString("adhan.channelUri", ""));
        o.put("channelVoice", p.getInt("adhan.channelVoice", -1));
        return o.toString();
    }

    /** Arms the next adhan again when its alarm has gone; true when it did. */
    static boolean repairIfNeeded(Context ctx) {
        long[] next = Reminders.nextAdhan(ctx, System.currentTimeMillis());
        if (next == null || Adhan.armed(ctx, next)) return false;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return false;
        Reminders.set(ctx, am, (int) next[2], next[0], "adhan", (int) next[1], 0);
        return true;
    }

    static boolean batteryExempt(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    /** The first maker's auto-start screen that resolves here, or null. */
    private static Intent autostart(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        for (String[] c : AUTOSTART) {
            Intent i = new Intent().setComponent(new ComponentName(c[0], c[1]));
            if (pm.resolveActivity(i, 0) != null) return i;
        }
        return null;
    }

    static boolean autostartAvailable(Context ctx) {
        return autostart(ctx) != null;
    }

    /** The maker's auto-start screen, else the app-details screen. */
    static void openAutostart(Context ctx) {
        try {
            Intent i = autostart(ctx);
            if (i == null) { openAppDetails(ctx); return; }
            ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            Log.w(TAG, "autostart", t);
            openAppDetails(ctx);
        }
    }

    static void openAppDetails(Context ctx) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()));
            ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) { Log.w(TAG, "app details", t); }
    }
}
