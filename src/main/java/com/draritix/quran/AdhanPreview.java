/*
 * Plays at most one adhan voice at a time as a preview, keeping the player and the sounding voice
 * index in static fields that every caller shares. play toggles: asking again for the voice
 * already sounding stops it, and any other valid voice first stops the current one. Completion,
 * the error callback and any exception all go to stop, which releases the player and resets the
 * index.
 */
package com.draritix.quran;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Preview player for the adhan voices. One shared MediaPlayer; listening
 * to one voice stops whatever was before.
 */
final class AdhanPreview {
    private static final String TAG = "AdhanPreview";
    private static MediaPlayer player;
    /**
     * -1 means nothing is sounding; play compares the requested voice against this to decide
     * between toggling off and switching.
     */
    private static int playing = -1;

    private AdhanPreview() {}

    /** Toggle the voice's preview, stopping any other that is sounding. */
    static void play(Context ctx, int voice) {
        if (voice < 0 || voice >= Adhan.count(ctx)) return;
        if (playing == voice) { stop(); return; }
        stop();
        try {
            final AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            player = Adhan.open(ctx.getApplicationContext(), voice, aa,
                    new MediaPlayer.OnCompletionListener() {
                        @Override public void onCompletion(MediaPlayer mp) { stop(); }
                    },
                    new Runnable() { @Override public void run() { stop(); } });
            if (player != null) {
                // start is called here only for voices Adhan.isRaw reports as raw; for other
                // voices the player from Adhan.open is kept but not started here.
                if (Adhan.isRaw(ctx, voice)) player.start();
                playing = voice;
            }
        } catch (Throwable t) {
            Log.w(TAG, "play", t);
            stop();
        }
    }

    static void stop() {
        try {
            if (player != null) { player.stop(); player.release(); }
        } catch (Throwable ignore) {}
        player = null;
        playing = -1;
    }
}
