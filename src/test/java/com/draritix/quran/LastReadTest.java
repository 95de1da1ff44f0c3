/*
 * Checks the lock-screen ayah through MainActivity's page methods. Saving a last-read ayah posts a
 * notification under LastReadNotifier.ID, and tapping it carries a hash back to that ayah.
 * lockAyahStatus and lockAyahPost report the outcome as strings, and setLockAyah switches the
 * notification off and back on. A second case walks through the reasons nothing is posted: first
 * no text, then no notification permission. It then shows that onResume posts the notification
 * once the permission arrives.
 */
package com.draritix.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the lock-screen ayah. */
@RunWith(RobolectricTestRunner.class)
public class LastReadTest {

    @Test
    public void lastReadAyahStaysOnTheLockScreenUntilSwitchedOff() throws Exception {
        // The permission is granted before the activity starts, so the save below can post at
        // once.
        shadowOf((Application) App.ctx()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = App.main(null);
        App.call(a, "saveLastRead", "{\"s\":2,\"a\":255,\"text\":\"الله لا إله إلا هو الحي القيوم\",\"ref\":\"البقرة ٢٥٥\"}");
        Notification n = App.notification(LastReadNotifier.ID);
        assertEquals("الله لا إله إلا هو الحي القيوم", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The surah and ayah numbers from the saved JSON, 2 and 255, become the hash #/s/2/255 in
        // the saved content intent.
        assertEquals("#/s/2/255", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("hash"));
        JSONObject st = new JSONObject((String) App.call(a, "lockAyahStatus"));
        assertEquals(true, st.getBoolean("on"));
        assertEquals("posted", st.getString("result"));
        assertEquals(255, st.getInt("a"));

        // Switching off removes the posted notification, and lockAyahPost then answers off;
        // switching back on posts again from the ayah already saved.
        App.call(a, "setLockAyah", false);
        assertNull(App.notification(LastReadNotifier.ID));
        assertEquals(false, App.call(a, "lockAyahOn"));
        assertEquals("off", App.call(a, "lockAyahPost"));
        App.call(a, "setLockAyah", true);
        assertEquals("posted", App.call(a, "lockAyahPost"));
    }

    @Test
    public void withoutTextOrPermissionNothingIsPosted() throws Exception {
        MainActivity a = App.main(null);
        // With nothing saved the answer is empty; after a save while the permission is still
        // missing it becomes no-permission.
        assertEquals("empty", App.call(a, "lockAyahPost"));
        App.call(a, "saveLastRead", "{\"s\":1,\"a\":1,\"text\":\"بسم الله\"}");
        assertEquals("no-permission", App.call(a, "lockAyahPost"));
        assertNull(App.notification(LastReadNotifier.ID));
        // onResume posts nothing while the permission is missing; after the grant the same call
        // posts the saved text.
        a.onResume();
        assertNull(App.notification(LastReadNotifier.ID));
        shadowOf((Application) App.ctx()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.onResume();
        assertEquals("بسم الله", App.notification(LastReadNotifier.ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
