/*
 * Creates the app's notification channels and posts reminder and adhan notifications. post and
 * postAdhan each set up channels before notifying, so the target channel exists even if setup
 * never ran elsewhere. Every notification opens MainActivity with a "hash" extra naming the screen
 * to show. The adhan channel id carries the current voice; ensureAdhanSoundChannel deletes older
 * ids, rebuilds the channel when its sound is missing and records the outcome under adhan.* keys
 * in Reminders.prefs.
 */
package com.draritix.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

/**
 * Notification channels + posting. Prayer / reading / adhkar use the default
 * sound; the salawat channel is MUTED at the channel level.
 */
final class Notifier {
    private Notifier() {}

    static final String CH_PRAYER = "prayer";
    static final String CH_READING = "reading";
    static final String CH_SALAWAT = "salawat";

    /** "صوت الأذان" — base id of the importance HIGH adhan sound channel;
     *  the channel actually used adds the voice (see soundChannelId). */
    static final String CH_ADHAN_SOUND = "adhan_sound_v2";
    /** Legacy sound channels — deleted when found. */
    private static final String[] LEGACY_SOUND_CHANNELS = {"adhan_sound", "adhan_sound_v1"};
    /** Morning and evening adhkar reminders. */
    static final String CH_ADHKAR = "adhkar";
    /** fixed id for the adhan notification, so a new one replaces the old. */
    static final int ID_ADHAN_FALLBACK = 9101;

    /** Call once (idempotent). No-op pre-Oreo. */
    static void ensureChannels(Context ctx) {
        // Below API 26 channels do not exist; post and postAdhan set sound and vibration on each
        // notification instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm =
                ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel p = new NotificationChannel(CH_PRAYER,
                "تذكير الصلاة", NotificationManager.IMPORTANCE_DEFAULT);
        p.setDescription("تنبيه قبل كل صلاة بالوقت الذي تختاره");
        NotificationChannel r = new NotificationChannel(CH_READING,
                "تذكير الورد", NotificationManager.IMPORTANCE_DEFAULT);
        r.setDescription("تذكير يومي بورد القراءة");
        // SILENT: no sound, vibration, lights or badge.
        NotificationChannel s = new NotificationChannel(CH_SALAWAT,
                "الصلاة على النبي", NotificationManager.IMPORTANCE_DEFAULT);
        s.setDescription("رسالة كل ساعة، وكل نص ساعة يوم الجمعة");
        s.setSound(null, null);
        s.enableVibration(false);
        s.enableLights(false);
        s.setShowBadge(false);
        NotificationChannel d = new NotificationChannel(CH_ADHKAR,
                "أذكار الصباح والمساء", NotificationManager.IMPORTANCE_DEFAULT);
        d.setDescription("تذكير مرة واحدة في كل وقت: بعد الفجر وقبل الشروق، "
                + "وبعد العصر وقبل المغرب");
        d.setShowBadge(false);
        // Creating an existing channel keeps its sound and importance, so this can run before
        // every post without undoing the user's channel settings.
        nm.createNotificationChannel(d);
        nm.createNotificationChannel(p);
        nm.createNotificationChannel(r);
        nm.createNotificationChannel(s);
        ensureAdhanSoundChannel(ctx);
    }

    static void cancel(Context ctx, int id) {
        try {
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(id);
        } catch (Throwable ignore) {}
    }

    static void post(Context ctx, int id, String channel,
                     String title, String text, String hash) {
        // An accent of 0 means no colour is applied.
        post(ctx, id, channel, title, text, hash, 0);
    }

    /** accent: notification colour (ARGB), 0 = plain. */
    static void post(Context ctx, int id, String channel,
                     String title, String text, String hash, int accent) {
        ensureChannels(ctx);
        NotificationManager nm = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A null or empty hash adds no extra, so the activity opens with no target screen.
        if (hash != null && hash.length() > 0) open.putExtra("hash", hash);
        // The notification id doubles as the request code, so each id keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras when the same id is posted again.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
            PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(ctx, channel)
            : new Notification.Builder(ctx);
        b.setContentTitle(title)
         .setContentText(text)
         .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setAutoCancel(true)
         .setContentIntent(pi)
         .setWhen(System.currentTimeMillis());
        // On API 26+ the channel decides sound and vibration; these defaults only matter on older
        // versions.
        if (Build.VERSION.SDK_INT < 26) {
            b.setDefaults(Notification.DEFAULT_SOUND
                | Notification.DEFAULT_VIBRATE);
        }
        if (accent != 0) {
            b.setColor(accent);
            if (Build.VERSION.SDK_INT >= 26) b.setColorized(true);
        }
        // Any failure while building or posting is swallowed, so the caller sees no error and
        // simply no notification appears.
        try { nm.notify(id, b.build()); } catch (Throwable t) {
            // fail silent
        }
    }

