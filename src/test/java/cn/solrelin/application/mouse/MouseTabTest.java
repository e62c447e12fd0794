package cn.solrelin.application.mouse;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.*;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.*;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.PcStandIn;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

/** The mouse tab of an app logged in to the PC stand-in, driven by touches, keys and clicks. */
@RunWith(RobolectricTestRunner.class)
public class MouseTabTest {
    private static final int POINTER_DOWN = ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT,
            POINTER_UP = ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT;
    private PcStandIn pc;
    private ActivityController<MainActivity> main;
    private int from;
    private long downTime;

    @After
    public void stop() {
        AppDriver.stop(main, pc);
    }

    /** Logs in to an open stand-in by hand; with auto-link settled, that moves to the mouse tab. */
    private MouseActivity open(Object... preferences) throws Exception {
        AppDriver.preferences("pre_key_snapshot", false, "pre_key_setted_auto_link", true);
        AppDriver.preferences(preferences);
        pc = new PcStandIn().announce(false).start();
        main = AppDriver.startApp();
        AppDriver.logIn(main.get(), "");
        return AppDriver.tab(main.get(), 1);
    }

    /** Waits for the stand-in to print these lines, in this order, after the ones already expected. */
    private void expect(String... lines) {
        AppDriver.waitFor(String.join(", ", lines), 10000, () -> find(lines) >= 0);
        from = find(lines) + 1;
    }

    private int find(String[] lines) {
        List<String> log = pc.log();
        for (int i = from, k = 0; i < log.size(); i++)
            if (log.get(i).equals(lines[k]) && ++k == lines.length)
                return i;
        return -1;
    }

    private long count(String line) {
        return pc.log().stream().filter(line::equals).count();
    }

    private void environment(MouseActivity mouse, int rawType, int state) {
        pc.sendEnvironment(rawType, state);
        AppDriver.waitFor("app type " + rawType, 5000, () -> mouse.dispatcher.getRawAppType() == rawType);
    }

