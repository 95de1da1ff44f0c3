/*
 * Asks the update server, whose address is the manifest's application meta-data updateUrl, for
 * the newest release as JSON {"version", "url"} and compares its version with the installed
 * versionName, dotted numbers part by part. A newer one opens its url outside the app; otherwise a
 * short note says the app is up to date, or that the check failed. The bridge calls check off the
 * main thread, so the request runs where it is called and the note goes to the main thread.
 */
package com.draritix.quran;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

final class Updater {
    private static final String TAG = "Updater";

    private Updater() {}

    static void check(final Context ctx) {
        String note;
        try {
            String url = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("updateUrl");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            String body;
            try (InputStream in = c.getInputStream()) {
                body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            } finally {
                c.disconnect();
            }
            JSONObject o = new JSONObject(body);
            String installed = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
            if (compare(o.getString("version"), installed) > 0) {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(o.getString("url")))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            note = Lang.t(ctx, "عندك أحدث إصدار", "You have the latest version");
        } catch (Throwable t) {
            Log.w(TAG, "check", t);
            note = Lang.t(ctx, "تعذّر التحقق من التحديث", "Could not check for updates");
        }
        final String text = note;
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
        }});
    }

    /** Dotted versions part by part, a missing part as 0: "1.10" is newer than "1.9". */
    static int compare(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                    i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }
}
