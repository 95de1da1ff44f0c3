/*
 * Plays a timed launch sequence on a custom View and then opens MainActivity exactly once.
 * SplashView decodes all bitmaps up front. onDraw measures elapsed time from the first drawn frame
 * and keeps requesting redraws, drawing the basmala with a right-to-left wipe and fade, then the
 * book frames, still image or icon. When elapsed time reaches TOTAL, onDraw calls launchMain, and
 * the launched flag turns any later call into a no-op.
 */
package com.draritix.quran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

/**
 * Launch animation: the basmala revealed by a wipe and faded out, then a book
 * animation from precomputed frames (or a still image / the icon as fallback).
 * Every asset/frame is decoded independently and missing ones are skipped, so
 * the splash never blanks or crashes. MainActivity is started at the end.
 */
public class SplashActivity extends Activity {

    /**
     * Timeline in ms from the first frame: wipe 0–1350, full opacity until 1450, fade out
     * 1450–1600, book progress 1600–3000, then launch at the first frame at or after 3400.
     */
    static final long BOOK_END = 3000L;          // book frames play 1.6s..3.0s
    static final long B_END = 1350L;             // basmala wipe completes
    static final long B_FADE = 1600;             // basmala fully faded out
    static final long B_HOLD = 1450;             // basmala starts fading
    static final long GAP = 1600L;
    static final long TOTAL = 3400;
    /**
     * Opaque ARGB background filled at the start of every frame.
     */
    static final int FIELD = 0xFF0A1024;

    /**
     * Set by the first launchMain call, so MainActivity is started once.
     */
    private boolean launched;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Restored from saved state → never replay the splash.
        if (b != null) {
            launchMain();
            return;
        }
        setContentView(new SplashView(this));
    }

    /**
     * finish runs even if starting MainActivity throws, so the splash always closes.
     */
    void launchMain() {
        if (launched) return;        // exactly one exit
        launched = true;
        try {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Throwable ignored) {
        }
        finish();
    }

    /**
     * Limits progress, alpha and wipe fractions to 0..1.
     */
    private static float clamp(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private class SplashView extends View {

        /**
         * Frames are looked up by the names splash_book_00 to splash_book_29.
         */
        private static final int FRAMES = 30;

        private final Bitmap basmala;
        private final Bitmap icon;
        private final Bitmap bookStill;
        private final Bitmap[] bookFrames;   // null if no frame could be loaded
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF dst = new RectF();
        private long t0 = -1;

        SplashView(Context ctx) {
            super(ctx);
            basmala = BitmapFactory.decodeResource(getResources(), R.drawable.basmala);
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.splash_icon);
            bookStill = BitmapFactory.decodeResource(getResources(), R.drawable.splash_book_still);
            Bitmap[] frames = new Bitmap[FRAMES];
            int loaded = 0;
            for (int i = 0; i < FRAMES; i++) {
                // Two-digit suffix: i = 7 gives "07" and i = 12 gives "12".
                String no = i < 10 ? ("0" + i) : String.valueOf(i);
                int id = getResources().getIdentifier(
                        "splash_book_" + no, "drawable", getPackageName());
                // getIdentifier returns 0 for an unknown name and decodeResource can yield null;
                // either way the slot stays null.
                if (id != 0) {
                    Bitmap f = BitmapFactory.decodeResource(getResources(), id);
                    if (f != null) {
                        frames[i] = f;
                        loaded++;
                    }
                }
            }
            // No frames => still image fallback.
            bookFrames = loaded > 0 ? frames : null;
        }

        @Override
        protected void onDraw(Canvas c) {
            long now = SystemClock.uptimeMillis();
            // Time starts at the first draw, not at creation.
            if (t0 < 0) t0 = now;
            float s = now - t0;
            float w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h * 0.47f;

            c.drawColor(FIELD);

            if (basmala != null && s < B_FADE) {
                // Wipe reveal: a clip sweeping right→left.
                float wipe = clamp(s / B_END);
                // Example: s = 1525 gives 1 - (75 / 150) = 0.5 opacity.
                float alpha = s < B_HOLD ? 1f : (1f - clamp((s - B_HOLD) / (B_FADE - B_HOLD)));
                drawBasmala(c, cx, cy, w, wipe, alpha);
            }
            if (s >= B_FADE) {
                float t = s - B_FADE;
                // Progress spans 1400 ms, and arrive fades the book in over its first 260 ms; at s
                // = 2300, t is 700, progress is 0.5 and arrive is 1.
                drawBook(c, cx, cy, w, clamp(t / (BOOK_END - B_FADE)),
                        clamp(t / 260f));
            }
            if (s < TOTAL) {
                postInvalidateOnAnimation();
            } else if (!launched) {
                launchMain();
            }
        }

        private void drawBasmala(Canvas c, float cx, float cy, float w, float wipe,
                                 float alpha) {
            float dw = w * 0.92f;
            // Scales to 92% of the view width, keeping the bitmap's aspect ratio.
            float dh = dw * basmala.getHeight() / basmala.getWidth();
            dst.set(cx - dw / 2, cy - dh / 2, cx + dw / 2, cy + dh / 2);
            p.setAlpha((int) (255 * clamp(alpha)));
            c.save();
            // The clip's left edge starts at the right edge and moves left as wipe grows to 1, so
            // the image appears from the right.
            c.clipRect(dst.right - dst.width() * clamp(wipe), dst.top,
                    dst.right, dst.bottom);
            c.drawBitmap(basmala, null, dst, p);
            c.restore();
        }

        private void drawBook(Canvas c, float cx, float cy, float w, float prog,
                              float arrive) {
            if (bookFrames == null) {
                if (bookStill != null) {
                    float dw = w * 0.62f;
                    float dh = dw * bookStill.getHeight() / bookStill.getWidth();
                    dst.set(cx - dw / 2, cy - dh / 2, cx + dw / 2, cy + dh / 2);
                    p.setAlpha((int) (255 * clamp(arrive)));
                    c.drawBitmap(bookStill, null, dst, p);
                } else {
                    drawIcon(c, cx, cy, w, arrive);
                }
                return;
            }
            // Example: progress 0.5 gives floor(0.5 * 29) = 14, and progress 1 gives the last
            // frame, 29.
            int fi = (int) Math.floor(clamp(prog) * (FRAMES - 1));
            if (fi < 0) fi = 0;
            if (fi > FRAMES - 1) fi = FRAMES - 1;
            Bitmap f = bookFrames[fi];
            // Frame absent: fall back to the nearest earlier frame.
            while (f == null && fi > 0) f = bookFrames[--fi];
            // Reached when the chosen frame and every earlier one failed to load.
            if (f == null) {
                drawIcon(c, cx, cy, w, arrive);
                return;
            }
            float dw = w * 0.62f;
            float dh = dw * f.getHeight() / f.getWidth();
            dst.set(cx - dw / 2, cy - dh / 2, cx + dw / 2, cy + dh / 2);
            p.setAlpha((int) (255 * clamp(arrive)));
            c.drawBitmap(f, null, dst, p);
        }

        private void drawIcon(Canvas c, float cx, float cy, float w, float a) {
            // Drawn as a square at 62% of the width, whatever the icon's own aspect ratio.
            float sz = w * 0.62f;
            dst.set(cx - sz / 2, cy - sz / 2, cx + sz / 2, cy + sz / 2);
            p.setAlpha((int) (255 * clamp(a)));
            c.drawBitmap(icon, null, dst, p);
        }
    }
}
