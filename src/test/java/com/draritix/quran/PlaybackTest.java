/*
 * Follows a recitation from the page to its media notification and back. startPlayback starts
 * PlaybackService, which is built here from the recorded intent. Its foreground notification
 * carries the title, a media session and a pause action. Tapping pause sends that action's intent
 * to the same service, which passes it to the page as a script. The page replies with
 * updatePlayback, which starts the service again with a paused state. That state swaps the action
 * title to play and drops the ongoing flag, and stopPlaybackService then stops the service.
 */
package com.draritix.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 15: the recitation's media notification and its way back to the page. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void mediaNotificationFollowsThePageAndItsButtonsReachIt() throws Exception {
        MainActivity a = App.main(null);
        App.call(a, "startPlayback", "سورة الفاتحة", "الآية ١", true);
        Intent start = shadowOf((Application) App.ctx()).getNextStartedService();
        // The service is created with the intent startPlayback sent, and later commands reuse this
        // controller so its state carries over.
        ServiceController<PlaybackService> c = Robolectric.buildService(PlaybackService.class, start).create().startCommand(0, 1);

        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("سورة الفاتحة", App.title(n));
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("إيقاف مؤقت", n.actions[1].title.toString());

        // The pause button reaches the page, which answers with updatePlayback.
        c.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals("window.__ruknMedia && window.__ruknMedia('pause')",
                shadowOf(App.web(a)).getLastEvaluatedJavascript());
        App.call(a, "updatePlayback", "سورة الفاتحة", "الآية ١", false);
        // updatePlayback starts the service again, and that recorded intent is delivered to the
        // same instance.
        c.withIntent(shadowOf((Application) App.ctx()).getNextStartedService()).startCommand(0, 3);
        Notification paused = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("تشغيل", paused.actions[1].title.toString());
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);

        App.call(a, "stopPlaybackService");
        assertEquals(PlaybackService.class.getName(),
                shadowOf((Application) App.ctx()).getNextStoppedService().getComponent().getClassName());
    }
}
