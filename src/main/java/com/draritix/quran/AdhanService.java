/*
 * Plays the configured adhan voice in a foreground service. A start intent carries the prayer
 * index and a test flag. onStartCommand posts the alarm notification through startForeground and
 * then calls play, which vibrates if the ringer is not normal, requests transient audio focus,
 * takes a wake lock and opens the voice through Adhan. Completion, focus loss, playback failure,
 * exceptions and the notification's stop action all end in finish, which releases everything and
 * stops the service. When the voice cannot be opened, Notifier.postAdhan is posted before
 * finishing.
 */
package com.draritix.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Foreground service that plays the adhan voice chosen in Settings at prayer time, showing a
 * full-screen notification with a stop action. It takes transient audio focus on the alarm stream
 * so other playback pauses. If the voice cannot be played, it posts the plain adhan notification
 * instead, so the moment is never silent.
 */
public class AdhanService extends Service {
    private static final String TAG = "AdhanService";
    static final String ACTION_START = "com.draritix.quran.ADHAN_START";
    static final String ACTION_STOP = "com.draritix.quran.ADHAN_STOP";
    static final String CH_ADHAN = "adhan";
    static final int NOTIF_ID = 9100;

    /** True while the adhan is sounding. */
    static volatile boolean running = false;

    private MediaPlayer player;
    private PowerManager.WakeLock wake;
    private AudioManager audio;
    private AudioFocusRequest focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    /** Start the service for a real prayer. Returns false if it could not be started. */
    static boolean start(Context ctx, int prayer) {
        return startWith(ctx, prayer, false);
    }

    /** Start the service as a test run. Returns false if it could not be started. */
    static boolean startTest(Context ctx) {
        // Fixed index 3 with test=true: the title shows the test wording, but the index still
        // reaches play and the Notifier fallback.
        return startWith(ctx, 3, true);
    }

    private static boolean startWith(Context ctx, int prayer, boolean test) {
        Intent i = new Intent(ctx, AdhanService.class);
        i.setAction(ACTION_START);
        i.putExtra("prayer", prayer);
        i.putExtra("test", test);
        try {
            // From API 26 a background start must go through startForegroundService, and the
            // service must then call startForeground soon; onStartCommand does that before
            // anything else. Returns false when the system refuses the start.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "start", t);
            return false;
        }
    }

    static void stop(Context ctx) {
        try {
            Intent i = new Intent(ctx, AdhanService.class);
            i.setAction(ACTION_STOP);
            // Delivered as ACTION_STOP, which onStartCommand hands straight to finish without
            // building a notification; exceptions are logged and swallowed.
            ctx.startService(i);
        } catch (Throwable t) { Log.w(TAG, "stop", t); }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is not a stop, so it falls through and is treated as a non-test start for
        // prayer 0.
        if (ACTION_STOP.equals(intent == null ? null : intent.getAction())) { finish(); return START_NOT_STICKY; }
        int prayer = intent == null ? 0 : intent.getIntExtra("prayer", 0);
        boolean test = intent != null && intent.getBooleanExtra("test", false);
        // startForeground runs on every start, so a repeated start refreshes the notification even
        // when play then returns early.
        startForeground(NOTIF_ID, buildNotification(prayer, test));
        play(prayer);
        return START_NOT_STICKY;
    }

    static boolean isPlaying() {
        return running;
    }

