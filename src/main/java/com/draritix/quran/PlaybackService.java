/*
 * Runs recitation playback as a foreground service that shows a media notification and publishes a
 * MediaSession for lock-screen, headset and system controls. Every control, whether a session
 * callback or a notification button, ends up in dispatch as a short action word sent to the static
 * host. Title, subtitle and playing state arrive as extras on start intents and live in fields.
 * onStartCommand stores them, then rebuilds the notification and session state from them. No
 * binding is used: callers start the service to update it and call stop to end it.
 */
package com.draritix.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

/**
 * خدمة التلاوة الأمامية مع MediaSession أصلية.
 * أوامر الوسائط تُمرَّر إلى host ثابت بدلاً من ربط الخدمة.
 */
public class PlaybackService extends Service {

    /**
     * Notification channel id; it is registered on API 26+ and passed to the notification builder.
     */
    static final String CHANNEL = "playback";

    /**
     * Receiver of media actions, which are the plain strings play, pause, next, prev and stop, or
     * whatever action extra a start intent carries.
     */
    public interface Host {
        void onMediaAction(String action);
    }

    /**
     * Shared across the process and set independently of the service lifecycle, so actions that
     * arrive while it is null are dropped silently.
     */
    static Host host;

    static void setHost(Host h) { host = h; }

    private MediaSession session;
    private String title = "", subtitle = "";
    /**
     * Defaults to true so the first notification shows a pause button and is ongoing until an
     * intent says otherwise.
     */
    private boolean playing = true;

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service exists.
     */
    static PlaybackService instance;

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        session = new MediaSession(this, "RuknPlayback");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay()            { dispatch("play"); }
            @Override public void onPause()           { dispatch("pause"); }
            @Override public void onSkipToNext()      { dispatch("next"); }
            @Override public void onSkipToPrevious()  { dispatch("prev"); }
            @Override public void onStop()            { dispatch("stop"); }
        });
        // The session must be active before it receives media-button and transport callbacks.
        session.setActive(true);
    }

    /**
     * Exceptions thrown by the host are swallowed so a failing handler cannot crash the service
     * callback or start command.
     */
    private void dispatch(String action) {
        if (host != null) {
            try { host.onMediaAction(action); } catch (Throwable ignored) {}
        }
    }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            String action = i.getStringExtra("action");
            // A stop action ends the service without forwarding to the host or posting a
            // notification.
            if ("stop".equals(action)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // أزرار الإشعار تصل هنا عبر actionIntent
            if (action != null) dispatch(action);
            // hasExtra guards mean an intent carrying only an action keeps the previous title,
            // subtitle and playing state; an explicit null title is tolerated later by
            // buildNotification.
            if (i.hasExtra("title"))    title = i.getStringExtra("title");
            if (i.hasExtra("subtitle")) subtitle = i.getStringExtra("subtitle");
            if (i.hasExtra("playing"))  playing = i.getBooleanExtra("playing", true);
        }
        // Called on every start, including button taps, so the notification always reflects the
        // current fields.
        startForeground(41, buildNotification());
        updateState();
        return START_NOT_STICKY;
    }

    private void updateState() {
        if (session == null) return;
        MediaMetadata.Builder md = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle);
        session.setMetadata(md.build());

        // Every transport action is advertised regardless of state, so the system can offer play,
        // pause, skip and stop at any time.
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP;
        // The position is unknown and speed is 1, so only the playing or paused state is
        // meaningful to controllers.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }

    /**
     * Extras are ignored when PendingIntents are matched, so each button needs its own request
     * code; FLAG_UPDATE_CURRENT then lets the play and pause button, which share code 2, switch
     * their action extra.
     */
    private PendingIntent actionIntent(String action, int req) {
        Intent i = new Intent(this, PlaybackService.class);
        i.putExtra("action", action);
        return PendingIntent.getService(this, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        // The channel is created on every build; on API 26+ a notification on an unregistered
        // channel would not be shown.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "التلاوة",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // An empty or null title falls back to the app's name so the notification never shows a
        // blank heading.
        b.setContentTitle(title == null || title.isEmpty() ? "رَتِّل" : title)
                .setContentText(subtitle == null ? "" : subtitle)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentPi)
                .setOngoing(playing)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(null, "السابق", actionIntent("prev", 1)).build())
                .addAction(new Notification.Action.Builder(null, playing ? "إيقاف مؤقت" : "تشغيل",
                        actionIntent(playing ? "pause" : "play", 2)).build())
                .addAction(new Notification.Action.Builder(null, "التالي", actionIntent("next", 3)).build());
        // Indexes 0, 1 and 2 are the three actions added above, in the order previous, play or
        // pause, next.
        if (session != null) {
            b.setStyle(new Notification.MediaStyle()
                    .setMediaSession(session.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2));
        }
        return b.build();
    }

    @Override public void onDestroy() {
        // Deactivating and releasing the session frees it for other apps; setting it to null makes
        // a late updateState return early.
        if (session != null) { session.setActive(false); session.release(); session = null; }
        instance = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }  // لا ربط: host ثابت

    /** إيقاف الخدمة من الخارج */
    static void stop(Context ctx) {
        // Exceptions from stopService are swallowed, so this call never throws.
        try { ctx.stopService(new Intent(ctx, PlaybackService.class)); } catch (Throwable ignored) {}
    }
}