    /**
     * The exact-time adhan notification, posted on the voice-specific
     * adhan sound channel.
     */
    static void postAdhan(Context ctx, int prayerIdx) {
        try {
            ensureAdhanSoundChannel(ctx);                 // migrate legacy channel first

            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // An out-of-range index falls back to a generic word in the Arabic title.
            String prayer = prayerIdx >= 0 && prayerIdx < PrayerMath.NAMES.length
                    ? PrayerMath.NAMES[prayerIdx] : "الصلاة";

            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("hash", "#/prayer");
            // Request code 9101 matches the notification id, so repeated adhans reuse one
            // PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(ctx, ID_ADHAN_FALLBACK, open,
                PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT);

            // Must match the id ensureAdhanSoundChannel just created, because both come from the
            // current voice.
            String channelId = soundChannelId(ctx);

            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, channelId)
                : new Notification.Builder(ctx);
            // Lang.t receives both strings, so the English name is looked up even when the Arabic
            // title is chosen.
            b.setContentTitle(Lang.t(ctx, "الأذان — " + prayer,
                        "Adhan — " + NextPrayer.prayerName(ctx, prayerIdx)))
             .setContentText(Lang.t(ctx, "الله أكبر", "Allahu akbar"))
             .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
             .setCategory(Notification.CATEGORY_ALARM)
             .setVisibility(Notification.VISIBILITY_PUBLIC)
             .setAutoCancel(true)
             .setContentIntent(pi)
             .setWhen(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT < 26) {
                b.setDefaults(Notification.DEFAULT_SOUND
                    | Notification.DEFAULT_VIBRATE);
            }

            nm.notify(ID_ADHAN_FALLBACK, b.build());
        } catch (Throwable t) {
            // fail silent
        }
    }

    /** Channels freeze their sound at creation → version the id with the voice
     *  so a voice change gets a channel with the right sound. */
    static String soundChannelId(Context ctx) {
        // Example: voice 2 gives "adhan_sound_v2_2"; changing the voice yields a new id and so a
        // new channel with the matching sound. After one rebuild it is "adhan_sound_v2_2_r1".
        int rebuilt = Reminders.prefs(ctx).getInt("adhan.channelRebuilt", 0);
        return CH_ADHAN_SOUND + "_" + Adhan.voice(ctx) + (rebuilt > 0 ? "_r" + rebuilt : "");
    }

    /** Creates the adhan sound channel for the current voice (rebuilding it
     *  if it lost its sound) and records its state in the preferences. */
    static void ensureAdhanSoundChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm =
                ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        try {
            // remove the legacy sound channels
            for (String old : LEGACY_SOUND_CHANNELS) {
                // Looked up first so that only channels which actually exist are deleted.
                if (nm.getNotificationChannel(old) != null)
                    nm.deleteNotificationChannel(old);
            }
            // the unversioned base channel is no longer used
            if (nm.getNotificationChannel(CH_ADHAN_SOUND) != null)
                nm.deleteNotificationChannel(CH_ADHAN_SOUND);
            // Ids from earlier voices are not removed here; only the legacy ids and the base id
            // are cleared.
            String id = soundChannelId(ctx);
            NotificationChannel existing = nm.getNotificationChannel(id);
            // A channel that still has a sound is left as it is, keeping whatever the user set,
            // and only its state is recorded.
            if (existing != null && existing.getSound() != null) {
                // healthy channel — record its sound state
                Reminders.prefs(ctx).edit()
                    .putBoolean("adhan.channelSound", true)
                    .putString("adhan.channelId", id).apply();
                return;
            }
            // A channel whose sound is now null cannot get a sound back by being created again,
            // and a deleted id that is created again gets its old settings back, so it is deleted
            // and rebuilt under the next id.
            if (existing != null) {                       // exists, sound stripped: rebuild
                nm.deleteNotificationChannel(id);
                Reminders.prefs(ctx).edit().putInt("adhan.channelRebuilt",
                        Reminders.prefs(ctx).getInt("adhan.channelRebuilt", 0) + 1).apply();
                id = soundChannelId(ctx);
            }
            int voice = Adhan.voice(ctx);
            NotificationChannel ch = new NotificationChannel(id,
                    Lang.t(ctx, "الأذان بالصوت", "Adhan with sound"),
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(Lang.t(ctx, "صوت الأذان عند دخول وقت الصلاة",
                    "The adhan sounding when the prayer time arrives"));
            // Builds an android.resource URI from the package name and the raw resource id for
            // this voice.
            Uri snd = Uri.parse("android.resource://" + ctx.getPackageName()
                    + "/" + Adhan.rawRes(ctx, voice));
            // Alarm usage makes the adhan play as alarm audio rather than as an ordinary
            // notification sound.
            ch.setSound(snd, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            ch.enableVibration(false);
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
            // The channel is read back to confirm the sound stuck. The stored flag, id, URI and
            // voice then show the actual channel state, and channelSound is false if the sound was
            // dropped.
            NotificationChannel after = nm.getNotificationChannel(id);
            boolean ok = after != null && after.getSound() != null;
            Reminders.prefs(ctx).edit()
                    .putBoolean("adhan.channelSound", ok)
                    .putString("adhan.channelId", id)
                    .putString("adhan.channelUri", snd.toString())
                    .putInt("adhan.channelVoice", voice)
                    .apply();
        } catch (Throwable t) {
            // leave the channel as-is
        }
    }
}
