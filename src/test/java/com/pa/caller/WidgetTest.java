/*
 * Checks the home-screen widget through Robolectric's widget host. place() creates widgets, gives
 * each a minimum width and sends the update broadcast the launcher would. The tests then read each
 * widget's views and the drawable resource behind each button. Taps on a widget's buttons flip
 * settings in Prefs, and every placed widget is expected to redraw.
 */
package com.pa.caller;

import static com.pa.caller.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.pa.caller.donate.R;
import com.pa.caller.ui.TalkerWidget;
import com.pa.caller.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The four buttons, in the order their visibility is counted.
     */
    private static final int[] BUTTONS = {R.id.btnWidget, R.id.btnWidgetCall, R.id.btnWidgetSMS, R.id.btnWidgetBattery};
    private ShadowAppWidgetManager host;

    @Before
    public void setUp() {
        freshDatabase();
        host = shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Places widgets of the given widths on the home screen, as the launcher would. */
    private int[] place(int... widths) {
        int[] ids = host.createWidgets(TalkerWidget.class, R.layout.widget_talker, widths.length);
        for (int i = 0; i < ids.length; i++) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widths[i]);
            // The width goes in as an option before the update broadcast, so the first draw
            // already knows the size.
            AppWidgetManager.getInstance(app()).updateAppWidgetOptions(ids[i], options);
        }
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app(), TalkerWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        idle();
        return ids;
    }

    private ImageButton button(int widgetId, int button) {
        return (ImageButton) host.getViewFor(widgetId).findViewById(button);
    }

    private int image(int widgetId, int button) {
        // Reads which drawable resource the button shows, so on and off states can be told apart.
        return shadowOf(button(widgetId, button).getDrawable()).getCreatedFromResId();
    }

    private int visibleButtons(int widgetId) {
        int visible = 0;
        for (int button : BUTTONS) {
            if (button(widgetId, button).getVisibility() == View.VISIBLE) visible++;
        }
        return visible;
    }

    @Test
    public void tappingAButtonFlipsItsSettingAndRedrawsEveryWidget() {
        // At width 250 all four buttons show, so each one can be tapped.
        int[] ids = place(250, 250);
        assertEquals(R.drawable.widget_call_on, image(ids[1], R.id.btnWidgetCall));

        // Tapped on the first widget and checked on both: the setting turns off and both widgets
        // redraw.
        button(ids[0], R.id.btnWidgetCall).performClick();
        idle();
        assertFalse(Prefs.isCallAlertEnabled(app()));
        assertEquals(R.drawable.widget_call_off, image(ids[0], R.id.btnWidgetCall));
        assertEquals(R.drawable.widget_call_off, image(ids[1], R.id.btnWidgetCall));

        int[][] toggles = {{R.id.btnWidget, R.drawable.widget_all_off}, {R.id.btnWidgetSMS, R.drawable.widget_sms_off},
                {R.id.btnWidgetBattery, R.drawable.widget_battery_off}};
        for (int[] toggle : toggles) {
            // Taps on the second widget and checks the first, which shows the redraw reaching
            // other widgets.
            button(ids[1], toggle[0]).performClick();
            idle();
            assertEquals(toggle[1], image(ids[0], toggle[0]));
        }
        assertFalse(Prefs.isTalkerEnabled(app()) || Prefs.isSmsModeEnabled(app()) || Prefs.isBatteryAlerts(app()));

        // The screens' broadcast redraws what changed elsewhere without flipping anything.
        Prefs.setTalkerEnabled(app(), true);
        // The talker was left off by the taps and is set on directly, so its image turning back on
        // shows the redraw reads current settings, while call stays off.
        Prefs.broadcastTalkerOff(app());
        idle();
        assertTrue(Prefs.isTalkerEnabled(app()));
        assertEquals(R.drawable.widget_all_on, image(ids[0], R.id.btnWidget));
        assertEquals(R.drawable.widget_call_off, image(ids[0], R.id.btnWidgetCall));
    }

    @Test
    public void widthDecidesHowManyButtonsShow() {
        // Each 70 of width adds a button: below 40 none show, 40 gives one, 110 two, 180 three and
        // 250 four, and wider widgets still show four.
        int[] widths = {39, 40, 109, 110, 179, 180, 249, 250, 400};
        int[] buttons = {0, 1, 1, 2, 2, 3, 3, 4, 4};
        int[] ids = place(widths);
        for (int i = 0; i < ids.length; i++) {
            assertEquals("width " + widths[i], buttons[i], visibleButtons(ids[i]));
        }
    }
}
