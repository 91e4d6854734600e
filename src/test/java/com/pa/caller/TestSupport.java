package com.pa.caller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.GridView;

import com.pa.caller.database.CallerDatabase;
import com.pa.caller.donate.R;
import com.pa.caller.ui.TalkerUI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Plays the phone's part for the tests: the launcher, the permission dialog, taps and time. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Each test gets a new application, so the database singleton must open against it. */
    public static void freshDatabase() {
        CallerDatabase.getInstance(app()).close();
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void deny(String... permissions) {
        shadowOf(app()).denyPermissions(permissions);
    }

    /** Grants what the home screen asks for at start, so the start-up chain asks nothing. */
    public static void grantHomePermissions() {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
    }

    private static ActivityController<TalkerUI> launched;

    /** The host reports a text-to-speech engine installed under that package name. */
    public static void installTtsEngine(String engine) {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = engine;
        info.serviceInfo.name = engine + ".Service";
        info.serviceInfo.nonLocalizedLabel = engine;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), info);
    }

    public static TalkerUI launch() {
        launched = Robolectric.buildActivity(TalkerUI.class).setup();
        TalkerUI ui = launched.get();
        idle(Duration.ofSeconds(2));
        return ui;
    }

    /** Rebuilds the launched activity from its saved state, as the system does after a rotation. */
    public static TalkerUI recreate() {
        TalkerUI ui = launched.recreate().get();
        idle();
        return ui;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public static Fragment shown(TalkerUI ui) {
        return ui.getFragmentManager().findFragmentById(R.id.frameFragContainer);
    }

    /** Taps a home card and lets its flip animation end. */
    public static void tapCard(TalkerUI ui, int position) {
        GridView grid = (GridView) ui.findViewById(R.id.gridViewMenu);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        idle(Duration.ofSeconds(1));
    }

    public static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** The next service start request, made from the main thread or a timer's, within the wait. */
    public static Intent nextStartedService(long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(app()).getNextStartedService();
            if (started != null) return started;
            Thread.sleep(10);
        }
        return null;
    }

    /** Answers the permission request that the fragment made, as the system's dialog would. */
    public static void answerPermissions(TalkerUI ui, Fragment fragment, int requestCode, String[] permissions, int[] results) {
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        String who = ReflectionHelpers.getField(fragment, "mWho");
        shadowOf(ui).internalCallDispatchActivityResult("@android:requestPermissions:" + who, requestCode, -1, data);
        idle();
    }
}
