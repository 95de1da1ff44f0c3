/*
 * The adhan's voices and its per-prayer switches. The voices are the raw resources adhan_1 and
 * adhan_2, numbered 0 and 1; the chosen voice and the switches live in Reminders.prefs beside the
 * adhan.* channel state that Notifier records there. open hands a prepared MediaPlayer to the
 * preview and to AdhanService, which start it themselves. armAll arms each switched-on prayer's
 * next adhan under the request code that reschedule gives it, and nextArmed tells whether the
 * nearest adhan really has an alarm.
 */
package com.draritix.quran;

import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * الأذان: الأصوات ومفاتيح كل صلاة.
 */
final class Adhan {
    private static final String TAG = "Adhan";

    /** Voice index -> raw resource. */
    private static final int[] RAW = {R.raw.adhan_1, R.raw.adhan_2};

    private Adhan() {}

    static int count(Context ctx) {
        return RAW.length;
    }

    static boolean isRaw(Context ctx, int voice) {
        return voice >= 0 && voice < RAW.length;
    }

    static int rawRes(Context ctx, int voice) {
        return RAW[isRaw(ctx, voice) ? voice : 0];
    }

    static int voice(Context ctx) {
        return Reminders.prefs(ctx).getInt("adhan.voice", 0);
    }

    /** A voice out of range is not stored. */
    static void setVoice(Context ctx, int voice) {
        if (isRaw(ctx, voice)) Reminders.prefs(ctx).edit().putInt("adhan.voice", voice).apply();
    }

    /** The adhan switch of prayer index 0-5 (PrayerMath.KEYS order), off until set. */
    static boolean on(Context ctx, int prayer) {
        return Reminders.prefs(ctx).getBoolean("adhan.p" + prayer, false);
    }

    static void set(Context ctx, int prayer, boolean on) {
        Reminders.prefs(ctx).edit().putBoolean("adhan.p" + prayer, on).apply();
    }

    /**
     * A prepared player for the voice, not started; onError runs when playback fails later. Null
     * when the voice cannot be opened.
     */
    static MediaPlayer open(Context ctx, int voice, AudioAttributes aa,
                            MediaPlayer.OnCompletionListener onCompletion, final Runnable onError) {
        if (!isRaw(ctx, voice)) return null;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(aa);
            mp.setDataSource(ctx, Uri.parse("android.resource://" + ctx.getPackageName()
                    + "/" + rawRes(ctx, voice)));
            mp.setOnCompletionListener(onCompletion);
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer p, int what, int extra) {
                    onError.run();
                    return true;
                }
            });
            mp.prepare();
            return mp;
        } catch (Throwable t) {
            Log.w(TAG, "open " + voice, t);
            try { mp.release(); } catch (Throwable ignore) {}
            return null;
        }
    }

    /** {time, prayer index} of the next adhan when an alarm for it is armed, else null. */
    static long[] nextArmed(Context ctx, long now) {
        long[] n = Reminders.nextAdhan(ctx, now);
        return n != null && armed(ctx, n) ? new long[]{n[0], n[1]} : null;
    }

    /** Whether an alarm is armed for n, a {time, prayer, code} from Reminders.nextAdhan. */
    static boolean armed(Context ctx, long[] n) {
        return Reminders.existingAdhanAlarm(ctx, (int) n[1], (int) n[2]) != null;
    }

    /**
     * Arms the next adhan of every prayer whose adhan is on. A switched-off prayer's alarm is left
     * to reschedule's cancelAll, which both callers run next.
     */
    static void armAll(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            boolean[] armed = new boolean[6];
            long t = System.currentTimeMillis();
            // Walks the coming adhans in time order; the first of each prayer is its next one.
            // nextAdhan wants a time more than 30 s past t, so t = at - 30 s moves past at.
            for (int k = 0; k < 15; k++) {
                long[] n = Reminders.nextAdhan(ctx, t);
                if (n == null) break;
                int i = (int) n[1];
                if (!armed[i]) {
                    Reminders.set(ctx, am, (int) n[2], n[0], "adhan", i, 0);
                    armed[i] = true;
                }
                t = n[0] - 30000L;
            }
        } catch (Throwable t) {
            Log.w(TAG, "armAll", t);
        }
    }
}
