/*
 * Keeps one ongoing, silent notification that shows the prayer after now, the time left until it
 * and an arc of the day's six prayer dots. refresh posts it and then arms an alarm whose broadcast
 * goes to ReminderReceiver with the extra kind "nextprayer". next is the shared lookup: post and
 * scheduleNext each call it with their own current time, and it reads location, method and asr
 * setting from Reminders.prefs. Text is Arabic or English through Lang, and the Arabic forms write
 * numbers in Arabic-Indic digits through ar.
 */
package com.draritix.quran;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * "صلاة قادمة" — a quiet, ONGOING notification that always shows the next
 * prayer and how long is left until it.
 *
 * It is ongoing (cannot be swiped away), silent and has no heads-up.
 * Nothing is shown if no next prayer can be found.
 *
 * It is refreshed at least every 15 minutes, and at the prayer time itself.
 */
final class NextPrayer {
    private NextPrayer() {}

    static final String ACTION = "com.draritix.quran.NEXTPRAYER";
    private static final String CHANNEL = "next_prayer";
    /**
     * Fixed id, so every post replaces the same notification instead of adding another.
     */
    private static final int NOTIF_ID = 4301;
    /**
     * Fixed request code for the alarm PendingIntent. With the same intent, each scheduleNext
     * yields an equal PendingIntent, so the new alarm replaces the pending one.
     */
    private static final int ALARM_ID = 7901;

    /**
     * Index k holds the Arabic-Indic digit for k; ar looks digits up here by their offset from
     * '0'.
     */
    private static final String ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩";

    /** Re-render the notification + re-arm the next refresh. */
    static void refresh(Context ctx) {
        // A failed render is swallowed so scheduleNext still runs; without that, one exception
        // would leave no alarm and the refresh chain would stop.
        try { post(ctx); } catch (Throwable ignore) {}
        scheduleNext(ctx);
    }

    /** [timeMillisOfNextPrayer, prayerIndex] more than 30 s after {@code now}, or null. */
    static long[] next(Context ctx, long now) {
        SharedPreferences sp = Reminders.prefs(ctx);
        // SharedPreferences has no double type, so coordinates are stored as raw long bits and
        // decoded here; the defaults apply until a location is saved.
        double lat = Double.longBitsToDouble(sp.getLong("lat", Double.doubleToLongBits(30.7865)));
        double lon = Double.longBitsToDouble(sp.getLong("lon", Double.doubleToLongBits(31.0004)));
        String method = sp.getString("method", "egypt");
        int asr = sp.getInt("asr", 1);
        // The first two entries go to PrayerMath.times as doubles and the third is truncated to
        // int.
        double[] m = PrayerMath.anglesFor(method);
        TimeZone tz = TimeZone.getDefault();
        // Only today and tomorrow are scanned, so after Isha the answer is tomorrow's Fajr. Null
        // comes back only when neither day yields a usable time.
        for (int day = 0; day < 2; day++) {
            // Each t[i] is treated as minutes after local midnight; a negative entry means that
            // day has no time for that prayer and is skipped below.
            int[] t = PrayerMath.times(now + day * 86400000L, lat, lon,
                    m[0], m[1], (int) m[2], asr, tz);
            long start = startOfDay(now + day * 86400000L, tz);
            for (int i = 0; i < 6; i++) {
                // Because index 1 is skipped, the returned index is always 0, 2, 3, 4 or 5.
                if (i == 1 || t[i] < 0) continue;             // skip sunrise
                long when = start + t[i] * 60000L;
                // A prayer less than 30 s away counts as passed, so the refresh that fires at a
                // prayer time moves on to the following prayer. Example: at 12:00:00 with Dhuhr at
                // 12:00:20, Dhuhr is skipped and Asr is returned.
                if (when > now + 30000L) return new long[]{when, i};
            }
        }
        return null;
    }

    /** Schedule the next refresh (at most 15 min ahead, capped at the prayer). */
    static void scheduleNext(Context ctx) {
        try {
            long now = System.currentTimeMillis();
            long[] n = next(ctx, now);
            // With no next prayer no alarm is set, so refreshing stops until refresh is called
            // again.
            if (n == null) return;
            // Example: with the next prayer 2 h away, the alarm is set for now + 15 min; with it 6
            // min away, the alarm is set for the prayer time itself.
            long at = Math.min(n[0], now + 15 * 60000L);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // setAndAllowWhileIdle can fire during Doze but is not exact, so the refresh may run
            // somewhat late.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(ctx));
        } catch (Throwable ignore) {}
    }

