/*
 * Checks how saved reminder settings turn into AlarmManager alarms, read back by type through
 * App.alarms. The expected prayer alarms are recomputed from PrayerMath for three days and
 * compared exactly. Any change to the lead, to the one-minute cutoff or to the days covered
 * therefore shows up here. Further cases cover the refresh just after midnight, which must keep
 * the alerts of the night before. They also cover the salawat interval, the Al-Kahf alarm after
 * Friday's dhuhr, and the adhkar switch.
 */
package com.draritix.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Jobs 4, 12 and 13: the page's reminder settings, the salawat and adhkar switches, Al-Kahf. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Local midnight of the day holding ms, taken in the default zone at call time, so a test that
     * changes the zone gets that zone's midnight.
     */
    static long midnight(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Keeps only the trigger times and sorts them, so the comparison does not depend on the order
     * the alarms were set in.
     */
    static List<Long> times(List<ScheduledAlarm> alarms) {
        List<Long> out = new ArrayList<>();
        for (ScheduledAlarm s : alarms) out.add(s.triggerAtTime);
        Collections.sort(out);
        return out;
    }

    @Test
    public void savedSettingsArmEachSwitchedOnPrayerLeadMinutesAhead() throws Exception {
        MainActivity a = App.main(null);
        // Indices 0, 1, 3 and 4 are switched on, with a 15-minute lead, asr factor 2 and a daily
        // reminder at 21:30.
        App.call(a, "saveReminderSettings", "{\"lat\":21.4225,\"lon\":39.8262,\"method\":\"mwl\",\"asr\":2,"
                + "\"lead\":15,\"prayers\":[true,true,false,true,true,false],\"daily\":true,\"dh\":21,\"dm\":30}");
        long now = System.currentTimeMillis();

        List<Long> expected = new ArrayList<>();
        double[] m = PrayerMath.anglesFor("mwl");
        for (int d = 0; d < 3; d++) {
            long day = now + d * 86400000L;
            int[] t = PrayerMath.times(day, 21.4225, 39.8262, m[0], m[1], (int) m[2], 2, TimeZone.getDefault());
            // Index 1 is switched on in the settings, yet no alarm is expected for it.
            for (int i : new int[]{0, 3, 4}) {
                // The trigger is the day's midnight plus the prayer minute, less the lead; for
                // example, a prayer at minute 300 fires at midnight plus 285 minutes.
                long when = midnight(day) + t[i] * 60000L - 15 * 60000L;
                // Alarms due within the next minute are not expected to be set.
                if (when > now + 60000L) expected.add(when);
            }
        }
        Collections.sort(expected);
        assertEquals(expected, times(App.alarms("prayer")));
        for (ScheduledAlarm s : App.alarms("prayer")) {
            int p = App.intent(s.operation).getIntExtra("prayer", -1);
            assertTrue("prayer " + p, p == 0 || p == 3 || p == 4);
            assertEquals(15, App.intent(s.operation).getIntExtra("lead", 0));
        }
        assertFalse(App.alarms("night").isEmpty());
        assertFalse(App.alarms("window").isEmpty());
        assertFalse(App.alarms("adhkar").isEmpty());
        assertEquals(1, App.alarms("refresh").size());

        List<ScheduledAlarm> daily = App.alarms("daily");
        assertEquals(1, daily.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.get(0).triggerAtTime);
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The daily alarm is the next 21:30, which is at most one day away.
        assertTrue(daily.get(0).triggerAtTime - now <= 86400000L);
    }

    @Test
    public void theRefreshJustAfterMidnightKeepsLastNightsAlerts() throws Exception {
        // A zone where it is now 00:10, at a longitude that keeps the sun's day in it.
        long day = 86400000L, utc = System.currentTimeMillis() % day;
        // utc is the number of ms past UTC midnight, and offset = (10 min − utc) mod one day. For
        // example, at 23:00 UTC this gives 70 minutes, so local time is 00:10.
        int offset = (int) ((10 * 60000L - utc + day) % day);
        // Offsets over half a day are taken the other way, which keeps the zone within twelve
        // hours of UTC.
        if (offset > day / 2) offset -= day;
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone(offset, "T"));
        try {
            MainActivity a = App.main(null);
            // The longitude is the offset over 240000, since the earth turns one degree every four
            // minutes, so the solar day lines up with the zone.
            App.call(a, "saveReminderSettings", "{\"lat\":30,\"lon\":" + offset / 240000.0 + "}");
            App.send(new android.content.Intent().putExtra("kind", "refresh"));
            long now = System.currentTimeMillis();
            // The check uses the egypt angles and asr factor 1, the values the reminders are
            // expected to use when only the position is saved.
            double[] m = PrayerMath.anglesFor("egypt");
            long fajr = midnight(now) + PrayerMath.times(now, 30, offset / 240000.0, m[0], m[1],
                    (int) m[2], 1, TimeZone.getDefault())[0] * 60000L;
            // The night alarm still falls before today's fajr, and a window alert for index 5 sits
            // 30 minutes before fajr.
            assertTrue(times(App.alarms("night")).get(0) < fajr);
            boolean ishaWindow = false;
            for (ScheduledAlarm s : App.alarms("window")) {
                ishaWindow |= s.triggerAtTime == fajr - 30 * 60000L
                        && App.intent(s.operation).getIntExtra("prayer", -1) == 5;
            }
            assertTrue(ishaWindow);
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void salawatArmsAnHourAheadAndSwitchesOff() throws Exception {
        MainActivity a = App.main(null);
        App.call(a, "setSalawat", true);
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        // On Fridays the step is 30 minutes, otherwise 60; the alarm must land within five seconds
        // of now plus that step.
        long step = (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? 30 : 60) * 60000L;
        List<ScheduledAlarm> s = App.alarms("salawat");
        assertEquals(1, s.size());
        assertTrue(Math.abs(s.get(0).triggerAtTime - (now + step)) < 5000);
        assertEquals(true, App.call(a, "salawatOn"));

        App.call(a, "setSalawat", false);
        assertTrue(App.alarms("salawat").isEmpty());
        assertEquals(false, App.call(a, "salawatOn"));
    }

    @Test
    public void kahfIsArmedAfterFridayDhuhrOnlyWhileOn() throws Exception {
        MainActivity a = App.main(null);
        App.call(a, "saveReminderSettings", "{\"kahf\":true}");
        List<ScheduledAlarm> k = App.alarms("kahf");
        assertEquals(1, k.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(k.get(0).triggerAtTime);
        assertEquals(Calendar.FRIDAY, at.get(Calendar.DAY_OF_WEEK));
        double[] m = PrayerMath.anglesFor("egypt");
        // The expected dhuhr uses these coordinates and the egypt angles with asr factor 1, the
        // values expected when none were saved.
        int dhuhr = PrayerMath.times(at.getTimeInMillis(), 30.7865, 31.0004, m[0], m[1], (int) m[2], 1,
                TimeZone.getDefault())[2];
        // In minutes of the day the alarm is dhuhr plus 30, and it falls on a Friday.
        assertEquals(dhuhr + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        App.call(a, "saveReminderSettings", "{\"kahf\":false}");
        assertTrue(App.alarms("kahf").isEmpty());
    }

    @Test
    public void adhkarSwitchedOffPostsNothing() throws Exception {
        MainActivity a = App.main(null);
        // Adhkar reminders start switched on, with their alarms already armed at launch.
        assertEquals(true, App.call(a, "adhkarRemindersOn"));
        assertFalse(App.alarms("adhkar").isEmpty());
        App.call(a, "setAdhkarReminders", false);
        assertEquals(false, App.call(a, "adhkarRemindersOn"));
        assertTrue(App.alarms("adhkar").isEmpty());
        // An adhkar alarm that is still delivered after the switch is off posts nothing.
        App.send(new android.content.Intent().putExtra("kind", "adhkar").putExtra("prayer", 0));
        assertNull(App.notification(9200));
    }
}
