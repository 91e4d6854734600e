/*
 * Starts the app under Robolectric outside a test run and prints the home screen as text. main()
 * runs the nested Launcher through JUnit, prints the first failure's trace if there is one and
 * turns the result into the exit code. Launcher finds the launcher activity through the package
 * manager, builds it and lets the main looper settle. It then prints the toolbar title, the talker
 * toggle's state and each card's title.
 */
package com.pa.caller;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pa.caller.donate.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command, not a test: it plays the phone, opens the launcher activity that the
 * manifest names and prints what the home screen shows.
 */
public class StartApp {

    public static void main(String[] args) {
        // Launcher runs as a JUnit test because the Robolectric runner is what sets up the
        // simulated phone.
        Result result = JUnitCore.runClasses(Launcher.class);
        if (!result.wasSuccessful()) {
            System.out.println(result.getFailures().get(0).getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {

        @Test
        @SuppressWarnings("unchecked")
        public void start() throws Exception {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The class name comes from the launch intent at run time, so the cast is unchecked
            // and the warning is suppressed.
            Class<? extends Activity> activityClass =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            AppCompatActivity home = (AppCompatActivity) Robolectric.buildActivity(activityClass, launch).setup().get();
            ShadowLooper.idleMainLooper();

            System.out.println("Started " + launch.getComponent().getClassName());
            System.out.println("Toolbar: " + home.getSupportActionBar().getTitle());
            ToggleButton toggle = (ToggleButton) home.findViewById(R.id.toggleTalkerStatus);
            System.out.println("Talker toggle: " + (toggle.isChecked() ? "on" : "off"));
            GridView grid = (GridView) home.findViewById(R.id.gridViewMenu);
            // getChildCount counts only the cards the grid has laid out as views.
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.txtMenuTitle);
                // A card without a txtMenuTitle view is read as a TextView itself.
                String text = title != null ? title.getText().toString() : ((TextView) grid.getChildAt(i)).getText().toString();
                System.out.println("Card " + i + ": " + text);
            }
        }
    }
}
