/*
 * Feeds alarm intents straight to the receiver through App.send and checks what each kind leaves
 * behind. The kind extra picks the notification, and the prayer extra is an index added to a
 * per-kind base id. As asserted here, prayer 2 becomes 102 and window 3 becomes 503, while lead
 * sets the minutes in the prayer title. Kinds that are delivered also arm their own next alarm,
 * and adhkar posts only once per period each day. An index out of range, or a missing kind, posts
 * nothing and starts no service.
 */
package com.draritix.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: each alarm kind posts its notification and re-arms what follows. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    /**
     * Builds an alarm intent with a kind and a prayer index; -1 marks kinds that take no prayer.
     */
    static Intent kind(String kind, int prayer) {
        return new Intent().putExtra("kind", kind).putExtra("prayer", prayer);
    }

    /**
     * Reads the hash the notification's tap would open.
     */
    static String hash(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("hash");
    }

    @Test
    public void eachKindPostsTheNotificationItNames() {
        // A lead of 10 gives a title for ten minutes before the prayer, while a lead of 0 gives
        // the title for the prayer's own time.
        App.send(kind("prayer", 2).putExtra("lead", 10));
        assertEquals("قبل الظهر بـ ١٠ دقيقة", App.title(App.notification(102)));
        App.send(kind("prayer", 4).putExtra("lead", 0));
        assertEquals("حان وقت المغرب", App.title(App.notification(104)));
        assertEquals("#/prayer", hash(App.notification(104)));
        App.send(kind("window", 3));
        assertEquals("باقي نصف ساعة على خروج وقت العصر", App.title(App.notification(503)));
        App.send(kind("night", 2));
        assertEquals("بدأ الثلث الثالث من الليل", App.title(App.notification(602)));
        App.send(kind("adhkar", 1));
        assertEquals("أذكار المساء", App.title(App.notification(9201)));
        assertEquals("#/tasbih", hash(App.notification(9201)));
        App.send(kind("daily", -1));
        assertEquals("وردك اليوم", App.title(App.notification(901)));
        App.send(kind("kahf", -1));
        assertEquals("سورة الكهف", App.title(App.notification(902)));
        assertEquals("#/s/18/1", hash(App.notification(902)));
        App.send(kind("salawat", -1));
        assertNotNull(App.notification(4201));
        App.send(kind("nextprayer", -1));
        assertNotNull(App.notification(4301));
    }

    @Test
    public void deliveredKindsArmWhatFollows() {
        App.send(kind("salawat", -1));
        assertEquals(1, App.alarms("salawat").size());
        App.send(kind("nextprayer", -1));
        assertEquals(1, App.alarms("nextprayer").size());
        App.send(kind("refresh", -1));
        assertEquals(1, App.alarms("refresh").size());
        // The refresh also re-arms the prayer alarms, at least one of them.
        assertTrue(App.alarms("prayer").size() > 0);

        // The daily switch is set in the reminder preferences before the daily kind is delivered.
        Reminders.prefs(App.ctx()).edit().putBoolean("daily", true).apply();
        App.send(kind("daily", -1));
        // Delivered at 20:00, the default hour: the next one is tomorrow's.
        long tomorrow = RemindersTest.midnight(System.currentTimeMillis()) + 86400000L;
        assertEquals(tomorrow + 20 * 3600000L, App.alarms("daily").get(0).triggerAtTime);
    }

    @Test
    public void adhkarShowsOncePerDayForEachPeriod() {
        App.send(kind("adhkar", 0));
        assertNotNull(App.notification(9200));
        NotificationManager nm = (NotificationManager) App.ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing every notification shows that a second delivery for period 0 posts nothing new,
        // while period 1 still posts.
        nm.cancelAll();
        App.send(kind("adhkar", 0));
        assertNull(App.notification(9200));
        App.send(kind("adhkar", 1));
        assertNotNull(App.notification(9201));
    }

    @Test
    public void anIndexOutOfRangePostsNothing() {
        // Each index is just past its range (prayer 6, window -1, night 3, adhan 9), and the last
        // intent has no kind at all.
        App.send(kind("prayer", 6));
        App.send(kind("window", -1));
        App.send(kind("night", 3));
        App.send(kind("adhan", 9));
        App.send(new Intent());
        NotificationManager nm = (NotificationManager) App.ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        // No service is started either, not even for the adhan kind.
        assertNull(shadowOf(AdhanTest.app()).getNextStartedService());
    }
}
