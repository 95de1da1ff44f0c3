/*
 * Robolectric tests of the adhan path. A delivered alarm broadcast makes ReminderReceiver start
 * AdhanService, which plays the chosen voice under a foreground notification until its stop
 * action, or falls back to a plain notification when the voice cannot be played. Other tests drive
 * the settings, diagnostics, channel rebuild, alarm repair and system screens through RuknBridge,
 * the same way the page does. The @Before hook makes both voices playable and gathers each
 * MediaPlayer the code creates into players, so a test reads the newest entry right after the call
 * that opened it.
 */
package com.draritix.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 7, 8 and 9: the adhan at prayer time, its settings and its diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    /**
     * Filled by the create listener in creation order, so the last entry is the player opened most
     * recently.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Builds the same android.resource URI that Adhan.open builds, so it equals the shadow
     * player's DataSource; any v other than 0 maps to adhan_2.
     */
    static DataSource voice(int v) {
        return DataSource.toDataSource(App.ctx(), Uri.parse("android.resource://com.draritix.quran/"
                + (v == 0 ? R.raw.adhan_1 : R.raw.adhan_2)));
    }

    /** The host's part: the voices are playable media of three seconds. */
    @Before
    public void voices() {
        // Records every player the code under test creates, including ones inside AdhanService and
        // the preview.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        // Registers media info for both voice sources so prepare and start succeed in the shadow;
        // a test that needs a failing voice overrides one with addException.
        for (int v = 0; v < 2; v++) ShadowMediaPlayer.addMediaInfo(voice(v), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * The cast lets shadowOf return the application shadow that records started services and
     * activities.
     */
    static Application app() {
        return (Application) App.ctx();
    }

    /** Delivers an adhan alarm's broadcast and waits for the receiver's worker thread to end. */
    static Intent deliver(Intent alarm) throws InterruptedException {
        // Takes a snapshot of live threads so the loop below joins only threads that started
        // during the delivery.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        App.send(alarm);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // "Thread-" is the default name of an unnamed Thread; each new one gets up to 10 s to
            // finish before the started service is read.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
        }
        // Null when the receiver started no service.
        return shadowOf(app()).getNextStartedService();
    }

    static String lastLogEvent() throws Exception {
        // Reads the log through status, so it checks the JSON the page receives; log appends new
        // entries at the end, so the last entry is the newest.
        JSONArray log = new JSONObject(AdhanDiag.status(App.ctx())).getJSONArray("log");
        return log.getJSONObject(log.length() - 1).getString("event");
    }

    /**
     * Voice 1 is chosen before delivery, so the player's source must be adhan_2; prayer 2 gives
     * the title "الأذان — الظهر".
     */
    @Test
    public void adhanAtPrayerTimePlaysTheChosenVoiceUntilItsStopAction() throws Exception {
        Adhan.setVoice(App.ctx(), 1);
        Intent start = deliver(new Intent().putExtra("kind", "adhan").putExtra("prayer", 2));
        assertEquals(AdhanService.class.getName(), start.getComponent().getClassName());
        // Flags 0 and start id 1; the stop action later arrives as start id 2 on the same service
        // instance.
        ServiceController<AdhanService> c = Robolectric.buildService(AdhanService.class, start).create().startCommand(0, 1);

        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("الأذان — الظهر", App.title(n));
        assertNotNull(n.fullScreenIntent);
        assertEquals("إيقاف الأذان", n.actions[0].title.toString());
        MediaPlayer p = players.get(players.size() - 1);
        assertTrue(p.isPlaying());
        assertEquals(voice(1), shadowOf(p).getDataSource());
        assertTrue(AdhanService.isPlaying());

        // Feeds the stop action's saved intent back into the running service, as a tap on the
        // action would.
        c.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertFalse(AdhanService.isPlaying());
        // END means the player was released, not only paused; the log then ends with the "adhan"
        // delivery entry.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        assertEquals("adhan", lastLogEvent());
    }

    /**
     * The IOException is thrown when voice 0's source is set, so Adhan.open returns null; the
     * service posts the fallback notification for prayer 0 and stops itself.
     */
    @Test
    public void aVoiceThatCannotPlayPostsThePlainAdhanNotification() {
        ShadowMediaPlayer.addException(voice(0), new IOException("unreadable"));
        Intent start = new Intent(App.ctx(), AdhanService.class).setAction(AdhanService.ACTION_START).putExtra("prayer", 0);
        ServiceController<AdhanService> c = Robolectric.buildService(AdhanService.class, start).create().startCommand(0, 1);
        assertEquals("الأذان — الفجر", App.title(App.notification(Notifier.ID_ADHAN_FALLBACK)));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertFalse(AdhanService.isPlaying());
    }

    @Test
    public void volumeDownAndTheBridgeStopThePlayingAdhan() throws Exception {
        MainActivity a = App.main(null);
        // Volume-down with no adhan playing starts no service and so falls through to the normal
        // key handling.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        a.dispatchKeyEvent(down);
        assertNull(shadowOf(app()).getNextStartedService());

        // The intent carries no action, yet playback starts, so the service treats a missing
        // action as a start.
        Robolectric.buildService(AdhanService.class, new Intent().putExtra("prayer", 4)).create().startCommand(0, 1);
        assertTrue(AdhanService.isPlaying());
        // While the adhan plays, volume-down is consumed and sends ACTION_STOP; the bridge's
        // stopAdhan sends the same action.
        assertTrue(a.dispatchKeyEvent(down));
        assertEquals(AdhanService.ACTION_STOP, shadowOf(app()).getNextStartedService().getAction());
        App.call(a, "stopAdhan");
        assertEquals(AdhanService.ACTION_STOP, shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void adhanSettingsFromThePage() throws Exception {
        MainActivity a = App.main(null);
        // Empty prayers turns every prayer reminder off, so any alarm found below can only come
        // from the adhan switch.
        App.call(a, "saveReminderSettings", "{\"prayers\":[]}");
        App.call(a, "setAdhan", 2, true);
        assertEquals(true, App.call(a, "adhanOn", 2));
        assertEquals(false, App.call(a, "adhanOn", 3));
        // Only prayer 2 is switched on, so the nearest adhan must be prayer 2.
        long[] next = Reminders.nextAdhan(App.ctx(), System.currentTimeMillis());
        assertEquals(2, next[1]);
        // The prayer's own reminder is off, yet reschedule arms its adhan under the code nextAdhan names.
        assertNotNull(Reminders.existingAdhanAlarm(App.ctx(), 2, (int) next[2]));
        boolean armed = false;
        // Every adhan alarm must belong to prayer 2, and at least one must fire exactly at
        // next[0].
        for (ScheduledAlarm s : App.alarms("adhan")) {
            assertEquals(2, App.intent(s.operation).getIntExtra("prayer", -1));
            armed |= s.triggerAtTime == next[0];
        }
        assertTrue(armed);
        JSONObject state = new JSONObject((String) App.call(a, "adhanState"));
        // adhanState reports armed as a number, here 1.
        assertEquals(1, state.getInt("armed"));
        assertEquals(2, state.getInt("nextIndex"));
        assertEquals(next[0], state.getLong("nextAt"));

        App.call(a, "setAdhan", 2, false);
        // With every switch off, no adhan alarm is left and nextAdhan has nothing, so nextIndex is
        // absent.
        assertTrue(App.alarms("adhan").isEmpty());
        assertFalse(new JSONObject((String) App.call(a, "adhanState")).has("nextIndex"));

        App.call(a, "setAdhanVoice", 1);
        assertEquals(1, App.call(a, "adhanVoice"));
        // 7 is outside the two voices, so setVoice stores nothing and voice 1 remains.
        App.call(a, "setAdhanVoice", 7);
        assertEquals(1, App.call(a, "adhanVoice"));

        App.call(a, "previewAdhanVoice", 1);
        MediaPlayer first = players.get(players.size() - 1);
        assertTrue(first.isPlaying());
        assertEquals(voice(1), shadowOf(first).getDataSource());
        // Previewing the voice that is already playing stops it and releases its player.
        App.call(a, "previewAdhanVoice", 1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Another voice starts a new player.
        App.call(a, "previewAdhanVoice", 0);
        MediaPlayer second = players.get(players.size() - 1);
        assertTrue(second.isPlaying());
        App.call(a, "stopAdhanPreview");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void diagnosticsTestTheRealPathAndReportIt() throws Exception {
        MainActivity a = App.main(null);
        // testAdhan starts the real service with the test extra and logs "test-play".
        App.call(a, "testAdhan");
        Intent test = shadowOf(app()).getNextStartedService();
        assertTrue(test.getBooleanExtra("test", false));
        assertEquals("test-play", lastLogEvent());

        // A 45 s test alarm is an alarm-clock alarm of kind "adhan", allowed 3 s of slack around
        // now + 45 s.
        App.call(a, "scheduleTestAlarm", 45);
        long now = System.currentTimeMillis();
        List<ScheduledAlarm> alarms = App.alarms("adhan");
        assertEquals(1, alarms.size());
        assertNotNull(alarms.get(0).getAlarmClockInfo());
        assertTrue(Math.abs(alarms.get(0).triggerAtTime - (now + 45000)) < 3000);
        assertEquals("test-scheduled", lastLogEvent());
        // A 5 s request still leaves one alarm, so it replaces the earlier one, and it lands at
        // now + 20 s, not now + 5 s.
        App.call(a, "scheduleTestAlarm", 5);
        alarms = App.alarms("adhan");
        assertEquals(1, alarms.size());
        assertTrue(Math.abs(alarms.get(0).triggerAtTime - (now + 20000)) < 3000);

        // Delivering the scheduled test alarm has to reach the service and show the "تجربة" title.
        Intent start = deliver(App.intent(alarms.get(0).operation));
        ServiceController<AdhanService> c = Robolectric.buildService(AdhanService.class, start).create().startCommand(0, 1);
        assertEquals("الأذان — تجربة", App.title(shadowOf(c.get()).getLastForegroundNotification()));

        JSONObject status = new JSONObject((String) App.call(a, "adhanStatus"));
        assertTrue(status.getJSONArray("log").length() >= 2);
        // With voice 0 the channel id ends in 0 and its sound URI points at adhan_1; armed is
        // false because no prayer is switched on, so nextAdhan has nothing.
        assertEquals("adhan_sound_v2_0", status.getString("channelId"));
        assertTrue(status.getString("channelUri").endsWith("/" + R.raw.adhan_1));
        assertFalse(status.getBoolean("armed"));
    }

    @Test
    public void anAdhanChannelThatLostItsSoundIsRebuiltWithIt() {
        Context ctx = App.ctx();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Pre-creates the sound channel with no sound to stand for a channel that lost it;
        // ensureAdhanSoundChannel must leave a channel with a sound under the same id and record
        // adhan.channelSound.
        NotificationChannel mute = new NotificationChannel(Notifier.soundChannelId(ctx), "x",
                NotificationManager.IMPORTANCE_HIGH);
        mute.setSound(null, null);
        nm.createNotificationChannel(mute);
        Notifier.ensureAdhanSoundChannel(ctx);
        assertNotNull(nm.getNotificationChannel(Notifier.soundChannelId(ctx)).getSound());
        assertTrue(Reminders.prefs(ctx).getBoolean("adhan.channelSound", false));
    }

    @Test
    public void aMissingAdhanAlarmIsRepairedOnce() throws Exception {
        MainActivity a = App.main(null);
        App.call(a, "setAdhan", 0, true);
        Context ctx = App.ctx();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns only an existing match or null, so this loop cancels any receiver
        // broadcast whose code is in 300–899 without creating new ones; the asserts below confirm
        // no adhan alarm is left.
        for (int code = 300; code < 900; code++) {
            PendingIntent pi = PendingIntent.getBroadcast(ctx, code, new Intent(ctx, ReminderReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pi != null) { am.cancel(pi); pi.cancel(); }
        }
        long now = System.currentTimeMillis();
        assertNull(Adhan.nextArmed(ctx, now));
        assertTrue(App.alarms("adhan").isEmpty());

        // The first repair arms the alarm at next[0]; the second finds it armed, returns false and
        // adds no duplicate.
        assertTrue(AdhanDiag.repairIfNeeded(ctx));
        long[] next = Reminders.nextAdhan(ctx, now);
        assertEquals(next[0], Adhan.nextArmed(ctx, now)[0]);
        assertEquals(1, App.alarms("adhan").size());
        assertEquals(next[0], App.alarms("adhan").get(0).triggerAtTime);
        assertFalse(AdhanDiag.repairIfNeeded(ctx));
        assertEquals(1, App.alarms("adhan").size());
    }

    @Test
    public void systemScreensOpenWhereTheyShould() throws Exception {
        MainActivity a = App.main(null);
        // The activity is started first, so the activities it opens are recorded on it.
        MainScreenTest.started(a);
        App.call(a, "openAppDetails");
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.draritix.quran", details.getDataString());

        // No maker's auto-start screen resolves yet, so openAutostart falls back to app details.
        assertEquals(false, App.call(a, "autostartAvailable"));
        App.call(a, "openAutostart");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        ComponentName miui = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Making the first AUTOSTART entry resolvable lets openAutostart open that exact
        // component.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(miui);
        assertEquals(true, App.call(a, "autostartAvailable"));
        App.call(a, "openAutostart");
        assertEquals(miui, shadowOf(a).getNextStartedActivity().getComponent());

        // With exact alarms disallowed, askExactAlarms opens the request screen for this package.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(false, App.call(a, "exactAlarmsAllowed"));
        App.call(a, "askExactAlarms");
        Intent exact = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        assertEquals("package:com.draritix.quran", exact.getDataString());

        App.call(a, "askBatteryExemption");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        App.call(a, "askBatteryExemption");
        // Once exempt, the second request starts nothing, so the queue of started activities is
        // empty.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(true, App.call(a, "ignoringBatteryOptimizations"));
    }
}
