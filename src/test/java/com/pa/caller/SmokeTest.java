package com.pa.caller;

import static org.junit.Assert.*;

import android.widget.GridView;
import android.widget.ToggleButton;

import com.pa.caller.donate.R;
import com.pa.caller.ui.TalkerUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        TalkerUI ui = Robolectric.buildActivity(TalkerUI.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ToggleButton t = (ToggleButton) ui.findViewById(R.id.toggleTalkerStatus);
        assertNotNull(t);
        GridView g = (GridView) ui.findViewById(R.id.gridViewMenu);
        assertEquals(8, g.getAdapter().getCount());
        System.out.println("children " + g.getChildCount() + " title " + ui.getSupportActionBar().getTitle());
    }
}
