/*
 * Pins down the calculations the reminders rest on. PrayerMath.times is checked against known
 * London timings, and returns -1 for times the sun never reaches. Reminders.windowEnd is checked
 * for when each prayer window closes, and NextPrayer.next for the prayer it picks, including
 * skipping one less than half a minute away. NextPrayer.duration and clock are checked in Arabic
 * and English. As the indices used here show, times returns six minute-of-day values in the order
 * fajr, sunrise, dhuhr, asr, maghrib, isha.
 */
package com.draritix.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: prayer times, prayer windows, the next prayer, durations and clocks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Passes when the two values are within two minutes of each other either way.
     */
    static void near(int expectedMinute, int actual) {
        assertTrue("expected about " + expectedMinute + ", got " + actual, Math.abs(expectedMinute - actual) <= 2);
    }

    @Test
    public void prayerTimesMatchAPublishedTimetable() {
        // London, 21 June 2024 (BST): sunrise 04:43, solar noon 13:02, sunset 21:21.
        TimeZone london = TimeZone.getTimeZone("Europe/London");
        Calendar day = Calendar.getInstance(london);
        // clear() drops the fields of the current time, so the moment is exactly noon, London
        // time.
        day.clear();
        day.set(2024, Calendar.JUNE, 21, 12, 0);
        double[] m = PrayerMath.anglesFor("mwl");
        int[] t = PrayerMath.times(day.getTimeInMillis(), 51.5074, -0.1278, m[0], m[1], (int) m[2], 1, london);
        near(4 * 60 + 43, t[1]);
        // Dhuhr is expected one minute after solar noon, and maghrib one minute after sunset.
        near(13 * 60 + 2 + 1, t[2]);
        near(21 * 60 + 21 + 1, t[4]);
        assertTrue(t[2] < t[3] && t[3] < t[4]);
        // The sun stays above 18 and 17 degrees below the horizon all that night.
        assertEquals(-1, t[0]);
        assertEquals(-1, t[5]);

        double[] umm = PrayerMath.anglesFor("umm");
        int[] mecca = PrayerMath.times(day.getTimeInMillis(), 21.4225, 39.8262, umm[0], umm[1], (int) umm[2], 1,
                TimeZone.getTimeZone("Asia/Riyadh"));
        // With the umm angles, isha is maghrib plus 90 minutes, wrapped past midnight by % 1440.
        assertEquals((mecca[4] + 90) % 1440, mecca[5]);
    }

    @Test
    public void prayerWindowsCloseAtTheNextTime() {
        // Each window closes at the next time: fajr at sunrise (370), while sunrise has no window
        // (-1). Isha closes at tomorrow's fajr shifted by a day, 302 + 1440, and has no end when
        // tomorrow's fajr is -1 or null.
        int[] t = {300, 370, 720, 900, 1080, 1160};
        int[] tomorrow = {302, 372, 720, 900, 1080, 1160};
        assertEquals(370, Reminders.windowEnd(0, t, tomorrow));
        assertEquals(-1, Reminders.windowEnd(1, t, tomorrow));
        assertEquals(900, Reminders.windowEnd(2, t, tomorrow));
        assertEquals(1080, Reminders.windowEnd(3, t, tomorrow));
        assertEquals(1160, Reminders.windowEnd(4, t, tomorrow));
        assertEquals(302 + 1440, Reminders.windowEnd(5, t, tomorrow));
        assertEquals(-1, Reminders.windowEnd(5, t, new int[]{-1, 0, 0, 0, 0, 0}));
        assertEquals(-1, Reminders.windowEnd(5, t, null));
    }

    @Test
    public void nextPrayerMovesPastOneUnderHalfAMinuteAwayAndToTomorrowsFajr() {
        TimeZone tz = TimeZone.getDefault();
        double[] m = PrayerMath.anglesFor("egypt");
        long now = System.currentTimeMillis();
        long midnight = RemindersTest.midnight(now);
        int[] t = PrayerMath.times(now, 30.7865, 31.0004, m[0], m[1], (int) m[2], 1, tz);
        int[] tt = PrayerMath.times(now + 86400000L, 30.7865, 31.0004, m[0], m[1], (int) m[2], 1, tz);
        long dhuhr = midnight + t[2] * 60000L;

        // A minute before dhuhr, dhuhr is next; twenty seconds before, it is skipped for asr,
        // whose time is returned in n[0].
        long[] n = NextPrayer.next(App.ctx(), dhuhr - 60000L);
        assertEquals(2, n[1]);
        n = NextPrayer.next(App.ctx(), dhuhr - 20000L);
        assertEquals(3, n[1]);
        assertEquals(midnight + t[3] * 60000L, n[0]);
        // A minute after isha the next prayer is tomorrow's fajr, worked out from tomorrow's times
        // and midnight.
        n = NextPrayer.next(App.ctx(), midnight + t[5] * 60000L + 60000L);
        assertEquals(0, n[1]);
        assertEquals(RemindersTest.midnight(now + 86400000L) + tt[0] * 60000L, n[0]);
    }

    /**
     * Today at the given hour and minute; the seconds stay as they are now, and the clock output
     * shows none.
     */
    static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void durationsAndClocksInArabicAndEnglish() {
        // 10494000 ms is 174.9 minutes, so 2 h 54 min with the rest dropped; 47 min 59 s also
        // drops to 47, exact hours show no minutes, and a negative value shows zero minutes.
        assertEquals("٢ ساعة و٥٤ دقيقة", NextPrayer.duration(10494000L));
        assertEquals("٤٧ دقيقة", NextPrayer.duration(47 * 60000L + 59000L));
        assertEquals("٢ ساعة", NextPrayer.duration(2 * 3600000L));
        assertEquals("٠ دقيقة", NextPrayer.duration(-5000L));
        assertEquals("١١:٢٠ ص", NextPrayer.clock(at(11, 20)));
        // 00:05 shows as 12:05 with the morning mark, and 13:07 as 1:07 with the evening mark.
        assertEquals("١٢:٠٥ ص", NextPrayer.clock(at(0, 5)));
        assertEquals("١:٠٧ م", NextPrayer.clock(at(13, 7)));

        // The overloads that take a context follow the language set here.
        Lang.set(App.ctx(), "en");
        assertEquals("2 h 54 min", NextPrayer.duration(App.ctx(), 10494000L));
        assertEquals("47 min", NextPrayer.duration(App.ctx(), 47 * 60000L));
        assertEquals("2 h", NextPrayer.duration(App.ctx(), 2 * 3600000L));
        assertEquals("11:20 AM", NextPrayer.clock(App.ctx(), at(11, 20)));
        assertEquals("12:05 AM", NextPrayer.clock(App.ctx(), at(0, 5)));
        assertEquals("12:30 PM", NextPrayer.clock(App.ctx(), at(12, 30)));
        assertEquals("1:07 PM", NextPrayer.clock(App.ctx(), at(13, 7)));
    }
}
