/*
 * Keeps the last-read ayah (sura and ayah numbers, its text and a reference) in the "lastread"
 * preferences and mirrors it in one silent notification with ID 4101 that opens the app at that
 * ayah. save and setEnabled write the preferences, then call show or hide. show checks the switch,
 * the stored text and the permission before posting, and records its one-word outcome and the
 * time. status reads the same preferences back as JSON.
 */
package com.draritix.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

public class LastReadNotifier {
    static final String PREFS = "lastread";
    static final int ID = 4101;
    static final String CHANNEL = "last_read2";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        // Enabled by default when "on" has never been written.
        return prefs(c).getBoolean("on", true);
    }

    /** Android 13+ gates every notification behind a runtime permission. */
    static String permission(Context c) {
        // Below API 33 there is no runtime permission, so it reports granted. Any failure during
        // the check reports denied.
        if (Build.VERSION.SDK_INT < 33) return "granted";
        try {
            return c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
        } catch (Throwable t) {
            return "denied";
        }
    }

    /**
     * Create the channel up front: default importance, with no sound, vibration,
     * lights or badge, and public on the lock screen.
     */
    static void ensureChannel(Context c) {
        // Below 26 there are no channels; show sets priority, sound and vibration on the builder
        // instead.
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Returns early when the channel exists. Once created, its sound and importance can
            // only be changed by the user, so the settings below apply on first creation only.
            if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL, "آخر آية",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("آخر آية وقفت عندها، بتظهر على شاشة القفل");
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.enableLights(false);
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignore) {}
    }

    /** Stores the last-read ayah and refreshes the notification when enabled. */
    static void save(Context c, int s, int a, String text, String ref) {
        prefs(c).edit().putInt("s", s).putInt("a", a)
                .putString("text", text).putString("ref", ref).apply();
        // Every save re-posts under the same ID, replacing the earlier notification rather than
        // adding another.
        if (enabled(c)) show(c);
    }

    static void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("on", on).apply();
        // The switch is stored before show runs because show re-reads it. On posts the stored ayah
        // right away; off cancels by ID.
        if (on) show(c); else hide(c);
    }

    static void hide(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID);
        } catch (Throwable ignore) {}
    }

    /**
     * Posts the notification and returns a one-word result either way, also stored
     * with the time of the attempt. Never throws.
     */
    static String show(Context c) {
        String result;
        try {
            // Checks run in order and the first that fails names the result: "off", "empty",
            // "no-permission", "no-manager". Otherwise the result is "posted", or "error:" plus
            // the exception's class name.
            if (!enabled(c)) { result = "off"; }
            else {
                ensureChannel(c);
                SharedPreferences p = prefs(c);
                String text = p.getString("text", "");
                if (text == null || text.isEmpty()) { result = "empty"; }
                else if (!"granted".equals(permission(c))) { result = "no-permission"; }
                else {
                    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm == null) { result = "no-manager"; }
                    else {
                        // Defaults of 1 apply if text was stored but the numbers were not.
                        int s = p.getInt("s", 1), a = p.getInt("a", 1);
                        String ref = p.getString("ref", "");
                        Intent open = new Intent(c, MainActivity.class);
                        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Example: s=2 and a=255 give the hash "#/s/2/255".
                        open.putExtra("hash", "#/s/" + s + "/" + a);
                        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                        // updates its extras, so a tap opens the latest ayah.
                        PendingIntent pi = PendingIntent.getActivity(c, 1, open,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                                ? new Notification.Builder(c, CHANNEL)
                                : new Notification.Builder(c);
                        // setOnlyAlertOnce keeps repeated posts under the same ID from alerting
                        // again, and setAutoCancel removes the notification once tapped.
                        b.setSmallIcon(R.mipmap.ic_launcher_monochrome)
                         .setContentTitle(Lang.t(c, "آية وقفت عندها", "The ayah you stopped at"))
                         .setContentText(text)
                         // BigTextStyle shows the full ayah in the expanded notification.
                         .setStyle(new Notification.BigTextStyle().bigText(text))
                         .setContentIntent(pi)
                         .setOnlyAlertOnce(true)
                         .setShowWhen(false)
                         .setAutoCancel(true)
                         // PUBLIC shows the ayah text on the lock screen.
                         .setVisibility(Notification.VISIBILITY_PUBLIC);
                        if (ref != null && !ref.isEmpty()) b.setSubText(ref);
                        if (Build.VERSION.SDK_INT >= 26) {
                            b.setCategory(Notification.CATEGORY_STATUS);
                        } else {
                            // No channel exists below 26: importance is a builder field.
                            b.setPriority(Notification.PRIORITY_DEFAULT);
                            b.setSound(null);
                            b.setVibrate(null);
                        }
                        nm.notify(ID, b.build());
                        result = "posted";
                    }
                }
            }
        } catch (Throwable t) {
            result = "error:" + t.getClass().getSimpleName();
            Log.w("Rukn", "lock ayah post", t);
        }
        // The outcome and time are written even after an error. This has its own try, so a storage
        // failure cannot make show throw.
        try {
            prefs(c).edit()
                    .putLong("lastPost", System.currentTimeMillis())
                    .putString("lastResult", result).apply();
        } catch (Throwable ignore) {}
        return result;
    }

    /** A JSON diagnosis of the notification's state. */
    static String status(Context c) {
        try {
            SharedPreferences p = prefs(c);
            String text = p.getString("text", "");
            JSONObject o = new JSONObject();
            o.put("on", enabled(c));
            o.put("perm", permission(c));
            o.put("result", p.getString("lastResult", ""));
            // lastPost 0 with an empty result means show has never run. s and a default to 0 here,
            // unlike 1 in show, so 0 marks a missing value.
            o.put("lastPost", p.getLong("lastPost", 0));
            o.put("has", text != null && !text.isEmpty());
            o.put("s", p.getInt("s", 0));
            o.put("a", p.getInt("a", 0));
            return o.toString();
        } catch (Throwable t) { return "{}"; }
    }
}
