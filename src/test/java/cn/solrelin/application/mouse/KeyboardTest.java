/*
 * Robolectric tests of the keyboard tab. Before each test PcStandIn starts and the app logs in.
 * The input-method shadow's visibility handler is wired to tab 5's onKeyboardShown and
 * onKeyboardHidden, and the tab is opened from the mouse tab's quick panel. Keys are tapped with
 * real touch events at each key's centre, then the label field, the board's modifier state and the
 * lines PcStandIn logs are checked. The remaining tests cover text sending, the view switcher and
 * scroll arrows, going back, and rebuilding the board on rotation.
 */
package cn.solrelin.application.mouse;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.Arrays;
import java.util.stream.Collectors;

import cn.solrelin.application.mouse.common.ModifierKeyboard;
import stubs.PcStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The keyboard tab, opened from the mouse tab's quick panel, against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    /**
     * The main board view; the function rows are separate KeyboardViews with their own ids.
     */
    private static final int BOARD = R.id.keyboard_view;
    private PcStandIn pc;
    private ActivityController<MainActivity> main;
    /**
     * The shadow both reports whether soft input shows and, through its handler, stands in for the
     * window-resize reports.
     */
    private ShadowInputMethodManager ime;
    private KeyboardActivity kb;

    @Before
    public void openKeyboardTab() throws Exception {
        pc = new PcStandIn().announce(false).start();
        main = AppDriver.startApp();
        MainActivity m = main.get();
        // These preferences are set after startApp here, just before login.
        AppDriver.preferences("pre_key_snapshot", false, "pre_key_setted_auto_link", true);
        AppDriver.logIn(m, "");
        // the soft keyboard resizes the window, which main's KeyboardDetectorLayout reports to the tab
        ime = shadowOf((InputMethodManager) m.getSystemService(Context.INPUT_METHOD_SERVICE));
        // The tab is looked up on each call, so the handler keeps working after a rebuild.
        ime.setSoftInputVisibilityHandler(shown -> {
            KeyboardActivity tab = AppDriver.tab(m, 5);
            if (shown) tab.onKeyboardShown(); else tab.onKeyboardHidden();
        });
        openFromMouseTab();
        kb = AppDriver.tab(m, 5);
        // 200 ms of idling lets the soft-input show and its handler calls settle.
        AppDriver.idle(200);
    }

    private void openFromMouseTab() {
        main.get().findViewById(R.id.main_tab_right).performClick();
        main.get().findViewById(R.id.quick_keyboard).performClick();
        AppDriver.idle(200);
        // The quick panel's keyboard button must land on tab index 5.
        assertEquals(5, currentTab());
    }

    private int currentTab() {
        return ((TabHost) main.get().findViewById(android.R.id.tabhost)).getCurrentTab();
    }

    @After
    public void stop() {
        AppDriver.stop(main, pc);
    }

    private ModifierKeyboard board(int viewId) {
        // Both boards are ModifierKeyboard instances, which carry the modifier flags.
        return (ModifierKeyboard) ((KeyboardView) kb.findViewById(viewId)).getKeyboard();
    }

    /** A finger down and up on the key's middle. */
    private void tap(int viewId, int code) {
        View view = kb.findViewById(viewId);
        Keyboard.Key k = board(viewId).findKeyByCode(code);
        // The centre in view coordinates is padding plus key offset plus half the key size. For
        // example, a key at x 0 and 60 wide, with 4 px left padding, gets x = 4 + 0 + 30 = 34.
        float x = view.getPaddingLeft() + k.x + k.width / 2f, y = view.getPaddingTop() + k.y + k.height / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 40 ms after down at the same point, a plain tap and not a long press; 50 ms of
        // idling then lets the key handlers run.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(50);
    }

    private String label() {
        return ((EditText) kb.findViewById(R.id.label)).getText().toString();
    }

    private String keyLabel(int code) {
        return board(BOARD).findKeyByCode(code).label.toString();
    }

    @Test
    public void keysSendChordsWithModifiersForTheNextKeyOnly() {
        // The switcher shows the custom board, displayed child 1, in place of soft input.
        kb.findViewById(R.id.switcher).performClick();
        ModifierKeyboard qwert = board(BOARD);
        tap(BOARD, 17);
        tap(BOARD, 16);
        // The asserted label shows that 17 then 16 arm Ctrl and Shift, in tap order.
        assertEquals("Ctrl + Shift + ", label());
        assertTrue(qwert.isCtrlOn() && qwert.isShiftOn());
        assertEquals("A", keyLabel('A'));
        tap(BOARD, 'A');
        assertEquals("Ctrl + Shift + A", label());
        // Modifiers apply to one key only and are cleared after A is sent.
        assertFalse(qwert.isCtrlOn() || qwert.isShiftOn());
        tap(BOARD, 18);
        tap(BOARD, Keyboard.KEYCODE_CANCEL);
        // The cancel key disarms Alt from code 18, so B is sent alone, as "keys B".
        assertFalse(qwert.isAltOn());
        tap(BOARD, 'B');
        tap(BOARD, 16);
        tap(BOARD, Keyboard.KEYCODE_MODE_CHANGE);
        assertEquals(R.xml.symbol, board(BOARD).getLayoutId());
        // Changing to the symbol layout keeps Shift armed, and the key coded '1' shows "!".
        assertTrue(board(BOARD).isShiftOn());
        assertEquals("!", keyLabel('1'));
        assertEquals("Shift + ", label());
        tap(BOARD, 17);
        tap(BOARD, '1');
        assertEquals("Ctrl + Shift + !", label());
        tap(BOARD, Keyboard.KEYCODE_MODE_CHANGE);
        // Changing back restores the same qwert instance and does not build a new one.
        assertSame(qwert, board(BOARD));
        tap(R.id.keyboard_func_1, 116);
        tap(R.id.keyboard_func_2, 36);
        tap(R.id.keyboard_func_3, 27);
        tap(R.id.keyboard_func_4, 173);
        AppDriver.waitForLine(pc, "keys Mute", 5000);
        // Only the lines starting with "keys " are compared, in order; the function rows give F5,
        // Home, Esc and Mute.
        assertEquals(Arrays.asList("keys Ctrl+Shift+A", "keys B", "keys Ctrl+Shift+1", "keys F5", "keys Home",
                "keys Esc", "keys Mute"), pc.log().stream().filter(l -> l.startsWith("keys ")).collect(Collectors.toList()));
    }

    @Test
    public void sendTypesTextAndClearsField() {
        EditText edit = (EditText) kb.findViewById(R.id.edit);
        // Includes an accented Latin letter and a CJK character, to check that non-ASCII text
        // arrives intact.
        edit.setText("Hi \u00e9\u4f60");
        kb.findViewById(R.id.send).performClick();
        AppDriver.waitForLine(pc, "text \"Hi \u00e9\u4f60\"", 5000);
        assertEquals("", edit.getText().toString());
        // A second send with an empty field still sends an empty text line.
        kb.findViewById(R.id.send).performClick();
        AppDriver.waitForLine(pc, "text \"\"", 5000);
    }

    @Test
    public void switcherScrollArrowsAndBack() {
        ViewSwitcher views = (ViewSwitcher) kb.findViewById(R.id.bord_switcher);
        View switcher = kb.findViewById(R.id.switcher);
        assertTrue(views.getDisplayedChild() == 0 && ime.isSoftInputVisible());
        switcher.performClick();
        assertTrue(views.getDisplayedChild() == 1 && !ime.isSoftInputVisible());
        switcher.performClick();
        assertTrue(views.getDisplayedChild() == 0 && ime.isSoftInputVisible());

        View strip = kb.findViewById(R.id.keyboard_scroll);
        View left = kb.findViewById(R.id.keyboard_scroll_left), right = kb.findViewById(R.id.keyboard_scroll_right);
        assertEquals(View.INVISIBLE, left.getVisibility());
        right.performClick();
        // One right click scrolls the strip by exactly its width, which makes the left arrow
        // visible.
        assertEquals(strip.getWidth(), strip.getScrollX());
        assertEquals(View.VISIBLE, left.getVisibility());
        right.performClick();
        right.performClick();
        // After three right clicks the right arrow hides, and three left clicks hide the left
        // arrow again.
        assertEquals(View.INVISIBLE, right.getVisibility());
        left.performClick();
        assertEquals(View.VISIBLE, right.getVisibility());
        left.performClick();
        left.performClick();
        assertEquals(View.INVISIBLE, left.getVisibility());

        kb.findViewById(R.id.to_back).performClick();
        AppDriver.idle(200);
        // to_back returns to tab 1 and hides soft input; the back key below does the same.
        assertTrue(currentTab() == 1 && !ime.isSoftInputVisible());
        openFromMouseTab();
        kb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.idle(200);
        assertEquals(1, currentTab());
    }

    @Test
    public void turnRebuildsBoardsKeepingBoardAndModifiers() {
        kb.findViewById(R.id.switcher).performClick();
        tap(BOARD, 16);
        // Shift is armed on the symbol board before the rotation, so both can be checked
        // afterwards.
        tap(BOARD, Keyboard.KEYCODE_MODE_CHANGE);
        ModifierKeyboard before = board(BOARD);
        RuntimeEnvironment.setQualifiers("+land");
        // The land qualifier plus configurationChange makes the tab rebuild its boards.
        main.configurationChange();
        AppDriver.idle(200);
        ModifierKeyboard after = board(BOARD);
        // The rebuilt board is wider, keeps the symbol layout and keeps Shift armed, so tapping
        // '1' sends Shift+1.
        assertTrue(after.getMinWidth() > before.getMinWidth() && after.getLayoutId() == R.xml.symbol && after.isShiftOn());
        assertEquals("!", keyLabel('1'));
        tap(BOARD, '1');
        AppDriver.waitForLine(pc, "keys Shift+1", 5000);
    }
}