    /** A touch event with a finger per x, y pair, then the given time passes. */
    private void touch(View view, int action, long thenMillis, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] p = new PointerProperties[n];
        PointerCoords[] c = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (p[i] = new PointerProperties()).id = i;
            p[i].toolType = TOOL_TYPE_FINGER;
            (c[i] = new PointerCoords()).x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
            c[i].pressure = c[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        downTime = action == ACTION_DOWN ? now : downTime;
        MotionEvent event = obtain(downTime, now, action, n, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper(thenMillis, TimeUnit.MILLISECONDS);
    }

    private void doubleTap(View pad, long thenMillis) {
        touch(pad, ACTION_DOWN, 60, 100, 100);
        touch(pad, ACTION_UP, 100, 100, 100);
        touch(pad, ACTION_DOWN, 30, 100, 100);
        if (thenMillis > 0)
            touch(pad, ACTION_UP, thenMillis, 100, 100);
    }

    /** Two fingers 100 px apart go down, each moves by (dx, dy) as they spread by 2 * spread, stay, lift. */
    private void twoFingers(View pad, float spread, float dx, float dy, long hold) {
        touch(pad, ACTION_DOWN, 20, 100, 300);
        float[] at = { 100, 300, 200, 300 };
        touch(pad, POINTER_DOWN, 20, at);
        for (int step = 0; step < 3; step++) {
            at = new float[] { at[0] + (dx - spread) / 3, at[1] + dy / 3, at[2] + (dx + spread) / 3, at[3] + dy / 3 };
            touch(pad, ACTION_MOVE, step < 2 ? 20 : 20 + hold, at);
        }
        touch(pad, POINTER_UP, 20, at);
        touch(pad, ACTION_UP, 20, at[0], at[1]);
    }

    private void check(Activity activity, int radio) {
        activity.findViewById(radio).performClick();
    }

    private boolean checked(Activity activity, int radio) {
        return ((RadioButton) activity.findViewById(radio)).isChecked();
    }

    @Test
    public void touchpadMovesClicksAndDrags() throws Exception {
        MouseActivity mouse = open("pre_key_mouse_smart", 42); // (42 + 8) / 25: twice the finger's way
        View pad = mouse.findViewById(R.id.touch_mouse);
        touch(pad, ACTION_DOWN, 30, 100, 100);
        touch(pad, ACTION_MOVE, 30, 140, 100); // the first scroll of a gesture only starts it
        touch(pad, ACTION_MOVE, 30, 160, 90);
        touch(pad, ACTION_UP, 400, 160, 90);
        expect("move dx=40 dy=-20");
        touch(pad, ACTION_DOWN, 60, 100, 100);
        touch(pad, ACTION_UP, 400, 100, 100);
        expect("click");
        doubleTap(pad, 400);
        expect("double click");
        // double tap and drag holds the button; switching to the pen meanwhile lets it go
        doubleTap(pad, 0);
        touch(pad, ACTION_MOVE, 30, 100, 140);
        touch(pad, ACTION_MOVE, 30, 110, 140);
        check(mouse, R.id.touch_mode_drawing);
        touch(pad, ACTION_UP, 30, 110, 140);
        expect("drag start", "move dx=20 dy=0", "pen on", "button up", "drag end");
        expect("pen off"); // the PC's answer to the drag's end restores the mode radio
        assertTrue(checked(mouse, R.id.touch_mode_mouse));
    }

    @Test
    public void twoFingersTapSwipeHoldAndPinch() throws Exception {
        MouseActivity mouse = open();
        View pad = mouse.findViewById(R.id.touch_mouse);
        twoFingers(pad, 0, 0, 0, 0);
        expect("right click");
        environment(mouse, 30, 0); // a browser
        twoFingers(pad, 0, -60, 0, 0);
        expect("app type 30", "keys Alt+Left");
        twoFingers(pad, 0, 0, -60, 650); // up, held: again after 200, 400 and 600 ms
        expect("app type 30", "wheel up");
        AppDriver.waitFor("4 wheel turns", 5000, () -> count("wheel up") == 4);
        AppDriver.idle(600);
        assertEquals(4, count("wheel up"));
        environment(mouse, 52, 0); // a picture viewer
        twoFingers(pad, 30, 0, 0, 0);
        expect("app type 52", "keys NumAdd");
    }

    @Test
    public void volumeKeysControlThePcApp() throws Exception {
        MouseActivity mouse = open();
        environment(mouse, 30, 0);
        AudioManager audio = (AudioManager) mouse.getSystemService(Activity.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        expect("app type 30", "wheel up");
        assertEquals(mouse.getString(R.string.mouse_pop_ie_up), ShadowToast.getTextOfLatestToast());
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        expect("app type 30", "wheel down");
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AppDriver.preferences("pre_key_pc_desc", false); // no messages from the next resume on
        check(main.get(), R.id.main_connection);
        check(main.get(), R.id.main_mouse);
        ShadowToast.reset();
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        expect("app type 30", "wheel up");
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Presses the key on the main screen, which hands it to the tab shown. */
    private boolean press(int key) {
        return main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key))
                & main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void modeRadioSwitchesPenAndPresentation() throws Exception {
        MouseActivity mouse = open();
        check(mouse, R.id.touch_mode_drawing);
        expect("pen on");
        check(mouse, R.id.touch_mode_demonstrate);
        expect("pen off");
        environment(mouse, 53, 0); // presenting, a double tap drives the slides instead of clicking
        doubleTap(mouse.findViewById(R.id.touch_mouse), 400);
        expect("app type 53", "keys Shift+F5");
    }

    @Test
    public void foregroundAppBringsItsQuickPanel() throws Exception {
        MouseActivity mouse = open();
        View quick = main.get().findViewById(R.id.main_quick_layer);
        environment(mouse, 53, 0); // slides, not playing
        AppDriver.waitFor("the slides panel", 5000, () -> quick.findViewById(R.id.quick_ppt_next) != null);
        assertEquals(View.GONE, quick.findViewById(R.id.quick_ppt_pointer).getVisibility());
        quick.findViewById(R.id.quick_ppt_play).performClick();
        expect("app type 53", "keys Shift+F5");
        RuntimeEnvironment.setQualifiers("+land");
        main.configurationChange(); // turning the phone starts the show too
        expect("app type 53", "keys Shift+F5");
        pc.sendEnvironment(53, 2); // playing
        AppDriver.waitFor("presentation mode", 5000, () -> checked(mouse, R.id.touch_mode_demonstrate));
        assertEquals(View.VISIBLE, quick.findViewById(R.id.quick_ppt_pointer).getVisibility());
        quick.findViewById(R.id.quick_ppt_next).performClick();
        expect("app type 53", "keys Right");
        // the show ends while another tab is up; coming back in landscape starts it again
        check(main.get(), R.id.main_connection);
        pc.sendEnvironment(53, 0);
        AppDriver.waitFor("the report", 5000, () -> quick.findViewById(R.id.quick_ppt_pointer).getVisibility() == View.GONE);
        check(main.get(), R.id.main_mouse);
        expect("app type 53", "keys Shift+F5");
        quick.findViewById(R.id.quick_ppt_next).performClick();
        expect("app type 53", "keys Left");
    }

    @Test
    public void slideNotesShowInTheSetSizeAndColour() throws Exception {
        MouseActivity mouse = open("pre_key_ppt_size", 1, "pre_key_ppt_color", 2);
        pc.sendNotes("Intro\r\nSay hello");
        TextView notes = (TextView) mouse.findViewById(R.id.touch_ppt_comment);
        AppDriver.waitFor("the notes", 5000, () -> "Intro\n\nSay hello".contentEquals(notes.getText()));
        assertEquals(View.VISIBLE, mouse.findViewById(R.id.comment_layout).getVisibility());
        assertEquals(15f, notes.getTextSize(), 0.01f); // (1 + 2) * 5
        assertEquals(Color.RED, notes.getCurrentTextColor());
    }

    @Test
    public void drawPadHoldsTheButtonWhileTheOtherFingerSteers() throws Exception {
        MouseActivity mouse = open();
        View pad = mouse.findViewById(R.id.touch_draw), button = mouse.findViewById(R.id.touch_draw_btn);
        float bx = button.getWidth() / 2f, y = pad.getHeight() / 2f, x = pad.getWidth() - 40;
        touch(pad, ACTION_DOWN, 30, bx, y);
        touch(pad, POINTER_DOWN, 30, bx, y, x, y);
        touch(pad, ACTION_MOVE, 30, bx, y, x - 10, y + 5);
        touch(pad, POINTER_UP, 30, bx, y, x - 10, y + 5);
        touch(pad, ACTION_UP, 30, bx, y);
        expect("button down", "move dx=-23 dy=11", "button up"); // 2.32 times the way by default
        // the system takes the gesture away while the button is held: the button is let go
        touch(pad, ACTION_DOWN, 30, bx, y);
        touch(pad, ACTION_CANCEL, 30, bx, y);
        expect("button down", "button up");
    }

    @Test
    public void snapshotsRunWhileTheTabShows() throws Exception {
        // The tab's multicast socket cannot bind UDP 5056 while the test holds it, so no group is
        // joined; the PC sends no images anyway (SnapshotReassemblyTest feeds those).
        try (DatagramSocket hold = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5056))) {
            MouseActivity mouse = open("pre_key_snapshot", true);
            View image = mouse.findViewById(R.id.touch_pc_img);
            expect("snapshots on");
            AppDriver.waitFor("the PC image", 5000, () -> image.getVisibility() == View.VISIBLE);
            check(main.get(), R.id.main_connection);
            expect("snapshots off");
            AppDriver.waitFor("the PC image hidden", 5000, () -> image.getVisibility() == View.INVISIBLE);
        }
    }
}
