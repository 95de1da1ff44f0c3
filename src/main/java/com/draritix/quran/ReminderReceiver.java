/*
 * Handles every scheduled alarm broadcast, choosing behavior from the kind extra. Each kind posts
 * its notification through Notifier and, for most kinds, asks Reminders, Salawat or NextPrayer to
 * schedule the next alarm. Notification ids use separate ranges per kind, so different reminders
 * do not replace each other. Adhan playback runs on a worker thread kept alive by goAsync. Morning
 * and evening adhkar are limited to once per day per period using a stamp stored in preferences.
 */
package com.draritix.quran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * منفّذ التنبيهات: يوزّع الإنذارات حسب النوع "kind" ويعيد الجدولة.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        final String kind = intent.getStringExtra("kind");
        // Broadcasts without a kind are ignored.
        if (kind == null) return;
        // Refresh kinds only rebuild schedules and post nothing themselves.
        if ("refresh".equals(kind)) { Reminders.reschedule(ctx); return; }
        if ("nextprayer".equals(kind)) { NextPrayer.refresh(ctx); return; }
        if ("salawat".equals(kind)) {
            Salawat.post(ctx);
            Salawat.scheduleNext(ctx);
            return;
        }
        if ("daily".equals(kind)) {
            Notifier.post(ctx, 901, Notifier.CH_READING, "وردك اليوم",
                    "افتح رَتِّل واقرأ وردك", "");
            // Only the next daily reminder is scheduled here, instead of a full reschedule.
            Reminders.scheduleNextDaily(ctx);
            return;
        }
        if ("kahf".equals(kind)) {
            Notifier.post(ctx, 902, Notifier.CH_READING,
                    Lang.t(ctx, "سورة الكهف", "Surat Al-Kahf"),
                    Lang.t(ctx, "يوم الجمعة — اقرأ سورة الكهف",
                        "Friday — read Surat Al-Kahf"), "#/s/18/1");
            Reminders.reschedule(ctx);
            return;
        }
        if ("adhkar".equals(kind)) {
            int period = intent.getIntExtra("prayer", 0);
            SharedPreferences prf = Reminders.prefs(ctx);
            // If adhkar are disabled, nothing is posted, but alarms are still rescheduled so the
            // chain continues.
            if (!prf.getBoolean("adhkar", true)) { Reminders.reschedule(ctx); return; }
            Calendar c = Calendar.getInstance();
            // The year and day of year form a per-day stamp; a matching stored stamp means this
            // period was already shown today.
            String today = c.get(Calendar.YEAR) + "-" + c.get(Calendar.DAY_OF_YEAR);
            String key = "adhkarLast" + period;
            if (today.equals(prf.getString(key, ""))) { Reminders.reschedule(ctx); return; }
            // The stamp is written before posting, so a duplicate alarm on the same day is
            // skipped.
            prf.edit().putString(key, today).apply();
            int idx = Adhkar.pick(period);
            String title = period == 0
                    ? Lang.t(ctx, "أذكار الصباح", "Morning adhkar")
                    : Lang.t(ctx, "أذكار المساء", "Evening adhkar");
            // Ids 9200 and 9201 keep the morning and evening notices separate.
            Notifier.post(ctx, 9200 + period, Notifier.CH_ADHKAR, title,
                    Adhkar.TEXT[idx] + " · " + Adhkar.SRC[idx], "#/tasbih");
            Reminders.reschedule(ctx);
            return;
        }
        if ("adhan".equals(kind)) {
            final int idx = intent.getIntExtra("prayer", 0);
            // Prayer indexes follow the six-entry order of PrayerMath.KEYS.
            if (idx < 0 || idx > 5) return;
            // تشغيل الأذان على خيط عمل مع إبقاء المستقبِل حياً عبر goAsync
            final Context app = ctx.getApplicationContext();
            // goAsync stops the broadcast from finishing on return; finish in the finally block
            // releases it even when starting the service throws.
            final BroadcastReceiver.PendingResult pr = goAsync();
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        boolean ok = intent.getBooleanExtra("test", false)
                                ? AdhanService.startTest(app) : AdhanService.start(app, idx);
                        // If the adhan service does not start, a plain adhan notification is
                        // posted instead.
                        if (!ok) Notifier.postAdhan(app, idx);
                        AdhanDiag.log(app, ok ? "adhan" : "adhan-fallback", idx, true);
                        Reminders.reschedule(app);
                    } catch (Throwable ignored) {
                    } finally {
                        pr.finish();
                    }
                }
            }).start();
            return;
        }
        if ("night".equals(kind)) {
            final int t = intent.getIntExtra("prayer", 0);
            // Indexes 0–2 select the three thirds of the night; the current time is shown in the
            // body.
            if (t < 0 || t > 2) return;
            String[] ar = {"الثلث الأول من الليل", "الثلث الثاني من الليل", "الثلث الثالث من الليل"};
            String[] en = {"first third of the night", "second third of the night", "last third of the night"};
            String hhmm = DateFormat.getTimeFormat(ctx).format(new Date(System.currentTimeMillis()));
            String title = Lang.t(ctx, "بدأ " + ar[t], "The " + en[t] + " has begun");
            String body = t == 2
                    ? Lang.t(ctx, "الوقت " + hhmm + " — وقت التهجد", "Time " + hhmm + " — the time for tahajjud")
                    : Lang.t(ctx, "الوقت " + hhmm, "Time " + hhmm);
            // لون مميز لكل ثلث من الليل
            int accent = t == 0 ? 0xFFF0904A : t == 1 ? 0xFFECD05A : 0xFF56B57E;
            // Ids 600–602 are separate from the prayer, window and adhan ranges.
            Notifier.post(ctx, 600 + t, Notifier.CH_PRAYER, title, body, "#/prayer", accent);
            return;
        }
        if ("window".equals(kind)) {
            int t = intent.getIntExtra("prayer", 0);
            if (t < 0 || t > 5) return;
            // تذكير قبل خروج وقت الصلاة بنصف ساعة
            String ar = PrayerMath.NAMES[t];
            String en = NextPrayer.prayerName(ctx, t);
            // Ids 500–505, one per prayer, so each end-of-window reminder replaces only its own
            // earlier notice.
            Notifier.post(ctx, 500 + t, Notifier.CH_PRAYER,
                    Lang.t(ctx, "باقي نصف ساعة على خروج وقت " + ar, "30 minutes left before " + en + " ends"),
                    Lang.t(ctx, "صلِّ قبل أن يخرج الوقت", "Pray before the time ends"), "#/prayer");
            return;
        }
        if ("prayer".equals(kind)) {
            int t = intent.getIntExtra("prayer", 0);
            // Lead is in minutes, default 10. A positive lead gives a "coming soon" text; zero or
            // less gives a "time has come" text.
            int lead = intent.getIntExtra("lead", 10);
            if (t < 0 || t > 5) return;
            String ar = PrayerMath.NAMES[t];
            String en = NextPrayer.prayerName(ctx, t);
            String title = lead > 0
                    ? Lang.t(ctx, "قبل " + ar + " بـ " + arabic(lead) + " دقيقة", en + " in " + lead + " minutes")
                    : Lang.t(ctx, "حان وقت " + ar, "It is time for " + en);
            String body = lead > 0
                    ? Lang.t(ctx, "استعد للصلاة", "Get ready for prayer")
                    : Lang.t(ctx, "الله أكبر", "Allahu akbar");
            // Ids 100–105 are shared by the early and on-time notices for the same prayer, so the
            // later one replaces the earlier.
            Notifier.post(ctx, 100 + t, Notifier.CH_PRAYER, title, body, "#/prayer");
        }
    }

    /**
     * Each decimal digit is mapped to the Arabic-Indic digit at that index, so 15 becomes ١٥;
     * every character must be 0–9.
     */
    private static String arabic(int n) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(n).toCharArray()) {
            sb.append("٠١٢٣٤٥٦٧٨٩".charAt(c - '0'));
        }
        return sb.toString();
    }
}