    private void play(final int prayer) {
        // A non-null player means an adhan is already sounding, so no second player, focus request
        // or wake lock is created.
        if (player != null) return;
        // Set before any setup so isPlaying reports true during it; every exit path below reaches
        // finish, which clears it.
        running = true;
        try {
            // Vibrate briefly when the ringer is not in normal mode.
            audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int mode = audio == null ? AudioManager.RINGER_MODE_NORMAL : audio.getRingerMode();
            // Only silent or vibrate mode gets the 800 ms buzz; in normal mode the sound alone
            // marks the moment.
            if (mode != AudioManager.RINGER_MODE_NORMAL) {
                try {
                    Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vib != null) {
                        if (Build.VERSION.SDK_INT >= 26)
                            vib.vibrate(VibrationEffect.createOneShot(800, VibrationEffect.DEFAULT_AMPLITUDE));
                        else vib.vibrate(800);
                    }
                } catch (Throwable ignore) {}
            }
            // Take transient focus on the alarm stream so other playback pauses; losing it stops the adhan.
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override public void onAudioFocusChange(int c) {
                    // Only full or transient loss stops the adhan; a may-duck loss is not in the
                    // list, so playback continues.
                    if (c == AudioManager.AUDIOFOCUS_LOSS || c == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                        finish();
                }
            };
            if (audio != null) {
                AudioAttributes focusAttrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                if (Build.VERSION.SDK_INT >= 26) {
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(focusAttrs)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build();
                    audio.requestAudioFocus(focusRequest);
                } else {
                    audio.requestAudioFocus(focusListener, AudioManager.STREAM_ALARM,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            }
            // Hold the CPU awake while the adhan plays, for at most ten minutes.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rattil:adhan");
                // Not reference-counted, so the single release in finish frees it. The timeout is
                // 10 × 60 × 1000 = 600000 ms, so it lapses by itself if finish never runs.
                wake.setReferenceCounted(false);
                wake.acquire(10 * 60 * 1000L);
            }
            int voice = Adhan.voice(this);
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // The completion listener ends the service when the voice finishes; the Runnable is
            // the failure callback, posting the plain notification before finishing.
            player = Adhan.open(this, voice, aa, new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { finish(); }
            }, new Runnable() {
                @Override public void run() {
                    // Playback failed — post the plain notification so the moment is
                    // never entirely silent, then stop.
                    try { Notifier.postAdhan(AdhanService.this, prayer); } catch (Throwable ignore) {}
                    finish();
                }
            });
            // A null player means there is no playable voice, so the fallback notification is
            // posted immediately.
            if (player == null) { // nothing to play — fall back at once
                Notifier.postAdhan(this, prayer);
                finish();
            } else if (Adhan.isRaw(this, voice)) {
                player.start();
            }
        } catch (Throwable t) {
            Log.w(TAG, "play", t);
            finish();
        }
    }

    private Notification buildNotification(int prayer, boolean test) {
        // An index outside PrayerMath.NAMES gets a generic Arabic label. The English title takes
        // its name from NextPrayer.prayerName instead.
        String name = (prayer >= 0 && prayer < PrayerMath.NAMES.length) ? PrayerMath.NAMES[prayer] : "الصلاة";
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Created only once. Android does not let an app change a channel's sound or
            // importance after creation, so these settings apply only to the first run.
            if (nm != null && nm.getNotificationChannel(CH_ADHAN) == null) {
                // High importance for the full-screen alarm; the adhan player owns the sound,
                // so the channel itself is silent.
                NotificationChannel ch = new NotificationChannel(CH_ADHAN, "الأذان", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("أذان الصلاة في وقتها");
                ch.setSound(null, null); // the playing adhan covers the sound
                ch.enableVibration(false);
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("hash", "#/prayer");
        // Request codes 9100 and 9101 keep the open and stop PendingIntents separate.
        // FLAG_UPDATE_CURRENT refreshes their extras, and FLAG_IMMUTABLE is required from API 31.
        PendingIntent openPi = PendingIntent.getActivity(this, NOTIF_ID, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stop = new Intent(this, AdhanService.class);
        stop.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, NOTIF_ID + 1, stop,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH_ADHAN) : new Notification.Builder(this);
        b.setContentTitle(test ? Lang.t(this, "الأذان — تجربة", "Adhan — test")
                               : Lang.t(this, "الأذان — " + name,
                                        "Adhan — " + NextPrayer.prayerName(this, prayer)))
         .setContentText(Lang.t(this, "الله أكبر", "Allahu akbar"))
         .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setOngoing(true)
         .setCategory(Notification.CATEGORY_ALARM)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setContentIntent(openPi)
         .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,
                 Lang.t(this, "إيقاف الأذان", "Stop the adhan"), stopPi).build());
        // Wrapped so a failure here still returns the notification, just without the full-screen
        // intent.
        try { b.setFullScreenIntent(openPi, true); } catch (Throwable ignore) {}
        return b.build();
    }

    private void finish() {
        // Cleared first so isPlaying turns false even if a release below throws. Each release has
        // its own try so one failure does not skip the rest. Nulling player and wake lock lets a
        // second call pass through harmlessly.
        running = false;
        try { if (player != null) { player.stop(); player.release(); } } catch (Throwable ignore) {}
        player = null;
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignore) {}
        wake = null;
        try {
            if (audio != null) {
                if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
                else if (focusListener != null) audio.abandonAudioFocus(focusListener);
            }
        } catch (Throwable ignore) {}
        // stopForeground(true) removes the foreground notification, and the cancel by NOTIF_ID
        // below removes it by ID as well.
        try { stopForeground(true); } catch (Throwable ignore) {}
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Throwable ignore) {}
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Releases a player still held if the service is destroyed without going through finish.
        try { if (player != null) { player.release(); player = null; } } catch (Throwable ignore) {}
        super.onDestroy();
    }
}
