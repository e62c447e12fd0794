package cn.solrelin.application.mouse;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.solrelin.application.mouse.connection.ConnectionManager;
import stubs.PcStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The connection tab against the PC stand-in on 127.0.0.1: discovery, login, wrong password. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private PcStandIn pc;
    private ActivityController<MainActivity> main;

    @Before
    public void noSnapshots() {
        AppDriver.preferences("pre_key_snapshot", false);
    }

    @After
    public void stop() {
        AppDriver.stop(main, pc);
    }

    private ConnectActivity startWith(PcStandIn standIn) throws Exception {
        pc = standIn.start();
        main = AppDriver.startApp();
        return AppDriver.tab(main.get(), 0);
    }

    private static String rowName(ConnectActivity tab, int i) {
        ListView list = (ListView) tab.findViewById(R.id.connect_list);
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.conn_name)).getText().toString();
    }

    @Test
    public void discoveredPcIsListedUnderItsTitle() throws Exception {
        ConnectActivity tab = startWith(new PcStandIn().name("Office PC"));
        AppDriver.waitFor("the stand-in's title in the list", 10000,
                () -> tab.connections.size() == 1 && "Office PC".equals(rowName(tab, 0)));
        assertEquals("127.0.0.1", ((ConnectionManager) tab.connections.get(0)).getAddress());
    }

    @Test
    public void addingByHandLogsInAndStaysConnected() throws Exception {
        ConnectActivity tab = startWith(new PcStandIn().password("secret").announce(false));
        // the address boxes stay empty: their hints, 127 0 0 1, stand in for them
        ConnectionManager conn = AppDriver.logIn(main.get(), "secret");
        assertEquals(5, conn.getState());
        assertEquals("127.0.0.1", conn.getAddress());
        assertEquals(tab.getString(R.string.login_ok), ShadowToast.getTextOfLatestToast());
        AppDriver.waitForLine(pc, "secondary link up", 5000);
        // the first login asks about auto-link; declining it moves the main screen to the mouse tab
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(300);
        TabHost tabs = (TabHost) main.get().findViewById(android.R.id.tabhost);
        assertEquals(main.get().getString(R.string.tab_mouse), tabs.getCurrentTabTag());
        // heartbeats are answered, so the link stays up past the five the phone allows unanswered
        AppDriver.idle(16000);
        assertTrue(pc.log().stream().filter(l -> l.contains("heartbeat")).count() >= 5);
        assertEquals(5, conn.getState());
    }

    @Test
    public void wrongPasswordShowsErrorAndTapReopensDialog() throws Exception {
        ConnectActivity tab = startWith(new PcStandIn().password("secret").announce(false));
        ConnectionManager conn = AppDriver.logIn(main.get(), "guess");
        AppDriver.idle(5000);
        assertEquals(-2, conn.getState());
        assertEquals(tab.getString(R.string.login_wrong_pwd), ShadowToast.getTextOfLatestToast());
        // The refused login is not a lost link: no retry logs in again, and no loss is told.
        assertEquals(1, pc.log().stream().filter(l -> l.startsWith("login")).count());
        assertFalse(ShadowToast.showedToast(String.format(tab.getString(R.string.conn_lost), conn.getDeviceName())));
        ListView list = (ListView) tab.findViewById(R.id.connect_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("127", ((EditText) dialog.findViewById(R.id.add_conn_addr_1)).getText().toString());
        assertFalse(dialog.findViewById(R.id.add_conn_addr_1).isEnabled());
    }
}
