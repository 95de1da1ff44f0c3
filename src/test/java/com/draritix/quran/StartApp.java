/*
 * Launches SplashActivity with the launcher's intent, gets from App.runSplash the intent it moves
 * on to, and builds MainActivity from that. It then prints the app's name, the activity in front
 * and whether the splash is finishing, and the web view's last loaded page. It also prints each
 * posted notification and each scheduled alarm, and asserts nothing.
 */
package com.draritix.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Starts the app under Robolectric as Android starts it from the launcher and prints what it
 * shows. Not part of the test run: README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so the splash's startup
        // work has already run when runSplash is called.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = App.runSplash(splash);
        MainActivity main = App.main(next);
        Context ctx = App.ctx();
        System.out.println("== " + ctx.getString(R.string.app_name) + " is running");
        System.out.println("in front: " + main.getClass().getName()
                + (splash.isFinishing() ? " (the splash has finished)" : ""));
        System.out.println("page loaded: " + shadowOf(App.web(main)).getLastLoadedUrl());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + App.title(n) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm s : shadowOf(am).getScheduledAlarms()) {
            Intent i = App.intent(s.operation);
            // The trigger time prints in the JVM's default time zone. The prayer number prints
            // only when the alarm carries one, so the -1 default never shows.
            System.out.println("alarm: " + new Date(s.triggerAtTime) + " " + i.getStringExtra("kind")
                    + (i.hasExtra("prayer") ? " prayer " + i.getIntExtra("prayer", -1) : ""));
        }
    }
}
