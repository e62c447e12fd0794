package cn.solrelin.application.mouse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.solrelin.application.mouse.connection.ConnectionManager;
import stubs.PcStandIn;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does, from StartActivity, and plays the host's part where Android
 * would: it starts the activity that StartActivity asks for.
 */
final class AppDriver {
    private AppDriver() {
    }

    /** Launches StartActivity, lets its 1.5 s hand-over run and starts the MainActivity it asks for. */
    static ActivityController<MainActivity> startApp() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("StartActivity did not ask for MainActivity: " + next);
        start.pause().stop().destroy();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle(300);
        return main;
    }

    /** Closes the app and the PC stand-in that a test started, so the next one can bind the ports. */
    static void stop(ActivityController<MainActivity> main, PcStandIn pc) {
        if (main != null)
            main.pause().stop().destroy();
        if (pc != null)
            pc.close();
    }

    /** The activity of tab index (0 connection, 1 mouse, 2 folder, 3 file, 4 settings, 5 board). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T tab(MainActivity main, int index) {
        return (T) TabHostShadow.tabActivity((TabHost) main.findViewById(android.R.id.tabhost), index);
    }

    /** Runs the main looper for the given time while the app's own threads go on. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            sleep(20);
        }
    }

    /** Runs the main looper until the PC stand-in has printed a line holding the text. */
    static void waitForLine(PcStandIn pc, String text, long timeoutMillis) {
        waitFor("\"" + text + "\" from the PC stand-in", timeoutMillis,
                () -> pc.log().stream().anyMatch(line -> line.contains(text)));
    }

    /**
     * Adds the PC on 127.0.0.1 by hand on the connection tab (the add dialog's hints stand for the
     * address) with the password and waits for the PC's answer, then lets the app move on: once
     * auto-link was asked about, a login shows the mouse tab.
     */
    static ConnectionManager logIn(MainActivity main, String password) {
        ConnectActivity tab = tab(main, 0);
        tab.findViewById(R.id.more_connect_tcp).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.add_conn_pawd)).setText(password);
        add.findViewById(R.id.ask_dialog_positive).performClick();
        ConnectionManager conn = (ConnectionManager) tab.connections.get(0);
        waitFor("the PC's answer to the login", 15000, () -> conn.getState() == 5 || conn.getState() == -2);
        idle(300);
        return conn;
    }

    /** Sets the app's preferences as the settings tab would, before the app starts. */
    static void preferences(Object... keysAndValues) {
        android.content.SharedPreferences.Editor editor = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("cn.solrelin.application.mouse_preferences", 0).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean)
                editor.putBoolean((String) keysAndValues[i], (Boolean) value);
            else if (value instanceof Integer)
                editor.putInt((String) keysAndValues[i], (Integer) value);
            else
                editor.putString((String) keysAndValues[i], (String) value);
        }
        editor.commit();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
