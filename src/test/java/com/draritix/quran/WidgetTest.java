/*
 * Places widgets through Robolectric's AppWidgetManager shadow, sends JSON to the activity's
 * saveWidgetData through App.call, and reads the wird, ayah and ref text views back from the
 * rendered widget views. The second test switches whether the launcher supports pinning and checks
 * that pinWidget shows a different toast in each case.
 */
package com.draritix.quran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Job 16: the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Assumes the id names a TextView in the widget layout; any other view type fails the cast.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsWhatThePageSaved() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(App.ctx()));
        int placed = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        MainActivity a = App.main(null);
        App.call(a, "saveWidgetData", "{\"wird\":\"الجزء ١\",\"ayah\":\"ألا بذكر الله تطمئن القلوب\",\"ref\":\"الرعد ٢٨\"}");
        View v = widgets.getViewFor(placed);
        assertEquals("الجزء ١", text(v, R.id.widgetWird));
        assertEquals("ألا بذكر الله تطمئن القلوب", text(v, R.id.widgetAyah));
        assertEquals("الرعد ٢٨", text(v, R.id.widgetRef));

        // A widget created after the save still shows the saved text, so the data is kept for new
        // widgets and not only pushed to widgets already placed.
        int later = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        assertEquals("الرعد ٢٨", text(widgets.getViewFor(later), R.id.widgetRef));

        // This JSON has no ayah key, so the save blanks that line instead of keeping the earlier
        // verse.
        App.call(a, "saveWidgetData", "{\"wird\":\"الجزء ٢\"}");
        assertEquals("الجزء ٢", text(widgets.getViewFor(placed), R.id.widgetWird));
        assertEquals("", text(widgets.getViewFor(placed), R.id.widgetAyah));
    }

    @Test
    public void pinningAsksTheLauncherWhereItCan() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(App.ctx()));
        MainActivity a = App.main(null);
        widgets.setRequestPinAppWidgetSupported(false);
        App.call(a, "pinWidget");
        assertEquals("الشاشة الرئيسية مش بتسمح بالإضافة من هنا — ضيفه من قائمة الويدجت", ShadowToast.getTextOfLatestToast());
        widgets.setRequestPinAppWidgetSupported(true);
        App.call(a, "pinWidget");
        assertEquals("اختر تأكيد الإضافة", ShadowToast.getTextOfLatestToast());
    }
}
