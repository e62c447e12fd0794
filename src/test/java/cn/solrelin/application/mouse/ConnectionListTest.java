package cn.solrelin.application.mouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.UUID;

import cn.solrelin.application.mouse.connection.ConnectionManager;
import stubs.PcStandIn;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connection list's long-press menu, auto-link, lost link and no-PC notice against the PC stand-in, and
 * Bluetooth on Robolectric's shadows, where the test plays the system's Bluetooth screens and the PC.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionListTest {
    private PcStandIn pc;
    private ActivityController<MainActivity> main;
    private BluetoothSocket socket, secondary;

    @Before
    public void noSnapshots() {
        AppDriver.preferences("pre_key_snapshot", false);
    }

    @After
    public void stop() throws IOException {
        AppDriver.stop(main, pc);
        for (BluetoothSocket s : new BluetoothSocket[] { socket, secondary })
            if (s != null)
                shadowOf(s).getInputStreamFeeder().close(); // ends the phone's reader
    }

    private ConnectActivity startWith(PcStandIn standIn) throws Exception {
        pc = standIn == null ? null : standIn.start();
        main = AppDriver.startApp();
        return AppDriver.tab(main.get(), 0);
    }

    /** Holds a finger on row i past the long-press time, lifts it and returns the menu it popped up. */
    private static View longPress(ConnectActivity tab, int i) {
        AppDriver.idle(100); // the list lays out what it shows
        ListView list = (ListView) tab.findViewById(R.id.connect_list);
        View row = list.getChildAt(i);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppDriver.idle(ViewConfiguration.getLongPressTimeout() + 200);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(100);
        PopupWindow menu = shadowOf(tab.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu.getContentView();
    }

    /** Clicks a menu button and answers its confirmation with yes; returns the question asked. */
    private static String confirm(View menu, int button) {
        menu.findViewById(button).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        String question = ((TextView) ask.findViewById(R.id.ask_dialog_title)).getText().toString();
        ask.findViewById(R.id.ask_dialog_positive).performClick();
        return question;
    }

    private static String rowText(ConnectActivity tab, int i) {
        ListView list = (ListView) tab.findViewById(R.id.connect_list);
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.conn_addr)).getText().toString();
    }

    @Test
    public void longPressMenuClosesEditsAndRemoves() throws Exception {
        ConnectActivity tab = startWith(new PcStandIn().password("secret").announce(false));
        ConnectionManager conn = AppDriver.logIn(main.get(), "secret");
        View menu = longPress(tab, 0);
        // the press was taken by the menu: the row's tap, which opens the mouse tab, did not run
        assertEquals(0, ((TabHost) main.get().findViewById(android.R.id.tabhost)).getCurrentTab());
        assertTrue(menu.findViewById(R.id.moreop_close).isEnabled());
        assertEquals(tab.getString(R.string.moreop_ask_close), confirm(menu, R.id.moreop_close));
        AppDriver.waitForLine(pc, "main link closed", 5000);
        AppDriver.idle(300);
        assertEquals(-1, conn.getState());
        assertEquals(1, tab.connections.size());
        assertEquals(tab.getString(R.string.conn_dis_conn, "127.0.0.1"), rowText(tab, 0));

        longPress(tab, 0).findViewById(R.id.moreop_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals(tab.getString(R.string.edit_pawd),
                ((TextView) edit.findViewById(R.id.ask_dialog_title)).getText().toString());
        assertEquals("1", ((EditText) edit.findViewById(R.id.add_conn_addr_4)).getText().toString());
        assertFalse(edit.findViewById(R.id.add_conn_addr_4).isEnabled());
        edit.findViewById(R.id.ask_dialog_negative).performClick();

        assertTrue(tab.app.connection == conn);
        assertEquals(tab.getString(R.string.moreop_ask_remove), confirm(longPress(tab, 0), R.id.moreop_remove));
        AppDriver.idle(300);
        assertTrue(tab.connections.isEmpty());
        assertNull(tab.app.connection);
    }

    @Test
    public void autoLinkLogsInByItselfNextTime() throws Exception {
        ConnectActivity tab = startWith(new PcStandIn().password("secret"));
        AppDriver.waitFor("the stand-in listed", 10000, () -> tab.connections.size() == 1
                && "Test PC".equals(((ConnectionManager) tab.connections.get(0)).getDeviceName()));
        AppDriver.logIn(main.get(), "secret");
        AppDriver.waitFor("the auto-link question", 5000, () -> tab.autoLinkDialogView.getTag(R.string.tag_view) != null);
        ((AlertDialog) tab.autoLinkDialogView.getTag(R.string.tag_view)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        SharedPreferences prefs = tab.getSharedPreferences("cn.solrelin.application.mouse_preferences", 0);
        assertTrue(prefs.getBoolean("autolink://PC-STAND-IN-0001", false));

        // the PC closes while the mouse tab shows: the app shows the connection tab, the entry disconnected
        TabHost tabs = (TabHost) main.get().findViewById(android.R.id.tabhost);
        assertEquals(1, tabs.getCurrentTab());
        ConnectionManager lost = (ConnectionManager) tab.connections.get(0);
        pc.close();
        AppDriver.waitFor("state -1", 5000, () -> lost.getState() == -1);
        AppDriver.idle(300);
        assertEquals(0, tabs.getCurrentTab());
        assertFalse(tab.app.connected);
        assertEquals(tab.getString(R.string.conn_dis_conn, "127.0.0.1"), rowText(tab, 0));
        // it starts again: the retry that "reconnect" scheduled logs in by itself
        pc = new PcStandIn().password("secret").start();
        AppDriver.waitFor("the mouse tab after a login", 8000, () -> lost.getState() == 5 && tabs.getCurrentTab() == 1);
        assertTrue(tab.app.connected);

        // next start: the PC is discovered and the app logs in with the saved password
        main.pause().stop().destroy();
        main = AppDriver.startApp();
        ConnectActivity again = AppDriver.tab(main.get(), 0);
        AppDriver.waitFor("a second login", 15000, () -> logins(pc) == 2);
        ConnectionManager conn = (ConnectionManager) again.connections.get(0);
        AppDriver.waitFor("state 5", 5000, () -> conn.getState() == 5);
        assertTrue(conn.isVisible());

        main.get().findViewById(R.id.main_connection).performClick();
        Button record = (Button) longPress(again, 0).findViewById(R.id.moreop_record);
        assertEquals(again.getString(R.string.moreop_cancel_record), record.getText().toString());
        record.performClick();
        AppDriver.idle(300);
        assertFalse(prefs.contains("autolink://PC-STAND-IN-0001"));
        assertFalse(conn.isVisible());
    }

    @Test
    public void lostLinkReconnectsAndIsTold() throws Exception {
        ConnectActivity tab = startWith(new PcStandIn().password("secret").announce(false));
        ConnectionManager conn = AppDriver.logIn(main.get(), "secret");
        // the PC stops answering: after five unanswered heartbeats the phone drops the link and retries
        pc.setAnswerHeartbeats(false);
        AppDriver.waitForLine(pc, "main link closed", 20000);
        pc.setAnswerHeartbeats(true);
        AppDriver.waitFor("a second login", 5000, () -> logins(pc) == 2);
        AppDriver.waitFor("state 5", 5000, () -> conn.getState() == 5);
        AppDriver.idle(4000);
        assertEquals(2, logins(pc));
        assertEquals(5, conn.getState());
        // the PC goes away: the user is told and the entry shows disconnected. Whichever link ends
        // first tells: the main link that the link was lost, the file link, whose reconnect is
        // refused, that the PC could not be reached
        ShadowToast.reset();
        pc.close();
        AppDriver.waitFor("state -1", 5000, () -> conn.getState() == -1);
        AppDriver.idle(300);
        assertTrue(ShadowToast.showedToast(tab.getString(R.string.lost_connection))
                || ShadowToast.showedToast(tab.getString(R.string.fail_connection)));
        assertEquals(tab.getString(R.string.conn_dis_conn, "127.0.0.1"), rowText(tab, 0));
        // a tap on the entry while its retry waits takes the place of that retry
        assertTrue(tab.handler.hasMessages(23));
        ListView list = (ListView) tab.findViewById(R.id.connect_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(tab.handler.hasMessages(23));
    }

    @Test
    public void noPcNoticeShowsUntilAPcAppears() throws Exception {
        ConnectActivity tab = startWith(null);
        assertNull(ShadowToast.getLatestToast());
        String notice = tab.getString(R.string.scan_no_service);
        AppDriver.waitFor("the no-PC notice", 4000, () -> notice.equals(ShadowToast.getTextOfLatestToast()));
        Toast toast = ShadowToast.getLatestToast();
        pc = new PcStandIn().start();
        AppDriver.waitFor("the stand-in listed", 5000, () -> tab.connections.size() == 1);
        assertTrue(shadowOf(toast).isCancelled());
        int shown = ShadowToast.shownToastCount();
        AppDriver.idle(2000);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    private static long logins(PcStandIn pc) {
        return pc.log().stream().filter(l -> l.startsWith("login ok")).count();
    }

    @Test
    public void pickedDeviceLogsInOverBluetooth() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice pcDevice = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(pcDevice).setName("BT PC");
        shadowOf(adapter).setBondedDevices(Collections.singleton(pcDevice));
        main = AppDriver.startApp();
        ConnectActivity tab = AppDriver.tab(main.get(), 0);

        // Bluetooth is off: the button asks to switch it on, then to be discoverable, then opens the list
        tab.findViewById(R.id.more_connect_bluetooth).performClick();
        Intent enable = shadowOf(tab).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(tab).receiveResult(enable, Activity.RESULT_OK, null);
        Intent discoverable = shadowOf(tab).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        shadowOf(tab).receiveResult(discoverable, 300, null);
        Intent pick = shadowOf(tab).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());

        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup();
        ListView paired = (ListView) list.get().findViewById(R.id.paired_devices);
        assertEquals("BT PC\n00:11:22:AA:BB:CC", paired.getAdapter().getItem(0));
        list.get().findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice near = adapter.getRemoteDevice("00:11:22:DD:EE:FF");
        shadowOf(near).setName("Tablet");
        list.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, near));
        AppDriver.idle(100);
        assertEquals("Tablet\n00:11:22:DD:EE:FF", ((ListView) list.get().findViewById(R.id.new_devices)).getAdapter().getItem(0));
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.add_conn_pawd)).setText("secret");
        dialog.findViewById(R.id.ask_dialog_positive).performClick();
        assertTrue(list.get().isFinishing());
        shadowOf(tab).receiveResult(pick, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        list.pause().stop().destroy();

        // the PC answers "who are you" and the login on the main link's socket (the shadows hand out
        // one socket until reset: the secondary link gets one of its own, as each link has on a device)
        socket = pcDevice.createRfcommSocketToServiceRecord(UUID.randomUUID());
        DataInputStream fromPhone = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        assertEquals(0xB02, readFrame(fromPhone)[0]);
        ShadowBluetoothDevice.reset();
        secondary = pcDevice.createRfcommSocketToServiceRecord(UUID.randomUUID());
        int[] login = readFrame(fromPhone);
        assertEquals(0x000, login[0]);
        byte[] body = new byte[login[1]];
        fromPhone.readFully(body);
        assertEquals(PcStandIn.md5hex("secret"), new String(body, 2, body[1], UTF_8));
        byte[] title = "BT PC".getBytes(UTF_16LE), id = "PC-BT-1".getBytes(UTF_8);
        byte[] who = ByteBuffer.allocate(4 + title.length + id.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) title.length).put(title).putShort((short) id.length).put(id).array();
        shadowOf(socket).getInputStreamFeeder().write(frame(0xB03, 1L << 56, who));
        shadowOf(socket).getInputStreamFeeder().write(frame(0x001, 2L << 32, new byte[0]));

        ConnectionManager conn = (ConnectionManager) tab.connections.get(0);
        AppDriver.waitFor("state 5", 5000, () -> conn.getState() == 5);
        assertTrue(conn.isBluetooth());
        assertEquals("00:11:22:AA:BB:CC", conn.getAddress());
        assertEquals("BT PC", conn.getDeviceName());
        assertTrue(tab.app.connection == conn);
        AppDriver.waitFor("the file link", 5000, secondary::isConnected);
    }

    /** Waits, running the main looper, for a whole frame from the phone; returns command and data length. */
    private static int[] readFrame(DataInputStream in) throws IOException {
        waitForBytes(in, 24);
        byte[] h = new byte[24];
        in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h);
        int length = b.getInt(8);
        waitForBytes(in, length);
        return new int[] { b.getShort(4) << 8 | b.getShort(6) & 0xFF, length };
    }

    private static void waitForBytes(DataInputStream in, int n) {
        AppDriver.waitFor(n + " bytes from the phone", 5000, () -> {
            try {
                return in.available() >= n;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static byte[] frame(int command, long sequence, byte[] body) {
        return ByteBuffer.allocate(24 + body.length).put("@PMH".getBytes(UTF_8)).putShort((short) (command >> 8))
                .putShort((short) (command & 0xFF)).putInt(body.length).putLong(sequence).put("@PMT".getBytes(UTF_8))
                .put(body).array();
    }
}
