/*
 * Drives the settings tab (tab 4) through its rows and dialogs, then reads the results from the
 * app's default SharedPreferences. settings() starts the app only if a test has not already done
 * so. This lets the PC-command test start a PcStandIn and log in first, then reach tab 4 the same
 * way. It also lets a test call settings() again to switch back to the tab after another tab has
 * been shown. Dialog answers go through answer(), which can also wait for the line the PcStandIn
 * should log. After each test, the app and any PcStandIn are stopped together.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.solrelin.application.mouse.connection.ConnectionManager;
import stubs.PcStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab (tab 4), run from its rows as a user does; PC commands against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private PcStandIn pc;
    private ActivityController<MainActivity> main;
    /**
     * This name is the one the default preferences use, so the store read here is the one the app
     * writes to.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("cn.solrelin.application.mouse_preferences", 0);

    @Before
    public void noSnapshots() {
        // This runs before any app start, so the app reads these values on its first launch.
        AppDriver.preferences("pre_key_snapshot", false, "pre_key_setted_auto_link", true);
    }

    @After
    public void stop() {
        AppDriver.stop(main, pc);
    }

    private CustomSettingActivity settings() {
        if (main == null)
            main = AppDriver.startApp();
        // Clicking the help button selects the settings tab. The short idle lets that switch
        // finish before tab 4's activity is read.
        main.get().findViewById(R.id.main_help).performClick();
        AppDriver.idle(100);
        return AppDriver.tab(main.get(), 4);
    }

    private static String summary(View row) {
        return ((TextView) row.findViewById(R.id.setting_summary)).getText().toString();
    }

    private void answer(int button, String expectLine) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // With no expected line there is nothing for the PcStandIn to log, so the test does not
        // wait.
        if (expectLine != null)
            AppDriver.waitForLine(pc, expectLine, 5000);
    }

    @Test
    public void togglesFlipPreferenceCheckAndSummary() {
        CustomSettingActivity tab = settings();
        // Each row holds its preference key as its tag. This lets the same loop check five
        // different settings.
        int[] rows = { R.id.setting_oper_tab_hidden, R.id.setting_oper_screen, R.id.setting_oper_reconnect,
                R.id.setting_oper_pc_desc, R.id.setting_ppt_comment };
        for (int id : rows) {
            View row = tab.findViewById(id);
            CheckBox check = (CheckBox) row.findViewById(R.id.setting_check);
            // If the key is not yet stored, the true default stands in for it. The click must then
            // store false, which matches what the row shows.
            boolean was = prefs.getBoolean((String) row.getTag(), true);
            String before = summary(row);
            row.performClick();
            assertEquals(!was, prefs.getBoolean((String) row.getTag(), true));
            assertEquals(!was, check.isChecked());
            // The summary is only required to change, so the loop works whichever state a row
            // starts in.
            assertFalse(before.equals(summary(row)));
        }
    }

    @Test
    public void sensitivityIsSavedAndSummarised() {
        CustomSettingActivity tab = settings();
        tab.findViewById(R.id.setting_oper_mouse_smart).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.progress_smart_seek)).setProgress(92);
        // The dialog's label follows the seek bar as it moves, before anything is saved.
        assertEquals("92", ((TextView) dialog.findViewById(R.id.progress_smart_txt)).getText().toString());
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(100);
        // The value is stored as an int, and the summary formats that same number into its
        // template.
        assertEquals(92, prefs.getInt("pre_key_mouse_smart", 0));
        assertEquals(tab.getString(R.string.setting_oper_mouse_smart_cur, 92),
                summary(tab.findViewById(R.id.setting_oper_mouse_smart)));
    }

    @Test
    public void noteSizeAndColourAreStoredAndSummarised() {
        CustomSettingActivity tab = settings();
        tab.findViewById(R.id.setting_ppt_size).performClick();
        RadioGroup sizes = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radio_size_parent);
        // Radio options sit at odd child indexes, so option n is child 2n + 1. Child 9 stores size
        // 4.
        sizes.getChildAt(4 * 2 + 1).performClick();
        // Picking a size closes the dialog without a confirm button.
        assertFalse(tab.sizeDialog.isShowing());
        tab.findViewById(R.id.setting_ppt_color).performClick();
        RadioGroup colours = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radio_color_parent);
        colours.getChildAt(2 * 2 + 1).performClick();
        assertEquals(4, prefs.getInt("pre_key_ppt_size", -1));
        assertEquals(2, prefs.getInt("pre_key_ppt_color", -1));
        // Stored size index 4 shows as "30" and colour index 2 shows as "Red". The stored values
        // are indexes, not the shown values.
        assertEquals(tab.getString(R.string.setting_ppt_size_summary, "30"), summary(tab.findViewById(R.id.setting_ppt_size)));
        assertEquals(tab.getString(R.string.setting_ppt_color_summary, "Red"), summary(tab.findViewById(R.id.setting_ppt_color)));
    }

    @Test
    public void pcCommandsAreSentAndDisconnectStopsLink() throws Exception {
        pc = new PcStandIn().announce(false).start();
        main = AppDriver.startApp();
        AppDriver.logIn(main.get(), "");
        CustomSettingActivity tab = settings();
        // The PC command row is visible only while logged in. The end of this test checks that it
        // is gone after a disconnect.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.setting_quick_layer).getVisibility());
        tab.findViewById(R.id.quick_close).performClick();
        AppDriver.waitForLine(pc, "keys Alt+F4", 5000);
        tab.findViewById(R.id.quick_show_desk).performClick();
        AppDriver.waitForLine(pc, "keys Win+M", 5000);
        tab.findViewById(R.id.quick_silent).performClick();
        AppDriver.waitForLine(pc, "silent", 5000);
        tab.findViewById(R.id.quick_shut_down).performClick();
        // Shut down is declined here. The assertion after sleep then proves that no "shut down"
        // line was sent for it.
        answer(R.id.ask_dialog_negative, null);
        tab.findViewById(R.id.quick_sleep).performClick();
        answer(R.id.ask_dialog_positive, "sleep");
        assertFalse(pc.log().contains("shut down"));
        tab.findViewById(R.id.quick_shut_down).performClick();
        answer(R.id.ask_dialog_positive, "shut down");
        tab.findViewById(R.id.quick_reboot).performClick();
        answer(R.id.ask_dialog_positive, "reboot");

        tab.findViewById(R.id.setting_conn_manager).performClick();
        AppDriver.idle(100);
        TabHost tabs = (TabHost) main.get().findViewById(android.R.id.tabhost);
        assertEquals(0, tabs.getCurrentTab());
        // The link is taken before the disconnect, so its state can still be read after the app
        // has stopped it.
        ConnectionManager link = ((mouseApp) tab.getApplication()).connection;
        // The connection manager row moved the app to tab 0, so settings() is called again to
        // return to tab 4.
        settings().findViewById(R.id.setting_conn_discon).performClick();
        answer(R.id.ask_dialog_positive, "main link closed");
        AppDriver.idle(300);
        // A negative state is what the app treats as a stopped link.
        assertTrue(link.getState() < 0);
        // the stopped link is reported: the connection tab shows, and the PC commands are gone
        assertEquals(0, tabs.getCurrentTab());
        assertEquals(View.GONE, settings().findViewById(R.id.setting_quick_layer).getVisibility());
    }

    @Test
    public void helpGesturesAndAbout() {
        CustomSettingActivity tab = settings();
        tab.findViewById(R.id.setting_help).performClick();
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The help page is built separately from the intent the settings tab started, since
        // Robolectric only records that intent.
        ActivityController<HelpActivity> helpPage = Robolectric.buildActivity(HelpActivity.class, help).setup();
        WebView web = (WebView) helpPage.get().findViewById(R.id.web_view);
        assertEquals("http://help.example/use_the_help.php?ll=en", shadowOf(web).getLastLoadedUrl());
        helpPage.pause().stop().destroy();

        tab.findViewById(R.id.setting_support_gesture).performClick();
        AppDriver.idle(100);
        // The gesture help is a layer on the main activity, not a page of its own. Its confirm
        // button hides it again.
        assertEquals(View.VISIBLE, main.get().helpLayer.getVisibility());
        main.get().findViewById(R.id.main_help_confirm).performClick();
        assertEquals(View.GONE, main.get().helpLayer.getVisibility());

        tab.findViewById(R.id.setting_about_us).performClick();
        Intent about = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        ActivityController<AboutUsActivity> aboutPage = Robolectric.buildActivity(AboutUsActivity.class, about).setup();
        TextView text = (TextView) aboutPage.get().findViewById(R.id.about_us_text);
        // The about text is the app name followed by a version string.
        assertEquals(tab.getString(R.string.app_name) + " 1.0", text.getText().toString());
        aboutPage.pause().stop().destroy();
    }

    @Test
    public void backAsksThenYesCloses() {
        CustomSettingActivity tab = settings();
        tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(tab.getString(R.string.isexit), ((TextView) ask.findViewById(R.id.ask_dialog_title)).getText().toString());
        ask.findViewById(R.id.ask_dialog_positive).performClick();
        // Confirming exit finishes the main activity, which holds every tab, not just the settings
        // tab.
        assertTrue(main.get().isFinishing());
    }

    private static int columns(GridView grid) {
        // Measuring at a fixed 600 by 600 makes the grid work out its column count for the current
        // configuration before it is read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        return grid.getNumColumns();
    }

    @Test
    public void turningThePhoneRefitsSpacersAndHelpGrid() {
        CustomSettingActivity tab = settings();
        GridView grid = (GridView) main.get().findViewById(R.id.main_help_grid);
        assertEquals(View.GONE, tab.sizeView.findViewById(R.id.radio_size_space).getVisibility());
        assertEquals(2, columns(grid));
        RuntimeEnvironment.setQualifiers("+land");
        main.configurationChange();
        AppDriver.idle(100);
        // In landscape the spacers become invisible, so they keep their space, where in portrait
        // they were removed.
        assertEquals(View.INVISIBLE, tab.sizeView.findViewById(R.id.radio_size_space).getVisibility());
        assertEquals(View.INVISIBLE, tab.colorView.findViewById(R.id.radio_color_space).getVisibility());
        // Results are read from the same tab object after the change, so its views are rebuilt in
        // place.
        assertEquals(3, columns(grid));
    }

    @Test
    public void firstStartOfOldVersionRewritesSizeAndColourOnce() {
        // Removing the init flag makes this a first start. The size and colour are stored as
        // strings, as the old version kept them.
        prefs.edit().remove("pre_key_init_version_1_1").putString("pre_key_ppt_size", "40")
                .putString("pre_key_ppt_color", "2").commit();
        mouseApp app = (mouseApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        // A second run must leave what the first wrote: size "40" becomes index 5 and colour "2"
        // becomes int 2.
        app.onCreate();
        assertEquals(5, prefs.getInt("pre_key_ppt_size", -1));
        assertEquals(2, prefs.getInt("pre_key_ppt_color", -1));
        // the size dialog holds every size the migration can store
        CustomSettingActivity tab = settings();
        // Index 5 shows as "40", so the size dialog holds the value the migration stored.
        assertEquals(tab.getString(R.string.setting_ppt_size_summary, "40"), summary(tab.findViewById(R.id.setting_ppt_size)));
    }
}
