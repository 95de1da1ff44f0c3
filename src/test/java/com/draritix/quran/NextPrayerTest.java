/*
 * Checks the next-prayer notification, id 4301. NextPrayer.refresh posts an ongoing notification
 * that names the prayer NextPrayer.next picks and ends with its clock time. It also arms a single
 * nextprayer alarm. The page language is then switched with setUiLanguage, and the titles of both
 * the next-prayer and last-read notifications follow English. For an unhandled code such as fr,
 * they go back to Arabic.
 */
package com.draritix.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 14: the next-prayer notification and the language native texts follow. */
@RunWith(RobolectricTestRunner.class)
public class NextPrayerTest {

    @Test
    public void refreshShowsTheNextPrayerAndArmsItsRefresh() {
        NextPrayer.refresh(App.ctx());
        // now is taken after refresh, so it is at or after the time refresh used; the lower bound
        // below allows five seconds for that gap.
        long now = System.currentTimeMillis();
        long[] next = NextPrayer.next(App.ctx(), now);
        Notification n = App.notification(4301);
        assertEquals("الصلاة الجاية: " + PrayerMath.NAMES[(int) next[1]], App.title(n));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith(" · " + NextPrayer.clock(next[0])));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        List<ScheduledAlarm> refresh = App.alarms("nextprayer");
        assertEquals(1, refresh.size());
        long at = refresh.get(0).triggerAtTime;
        // The refresh fires within fifteen minutes and never after the prayer itself, whichever of
        // the two comes first.
        assertTrue(at <= now + 15 * 60000L && at <= next[0] && at > now - 5000);
    }

    @Test
    public void nativeTextsFollowThePageLanguage() throws Exception {
        // The permission is granted so the last-read notification posts and its title can be read.
        shadowOf((Application) App.ctx()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = App.main(null);
        App.call(a, "saveLastRead", "{\"s\":1,\"a\":2,\"text\":\"الحمد لله رب العالمين\"}");

        App.call(a, "setUiLanguage", "en");
        assertTrue(App.title(App.notification(4301)).startsWith("Next prayer: "));
        assertTrue(App.notification(4301).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("in "));
        assertEquals("The ayah you stopped at", App.title(App.notification(LastReadNotifier.ID)));

        // fr is not handled, so both titles go back to the Arabic texts.
        App.call(a, "setUiLanguage", "fr");
        assertTrue(App.title(App.notification(4301)).startsWith("الصلاة الجاية: "));
        assertEquals("آية وقفت عندها", App.title(App.notification(LastReadNotifier.ID)));
    }
}
