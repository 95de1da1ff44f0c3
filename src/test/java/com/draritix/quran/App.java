/*
 * Test helpers that stand in for the device. They give the application context, launch
 * MainActivity through its full lifecycle, reach its WebView and call its RuknBridge methods by
 * reflection, draw the splash until it hands over, filter the scheduled alarms by their "kind"
 * extra, deliver broadcasts to ReminderReceiver and read posted notifications. send idles the main
 * looper so queued work has run before the test checks the result.
 */
package com.draritix.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** The host's part for the tests: starts the app's activities and reaches what they show. */
final class App {
    private App() {}

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity main(Intent launch) {
        // setup runs create, start, resume and makes the activity visible, so the WebView and its
        // bridge exist on return.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static WebView web(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Assumes the WebView is the first child of the content view's first child.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Calls window.RuknBridge.name(args) the way the page does. */
    static Object call(MainActivity a, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("RuknBridge");
        // Matches on name and argument count only; the first such method is called, and args must
        // already be the boxed types it takes.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Draws the splash as the system would, a frame each 16 ms, until it hands over. */
    static Intent runSplash(Activity splash) {
        View v = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // At least 1×1, because a view that has not been laid out can be zero wide.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888);
        // Stops when the splash finishes or after 1000 frames, that is 16 s of looper time; the
        // result is null if no activity was started.
        for (int i = 0; i < 1000 && !splash.isFinishing(); i++) {
            v.draw(new Canvas(b));
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return shadowOf(splash).getNextStartedActivity();
    }

    static List<ScheduledAlarm> alarms(String kind) {
        List<ScheduledAlarm> out = new ArrayList<>();
        AlarmManager am = (AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm s : shadowOf(am).getScheduledAlarms()) {
            // equals on kind skips alarms whose intent has no "kind" extra.
            if (kind.equals(intent(s.operation).getStringExtra("kind"))) out.add(s);
        }
        return out;
    }

    static Intent intent(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    /** Delivers a broadcast to ReminderReceiver as an alarm would. */
    static void send(Intent i) {
        // setClass makes the broadcast explicit to ReminderReceiver; idle runs the queued
        // main-looper work so onReceive has run before send returns.
        ctx().sendBroadcast(i.setClass(ctx(), ReminderReceiver.class));
        idle();
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    static String title(Notification n) {
        // Gives the string "null" when the notification has no title.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
