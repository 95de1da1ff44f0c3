/*
 * Arms a one-shot inexact alarm to ReminderReceiver with kind "salawat", due an hour ahead or half
 * an hour ahead on Fridays, and builds the matching notification. scheduleNext takes the current
 * clock through nextAt and arms the alarm under one fixed request code, so each call replaces the
 * previous pending alarm. cancel removes it through the same PendingIntent. post picks its wording
 * by weekday and hands it to Notifier.
 */
package com.draritix.quran;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Recurring reminder to send blessings on the Prophet: every hour, and every
 * 30 minutes on Friday. Self-rescheduling alarm.
 */
final class Salawat {

    private Salawat() {
    }

    /**
     * SharedPreferences file holding the on key.
     */
    static final String PREFS = "salawat";
    private static final String CHANNEL = "salawat";
    private static final int NOTIF_ID = 4201;
    /**
     * A fixed request code, so there is at most one pending salawat alarm and cancel always finds
     * it.
     */
    private static final int ALARM_ID = 7801;
    static final String ACTION = "com.draritix.quran.SALAWAT";

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Store the switch; arm the reminder when on, cancel it when off. */
    static void setEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("on", on).apply();
        if (on) scheduleNext(ctx);
        else cancel(ctx);
    }

    /** On until switched off. */
    static boolean enabled(Context ctx) {
        return prefs(ctx).getBoolean("on", true);
    }

    /** Next reminder: 60 minutes after 'now', or 30 minutes on Friday. */
    static long nextAt(long nowMs) {
        // The weekday is judged at nowMs in the default time zone: at Friday 23:50 the next alarm
        // is 00:20 Saturday, and at Thursday 23:50 it is 00:50 Friday.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nowMs);
        boolean friday = c.get(Calendar.DAY_OF_WEEK)
                == Calendar.FRIDAY;
        int minutes = friday ? 30 : 60;
        return nowMs + minutes * 60000L;
    }

    static void scheduleNext(Context ctx) {
        if (!enabled(ctx)) return;
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // One-shot and inexact while idle, so delivery may drift from nextAt; another reminder
            // follows only if scheduleNext runs again, and failures are swallowed.
            if (am != null) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt(System.currentTimeMillis()), pending(ctx));
        } catch (Throwable ignored) {
        }
    }

    static void cancel(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(pending(ctx));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Matching ignores the kind extra, so this PendingIntent is identified by ALARM_ID and
     * FLAG_UPDATE_CURRENT reuses it across calls.
     */
    private static PendingIntent pending(Context ctx) {
        Intent i = new Intent(ctx, ReminderReceiver.class);
        i.putExtra("kind", "salawat");
        return PendingIntent.getBroadcast(ctx, ALARM_ID, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The wording depends on the weekday at posting time, not when the alarm was set; both
     * branches reuse NOTIF_ID, CHANNEL and the same final argument.
     */
    static void post(Context ctx) {
        boolean friday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
                == Calendar.FRIDAY;
        if (friday) {
            // Friday gets a stronger wording.
            Notifier.post(ctx, NOTIF_ID, CHANNEL,
                    Lang.t(ctx, "\u0623\u0643\u062b\u0631\u0648\u0627 \u0645\u0646 \u0627\u0644\u0635\u0644\u0627\u0629 \u0639\u0644\u0649 \u0627\u0644\u0646\u0628\u064a", "Send more blessings today"),
                    Lang.t(ctx, "\u0627\u0644\u0644\u0647\u0645 \u0635\u0644\u0650\u0651 \u0648\u0633\u0644\u0650\u0651\u0645 \u0639\u0644\u0649 \u0646\u0628\u064a\u0646\u0627 \u0645\u062d\u0645\u062f \u0648\u0639\u0644\u0649 \u0622\u0644\u0647 \u0648\u0635\u062d\u0628\u0647",
                            "O Allah, send blessings and peace upon our Prophet Muhammad"),
                    "#/");
        } else {
            Notifier.post(ctx, NOTIF_ID, CHANNEL,
                    Lang.t(ctx, "\u0635\u0644\u064a \u0639\u0644\u0649 \u0646\u0628\u064a\u0646\u0627 \u0645\u062d\u0645\u062f", "Send blessings on the Prophet"),
                    Lang.t(ctx, "\u0627\u0644\u0644\u0647\u0645 \u0635\u0644\u0650\u0651 \u0648\u0633\u0644\u0650\u0651\u0645 \u0639\u0644\u0649 \u0646\u0628\u064a\u0646\u0627 \u0645\u062d\u0645\u062f \u0648\u0639\u0644\u0649 \u0622\u0644\u0647 \u0648\u0635\u062d\u0628\u0647",
                            "O Allah, send blessings and peace upon our Prophet Muhammad"),
                    "#/");
        }
    }
}