    private static PendingIntent pending(Context ctx) {
        Intent i = new Intent(ctx, ReminderReceiver.class);
        i.putExtra("kind", "nextprayer");
        return PendingIntent.getBroadcast(ctx, ALARM_ID, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Render and notify. */
    static void post(Context ctx) {
        long now = System.currentTimeMillis();
        // Uses its own now, so the prayer shown can differ from the one scheduleNext picked if the
        // two calls straddle a prayer time.
        long[] n = next(ctx, now);
        if (n == null) return;
        long when = n[0];
        int idx = (int) n[1];
        String name = prayerName(ctx, idx);
        long delta = when - now;
        String title = Lang.t(ctx, "الصلاة الجاية: ", "Next prayer: ") + name;
        String text = Lang.t(ctx, "فاضل ", "in ") + duration(ctx, delta)
                + " · " + clock(ctx, when);

        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creating a channel that already exists only updates its name and description, so running
        // this on every post is harmless and keeps the name in the current language.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    Lang.t(ctx, "الصلاة القادمة", "Next prayer"),
                    NotificationManager.IMPORTANCE_LOW);   // low → minimal, no popup
            ch.setDescription(Lang.t(ctx, "الصلاة الجاية وفاضل عليها قد إيه",
                    "The next prayer and how long is left"));
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.enableLights(false);
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("hash", "#/prayer");
        PendingIntent pi = PendingIntent.getActivity(ctx, 3, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Custom layout: an arc of all six prayers as dots, plus the
        // countdown — the arc is drawn once as a bitmap.
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.notif_prayer);
        // The arc is rendered fresh on every post from the index of the next prayer.
        rv.setImageViewBitmap(R.id.nArc, arcBitmap(delta, idx));
        rv.setTextViewText(R.id.nName, name);
        rv.setTextViewText(R.id.nBadge, Lang.t(ctx, "الآن", "NOW"));
        rv.setViewVisibility(R.id.nBadge, now >= when
                ? View.VISIBLE : View.GONE);
        rv.setTextViewText(R.id.nText, text);
        rv.setTextViewText(R.id.nBtn, Lang.t(ctx, "عرض الوقت ←", "View times →"));
        rv.setOnClickPendingIntent(R.id.nBtn, pi);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, CHANNEL);
        else b = new Notification.Builder(ctx);
        // The same RemoteViews serves both the collapsed and expanded views; the title and text
        // are a fallback wherever the custom layout is not shown.
        b.setSmallIcon(R.mipmap.ic_launcher_monochrome)      // status bar
            .setCustomContentView(rv)                         // collapsed
            .setCustomBigContentView(rv)                      // expanded
            .setContentTitle(title)                           // shade fallback line 1
            .setContentText(text)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= 26) b.setCategory(Notification.CATEGORY_STATUS);
        else { b.setPriority(Notification.PRIORITY_LOW); b.setSound(null); b.setVibrate(null); }
        nm.notify(NOTIF_ID, b.build());
    }

    /**
     * Arc with Fajr…Isha as six evenly spaced dots (passed prayers and the
     * next prayer highlighted, the next prayer larger and ringed).
     */
    static Bitmap arcBitmap(long delta, int nextIdx) {
        // Draws into a fixed 416×208 pixel bitmap; the delta argument does not affect the drawing.
        int w = 416, h = 208;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The arc: a quadratic curve spanning the width.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(7f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0xFF223052);
        Path arc = new Path();
        // The curve runs from x 18 to 398 at y 168. Its control point is 162 px higher, and a
        // quadratic curve peaks at half that rise, so the top of the arc is at y 87.
        float x0 = 18, x1 = w - 18, yBase = h - 40, rise = 162;
        arc.moveTo(x0, yBase);
        arc.quadTo(w / 2f, yBase - rise, x1, yBase);
        c.drawPath(arc, p);

        // Six dots along the arc, Fajr at the left end to Isha at the right.
        int n = 6;
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < n; i++) {
            // t steps evenly through 0, 0.2, … 1. Example i = 2: t = 0.4 gives weights 0.36, 0.48
            // and 0.16, so px = 0.36·18 + 0.48·208 + 0.16·398 = 170 and py = 0.52·168 + 0.48·6 ≈
            // 90.2.
            float t = (float) i / (n - 1);
            // quadratic bezier point along the arc
            float a = (1 - t) * (1 - t), b = 2 * (1 - t) * t, cc = t * t;
            float px = a * x0 + b * (w / 2f) + cc * x1;
            float py = a * yBase + b * (yBase - rise) + cc * yBase;
            // Dot i stands for the prayer at times index i, sunrise included. Dot 1 is therefore
            // coloured as passed whenever the next prayer is Dhuhr or later.
            if (i < nextIdx) {
                dot.setColor(0xFFE2C07E);                 // passed
            } else if (i == nextIdx) {
                dot.setColor(0xFFE2C07E);                 // next — solid + haloed
            } else {
                dot.setColor(0xFF2C3B60);                 // upcoming
            }
            // The next prayer's dot has radius 13 and the others 9; the ring drawn after it has
            // radius 19.
            c.drawCircle(px, py, i == nextIdx ? 13f : 9f, dot);
            if (i == nextIdx) {                           // halo on the next prayer
                Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
                ring.setStyle(Paint.Style.STROKE);
                ring.setStrokeWidth(3f);
                ring.setColor(0xFFF3ECDF);
                c.drawCircle(px, py, 19f, ring);
            }
        }
        return bmp;
    }

    /**
     * Returns the millisecond of local midnight that begins the day containing ts in tz; next adds
     * prayer minutes to this.
     */
    private static long startOfDay(long ts, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(ts);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static String prayerName(Context ctx, int i) {
        // Arabic names come from PrayerMath.NAMES with the same indices as the times array.
        if (!Lang.english(ctx)) return PrayerMath.NAMES[i];
        return new String[]{"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"}[i];
    }

    private static String ar(int v) {
        StringBuilder sb = new StringBuilder();
        // Each decimal character is mapped through ARABIC_DIGITS; for example 47 becomes
        // ARABIC_DIGITS[4] followed by ARABIC_DIGITS[7].
        for (char c : String.valueOf(v).toCharArray()) sb.append(ARABIC_DIGITS.charAt(c - '0'));
        return sb.toString();
    }

    static String duration(Context ctx, long ms) {
        if (!Lang.english(ctx)) return duration(ms);
        // Negative gaps are clamped to zero and partial minutes are dropped. Example: 10,494,000
        // ms → 174 min → h 2, m 54 → "2 h 54 min".
        long mins = Math.max(0, ms) / 60000L;
        long h = mins / 60, m = mins % 60;
        if (h == 0) return m + " min";
        if (m == 0) return h + " h";
        return h + " h " + m + " min";
    }

    static String clock(Context ctx, long ms) {
        if (!Lang.english(ctx)) return clock(ms);
        // Uses the default time zone, the same one next used to place the prayer times.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        int h = c.get(Calendar.HOUR_OF_DAY), mi = c.get(Calendar.MINUTE);
        // Hours 0 and 12 both show as 12; hour 13 shows as 1 PM.
        int h12 = h % 12 == 0 ? 12 : h % 12;
        return h12 + ":" + (mi < 10 ? "0" + mi : "" + mi) + (h < 12 ? " AM" : " PM");
    }

    /** "٢ ساعة و٥٤ دقيقة" / "٤٧ دقيقة" / "٢ ساعة" */
    static String duration(long ms) {
        // Same arithmetic as the English form; only the words and digits differ.
        long mins = Math.max(0, ms) / 60000L;
        long h = mins / 60, m = mins % 60;
        if (h == 0) return ar((int) m) + " دقيقة";
        if (m == 0) return ar((int) h) + " ساعة";
        return ar((int) h) + " ساعة و" + ar((int) m) + " دقيقة";
    }

    /** "١١:٢٠ ص" */
    static String clock(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        int h = c.get(Calendar.HOUR_OF_DAY), mi = c.get(Calendar.MINUTE);
        int h12 = h % 12 == 0 ? 12 : h % 12;
        // Hours before 12 get ص, all others get م.
        String ap = h < 12 ? "ص" : "م";
        // Minutes under 10 are padded with an Arabic-Indic zero, so minute 5 becomes ٠ followed by
        // ٥.
        return ar(h12) + ":" + (mi < 10 ? "٠" + ar(mi) : ar(mi)) + " " + ap;
    }
}
