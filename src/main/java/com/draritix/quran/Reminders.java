/*
 * Turns the saved location, calculation method, madhab and toggles into AlarmManager broadcasts to
 * ReminderReceiver, each tagged with a kind, a prayer index and a lead. reschedule is the entry
 * point. It cancels every request code it knows, then walks yesterday's night, today and the next
 * two days, computing minutes-of-day prayer times with PrayerMath. From those it arms prayer,
 * adhan, adhkar, night and window alarms, then the single daily, Friday and refresh alarms. Every
 * alarm goes through set, whose FLAG_UPDATE_CURRENT PendingIntents are keyed by request code, so
 * rescheduling replaces earlier alarms. nextAdhan and existingAdhanAlarm recompute and look up
 * adhan alarms with the same request-code scheme.
 */
package com.draritix.quran;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Builds the full schedule of reminder alarms from the saved prayer-time
 * settings, up to 3 days ahead:
 * <ul>
 *   <li>per-prayer alarm "lead" minutes before each enabled prayer;</li>
 *   <li>adhan alarms AT every prayer time whose adhan is on;</li>
 *   <li>morning/evening adhkar alarms;</li>
 *   <li>3 night alarms spread between Isha and the next Fajr;</li>
 *   <li>alarms {@value #WINDOW_LEAD} minutes before a prayer window closes;</li>
 *   <li>optional daily Qur'an nudge, Friday Al-Kahf reminder and a refresher
 *       shortly after the next midnight.</li>
 * </ul>
 * Request-id ranges (per day d = 0..2; yesterday, d = -1, takes slot 3, e.g. 630.. night):
 *   10d+100.. prayer   10d+300.. adhan   10d+500.. window
 *   10d+600.. night    10d+700.. adhkar
 *   900 refresh   901 daily   902 kahf
 * Every alarm id is offset by (d*10) so calling reschedule() twice
 * overwrites rather than duplicates. A failed alarm must never crash the app.
 */
final class Reminders {

    private Reminders() {
    }

    /** Minutes before a prayer window closes for the "window" alarm. */
    static final int WINDOW_LEAD = 30;

    /** Minutes after Fajr / Asr for the adhkar alarm. */
    static final int ADHKAR_DELAY = 10;

    /**
     * Name of the SharedPreferences file holding every setting read here: lat, lon, method, asr,
     * lead, the p0..p5 and adhkar toggles, and daily with its hour dh and minute dm.
     */
    static final String PREFS = "rukn";

    /**
     * Per-day bases: a request code is base + d*10 + index, so for d = 0..2 the codes stay within
     * base..base+29, and yesterday's slot 3 within base+39; for example Asr (index 3) on day 2 is
     * 100 + 20 + 3 = 123.
     */
    static final int ID_PRAYER_BASE = 100;
    static final int ID_ADHAN_BASE = 300;
    static final int ID_WINDOW_BASE = 500;
    static final int ID_NIGHT_BASE = 600;
    static final int ID_ADHKAR_BASE = 700;
    /**
     * Alarms that are not repeated per day use fixed codes with no day offset.
     */
    static final int ID_REFRESH = 900;
    static final int ID_DAILY = 901;
    static final int ID_KAHF = 902;

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Can be called repeatedly, since it first cancels known codes and then arms everything from
     * the current clock and settings. Any Throwable is swallowed, so a failure partway leaves only
     * the alarms set before it.
     */
    static void reschedule(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Adhan.armAll(ctx);

            cancelAll(ctx, am);
            SharedPreferences p = prefs(ctx);
            // Coordinates are stored as the raw long bits of a double because SharedPreferences
            // has no double type, so writers must use Double.doubleToLongBits for these keys; a
            // fixed default applies when unset.
            double lat = Double.longBitsToDouble(p.getLong("lat", Double.doubleToLongBits(30.7865)));
            double lng = Double.longBitsToDouble(p.getLong("lon", Double.doubleToLongBits(31.0004)));
            String method = p.getString("method", "egypt");
            int madhab = p.getInt("asr", 1);
            int lead = p.getInt("lead", 10);
            // Elements 0 and 1 of the method's array are passed as doubles and element 2 is
            // truncated to int in every PrayerMath.times call below.
            double[] a = PrayerMath.anglesFor(method);
            TimeZone tz = TimeZone.getDefault();
            long now = System.currentTimeMillis();

            // Day -1 is yesterday: after midnight its last night alerts and its Isha-window alarm
            // are still ahead, and nothing else of it is. Its codes take the fourth slot.
            for (int d = -1; d < 3; d++) {
                int slot = d < 0 ? 3 : d;
                // The same instant d days later; startOfDay gives that day's local midnight, and t
                // holds minutes after it for indices 0..5, negative when undetermined.
                long day = now + d * 24L * 3600000L;
                int[] t = PrayerMath.times(day, lat, lng, a[0], a[1], (int) a[2], madhab, tz);
                // this day's prayer and adhan alarm times, used to avoid near-duplicates
                long[] dayAlarms = new long[24];
                // At most 10 entries per day (5 prayers, each with a prayer and an adhan alarm),
                // so the bound checks on the 24-slot array never drop one.
                int nDayAlarms = 0;
                long midnight = startOfDay(day, tz);

                // ---- per-prayer alarm = lead minutes BEFORE the prayer
                for (int i = 0; i < 6; i++) {
                    // skip Sunrise; a disabled prayer's toggle is honoured below
                    if (i == 1) continue;
                    int m = t[i];
                    if (m < 0) continue;   // Isha may be "not yet" -> skip
                    // Example: Dhuhr at t[2] = 750 (12:30) with lead 10 gives midnight + 740
                    // minutes, 12:20.
                    long when = midnight + m * 60000L - lead * 60000L;
                    // Only lead alarms of enabled prayers more than a minute ahead are armed. The
                    // adhan alarm stands apart: with lead 10 and the prayer 5 minutes away, or
                    // with the prayer's toggle off, the adhan is still set.
                    if (when > now + 60000L && p.getBoolean("p" + i, true)) {
                        set(ctx, am, ID_PRAYER_BASE + slot * 10 + i, when, "prayer", i, lead);
                        if (nDayAlarms < dayAlarms.length) dayAlarms[nDayAlarms++] = when;
                    }
                    // adhan sound AT the prayer time (if this prayer's adhan is on)
                    if (Adhan.on(ctx, i)) {
                        long act = midnight + t[i] * 60000L;
                        // Adhan alarms need only a 30-second margin.
                        if (act > now + 30000L) {
                            set(ctx, am, ID_ADHAN_BASE + slot * 10 + i, act, "adhan", i, 0);
                            if (nDayAlarms < dayAlarms.length) dayAlarms[nDayAlarms++] = act;
                        }
                    }
                }

                // ---- adhkar reminders: morning adhkar shortly after Fajr and
                // evening adhkar shortly after Asr, each before the window ends.
                if (p.getBoolean("adhkar", true)) {
                    // ai 0 pairs Fajr with Sunrise and ai 1 pairs Asr with Maghrib; ai is also the
                    // prayer extra and the id offset.
                    for (int ai = 0; ai < 2; ai++) {
                        int fromIdx = ai == 0 ? 0 : 3; // morning: Fajr->Sunrise, evening: Asr->Maghrib
                        int toIdx = ai == 0 ? 1 : 4;
                        if (t[fromIdx] < 0 || t[toIdx] < 0) continue;
                        long from = midnight + t[fromIdx] * 60000L;
                        long to = midnight + t[toIdx] * 60000L;
                        long adhkarAt = from + ADHKAR_DELAY * 60000L;
                        // Example: Fajr 300 and Sunrise 370 put the alarm at minute 310. With
                        // Sunrise at 310, minute 310 is past 309, so it moves to Fajr + 2 minutes
                        // (302); the next check still drops it if that is not before the window
                        // end.
                        if (adhkarAt >= to - 60000L) adhkarAt = from + 120000L; // still mid-window on short days
                        if (adhkarAt < to && adhkarAt > now + 60000L) {
                            set(ctx, am, ID_ADHKAR_BASE + slot * 10 + ai, adhkarAt, "adhkar", ai, 0);
                        }
                    }
                }

                // ---- night reminders: 3 alerts spread between Isha and
                // tomorrow's Fajr
                int[] tt = PrayerMath.times(day + 24L * 3600000L, lat, lng, a[0], a[1], (int) a[2], madhab, tz);
                // Tonight's Isha and tomorrow's Fajr must both be determined.
                if (t[5] >= 0 && tt[0] >= 0) {
                    long isha = midnight + t[5] * 60000L;
                    // Tomorrow's Fajr is measured from today's midnight plus 24 hours so it can be
                    // subtracted from Isha directly.
                    long fajrNext = midnight + 24L * 3600000L + tt[0] * 60000L;
                    // Example: Isha at 20:00 and next Fajr at 05:00 are 9 hours apart, so gap is 3
                    // hours and the alerts fall at 20:00, 23:00 and 02:00.
                    long gap = (fajrNext - isha) / 3;
                    // A gap of a minute or less, including a negative one, arms no night alarms.
                    if (gap > 60000L) {
                        for (int k = 0; k < 3; k++) {
                            long w0 = isha + k * gap;
                            // nudge the first one off an alarm already set near Isha
                            if (k == 0) {
                                boolean near = false;
                                for (int q = 0; q < nDayAlarms; q++)
                                    if (Math.abs(dayAlarms[q] - w0) < 90000L) { near = true; break; }
                                // The first alert lands exactly at Isha, so an Isha adhan alarm
                                // within 90 seconds would coincide; shifting it 90 seconds, e.g.
                                // to 20:01:30, separates them.
                                if (near) w0 += 90000L;
                            }
                            if (w0 > now + 60000L)
                                set(ctx, am, ID_NIGHT_BASE + slot * 10 + k, w0, "night", k, 0);
                        }
                    }
                }

                // ---- reminders 30 minutes before each prayer window closes
                int[] windowPrayers = {0, 2, 3, 4, 5};
                // Sunrise (index 1) is left out; windowEnd returns -1 for it anyway.
                for (int wi = 0; wi < windowPrayers.length; wi++) {
                    int pi = windowPrayers[wi];
                    int end = windowEnd(pi, t, tt);
                    if (end < 0) continue;
                    // Example: Asr ends at Maghrib t[4] = 1080, so the alarm is at minute 1050,
                    // 17:30. For Isha the end is tomorrow's Fajr plus 1440, still counted from
                    // today's midnight.
                    long when = midnight + end * 60000L - WINDOW_LEAD * 60000L;
                    if (when <= now + 60000L) continue;
                    // skip if this falls next to a prayer or adhan alarm of the same day
                    boolean dup = false;
                    // Compares only against this day's recorded prayer and adhan alarms; night
                    // alarms are not recorded here.
                    for (int i2 = 0; i2 < nDayAlarms; i2++) {
                        long prev = dayAlarms[i2];
                        if (Math.abs(prev - when) < 90000L) { dup = true; break; }
                    }
                    // Codes are 500 + 10 * slot + 0, 2, 3, 4 or 5, and the lead extra is 30.
                    if (!dup) set(ctx, am, ID_WINDOW_BASE + slot * 10 + pi, when, "window", pi, WINDOW_LEAD);
                }
            }

            // ---- daily Qur'an nudge (optional)
            if (p.getBoolean("daily", false)) {
                int dh = p.getInt("dh", 20), dm = p.getInt("dm", 0);
                long midnight = startOfDay(now, tz);
                long at = midnight + dh * 3600000L + dm * 60000L;
                // If today's dh:dm is not more than a minute ahead it moves to tomorrow: at 20:30
                // with the default 20:00, the alarm is 20:00 the next day.
                if (at <= now + 60000L) at += 24L * 3600000L;
                set(ctx, am, ID_DAILY, at, "daily", -1, 0);
            }

            // ---- Friday Al-Kahf reminder: 30 minutes after Friday's Dhuhr, while kahf is on
            long friday = nextFriday(now, tz);
            // Times are computed for the coming Friday, or for today when today is Friday.
            int[] ft = PrayerMath.times(friday, lat, lng, a[0], a[1], (int) a[2], madhab, tz);
            if (ft[2] >= 0 && p.getBoolean("kahf", true)) {
                long fridayMidnight = startOfDay(friday, tz);
                long dhuhrFri = fridayMidnight + ft[2] * 60000L;
                long at = dhuhrFri + 30L * 60000L;
                // When today is Friday and Dhuhr + 30 minutes has passed, the alarm moves exactly
                // a week ahead, reusing today's Dhuhr minute.
                if (at <= now) at = dhuhrFri + (7L * 24L * 3600000L) + 30L * 60000L;
                set(ctx, am, ID_KAHF, at, "kahf", -1, 0);
            }

            // ---- refresher: 10 minutes after the next midnight
            NextPrayer.refresh(ctx);
            set(ctx, am, ID_REFRESH, startOfDay(now, tz) + 24L * 3600000L + 10L * 60000L,
                    "refresh", -1, 0);
        } catch (Throwable ignored) {
            // never crash the app because an alarm failed to register
        }
    }

    /** Minutes-of-day when the prayer-time window for prayer {@code i} CLOSES,
     *  or -1 if undetermined. {@code tmrw} is tomorrow's times (used only for
     *  Isha which ends at tomorrow's Fajr). */
    static int windowEnd(int i, int[] t, int[] tmrw) {
        // Returns minutes after today's midnight taken from t, so a negative value in t passes
        // through as undetermined; only Isha uses tmrw.
        switch (i) {
            case 0: return t[1];                       // Fajr -> Sunrise
            case 2: return t[3];                       // Dhuhr -> Asr
            case 3: return t[4];                       // Asr -> Maghrib
            case 4: return t[5];                       // Maghrib -> Isha
            // Adding 1440 places the end on the next day: tomorrow's Fajr at 300 becomes 1740.
            case 5: return tmrw != null && tmrw[0] >= 0
                    ? tmrw[0] + 24 * 60 : -1;          // Isha -> tmrw Fajr
            default: return -1;
        }
    }

    /** Next adhan after {@code now} among prayers whose adhan is on.
     *  Scans today and the next 2 days, skipping Sunrise and "not yet" (-1).
     *  Returns {epochMs, prayer, requestCode} or null. */
    static long[] nextAdhan(Context ctx, long now) {
        // Reads the same settings and runs the same day loop as reschedule, but returns at the
        // first match instead of arming anything.
        try {
            SharedPreferences p = prefs(ctx);
            double lat = Double.longBitsToDouble(p.getLong("lat", Double.doubleToLongBits(30.7865)));
            double lng = Double.longBitsToDouble(p.getLong("lon", Double.doubleToLongBits(31.0004)));
            String method = p.getString("method", "egypt");
            int madhab = p.getInt("asr", 1);
            double[] a = PrayerMath.anglesFor(method);
            TimeZone tz = TimeZone.getDefault();
            for (int d = 0; d < 3; d++) {
                long day = now + d * 24L * 3600000L;
                int[] t = PrayerMath.times(day, lat, lng, a[0], a[1], (int) a[2], madhab, tz);
                long midnight = startOfDay(day, tz);
                for (int i = 0; i < 6; i++) {
                    if (i == 1) continue;          // skip Sunrise
                    if (t[i] < 0) continue;        // Isha "not yet"
                    if (!Adhan.on(ctx, i)) continue;
                    long at = midnight + t[i] * 60000L;
                    // Same 30-second margin and code formula as the adhan alarms in reschedule, so
                    // the returned code fits existingAdhanAlarm; the first match in day-then-index
                    // order wins.
                    if (at > now + 30000L) return new long[]{at, i, ID_ADHAN_BASE + d * 10 + i};
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when no enabled adhan lies in the three-day scan or when any step threw.
        return null;
    }

    /** Look up an existing (pending) adhan alarm PendingIntent with the same
     *  request code WITHOUT creating a new one (FLAG_NO_CREATE). Returns null
     *  if not armed. */
    static PendingIntent existingAdhanAlarm(Context ctx, int prayer, int requestCode) {
        // Extras take no part in PendingIntent matching, so any ReminderReceiver broadcast with
        // this request code matches, whatever its kind.
        Intent i = new Intent(ctx, ReminderReceiver.class);
        i.putExtra("kind", "adhan");
        i.putExtra("prayer", prayer);
        try {
            return PendingIntent.getBroadcast(ctx, requestCode, i,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Schedule tomorrow's daily-reminder alarm independently of a full
     *  reschedule. */
    static void scheduleNextDaily(Context ctx) {
        // This always adds a full day to today's dh:dm, even if that time is still ahead today,
        // and the fixed ID_DAILY replaces any pending daily alarm.
        try {
            SharedPreferences p = prefs(ctx);
            if (!p.getBoolean("daily", false)) return;
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            TimeZone tz = TimeZone.getDefault();
            long now = System.currentTimeMillis();
            long at = startOfDay(now, tz)
                    + p.getInt("dh", 20) * 3600000L
                    + p.getInt("dm", 0) * 60000L;
            set(ctx, am, ID_DAILY, at + 24L * 3600000L, "daily", -1, 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example: on Wednesday (4) daysAhead is (6 - 4 + 7) % 7 = 2, on Saturday (7) it is 6, and on
     * Friday it is 0, which gives now itself.
     */
    private static long nextFriday(long nowMs, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(nowMs);
        int dow = c.get(Calendar.DAY_OF_WEEK); // SUN=1..SAT=7
        int daysAhead = (Calendar.FRIDAY - dow + 7) % 7;
        return nowMs + daysAhead * 24L * 3600000L;
    }

    /**
     * Local midnight of the day containing epochMs, the base for every minutes-of-day offset
     * above.
     */
    private static long startOfDay(long epochMs, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(epochMs);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Every alarm targets ReminderReceiver with kind, prayer and lead extras; prayer is -1 for
     * kinds not tied to a prayer.
     */
    static void set(Context ctx, AlarmManager am, int requestCode, long whenMs,
                    String kind, int prayer, int lead) {
        Intent i = new Intent(ctx, ReminderReceiver.class);
        i.putExtra("kind", kind);
        i.putExtra("prayer", prayer);
        i.putExtra("lead", lead);
        // For an existing request code, FLAG_UPDATE_CURRENT reuses the PendingIntent and replaces
        // its extras, so re-setting a code moves that alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Before API 31 exact alarms need no special access; from API 31 canScheduleExactAlarms
        // decides. Adhan alarms ignore this flag.
        boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
        try {
            // Adhan alarms are scheduled as alarm clocks; every other reminder
            // is exact when allowed and inexact otherwise.
            if ("adhan".equals(kind)) {
                Intent openApp = new Intent(ctx, MainActivity.class);
                openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Shares the request code, but an activity PendingIntent does not collide with the
                // broadcast one.
                PendingIntent show = PendingIntent.getActivity(ctx, requestCode, openApp,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(whenMs, show), pi);
            } else if (exact) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi);
            }
        } catch (SecurityException se) {
            // A SecurityException from the exact or alarm-clock call falls back to an inexact
            // alarm for the same PendingIntent; other exceptions reach the caller.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi);
        }
    }

    /**
     * Clears 40 codes per range, which covers base + slot*10 + index for slots 0..3.
     */
    private static void cancelAll(Context ctx, AlarmManager am) {
        for (int id = ID_PRAYER_BASE; id < ID_PRAYER_BASE + 40; id++)
            cancel(ctx, am, id);
        for (int id = ID_ADHAN_BASE; id < ID_ADHAN_BASE + 40; id++)
            cancel(ctx, am, id);
        for (int id = ID_WINDOW_BASE; id < ID_WINDOW_BASE + 40; id++)
            cancel(ctx, am, id);
        for (int id = ID_NIGHT_BASE; id < ID_NIGHT_BASE + 40; id++)
            cancel(ctx, am, id);
        for (int id = ID_ADHKAR_BASE; id < ID_ADHKAR_BASE + 40; id++)
            cancel(ctx, am, id);
        cancel(ctx, am, ID_REFRESH);
        cancel(ctx, am, ID_DAILY);
        cancel(ctx, am, ID_KAHF);
    }

    /** Cancel the alarm with the given request code and its PendingIntent. */
    private static void cancel(Context ctx, AlarmManager am, int requestCode) {
        // A bare Intent matches the armed alarms because extras are ignored in matching; if none
        // exists, FLAG_UPDATE_CURRENT creates one just to cancel it.
        Intent i = new Intent(ctx, ReminderReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup for this code
        // returns null.
        pi.cancel();
    }
}
