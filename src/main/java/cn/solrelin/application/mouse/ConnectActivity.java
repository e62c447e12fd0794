/*
 * Lists remote connections, each a ConnectionManager reached by an IPv4 address or a Bluetooth MAC
 * address, and lets the user add them, set passwords and choose the current one. The list is
 * shared with the adapter, the chosen entry goes into the application's connection field, and
 * refreshes are requested by posting numbered messages to the handler. initConnections must create
 * the list before initViews gives it to the adapter or findOrCreateConnection walks it.
 * onActivityResult chains the Bluetooth enable, discoverable and device-pick steps, and onDestroy
 * stops every connection.
 */
package cn.solrelin.application.mouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrelin.application.mouse.connection.ConnectionManager;
import cn.solrelin.application.mouse.common.AnchoredPopup;
import cn.solrelin.application.mouse.common.ConnListAdapter;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectActivity extends Activity {
    Toast toast;
    ProgressDialog progressDialog;

    /**
     * Source of ids for new IPv4 connections: it is pre-incremented, so the first gets 1 and the
     * next 2, and nothing here resets it.
     */
    private int counter = 0;
    Thread thread = null;

    /**
     * Set true in onCreate only when a default Bluetooth adapter exists.
     */
    boolean bluetoothSupported = false;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Raw list of ConnectionManager objects; created in initConnections, handed to the adapter,
     * and stopped entry by entry then set to null in onDestroy.
     */
    List connections;
    ConnListAdapter adapter;

    private boolean resumed = false;
    /**
     * Set when a discoverable request is launched and cleared on every activity result, whatever
     * its request code.
     */
    boolean discoverableRequested = false;
    /**
     * True from onCreate until onDestroy.
     */
    boolean running = false;
    /**
     * True between onResume and onPause; both showToast overloads drop their text while it is
     * false.
     */
    boolean visible = false;

    /**
     * Its tag_view tag is read back as an AlertDialog in onDestroy and cancelled there.
     */
    View autoLinkDialogView;

    /**
     * One view reused by every showAddConnDialog call; its tags hold the live Dialog and the mode
     * it was opened with.
     */
    View addConnDialogView;

    View askDialogView;

    AnchoredPopup connectionPopup;

    String ssid;
    String currentAddress;

    mouseApp app;

    DatagramSocket socket;

    /**
     * List refreshes and timed work go through message codes posted here, some carrying a
     * connection as the message object.
     */
    Handler handler = new ConnectHandler(this);

    TextWatcher addressWatcher = new FocusAdvanceWatcher(this);

    private BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);

    View.OnClickListener clickListener = new MoreOpClickListener(this);

    AdapterView.OnItemClickListener itemClickListener = new ConnectListItemListener(this);

    AdapterView.OnItemLongClickListener itemLongClickListener = new ConnectListLongClickListener(this);

    /**
     * Makes conn the current connection and refreshes the list; a null conn only triggers the
     * refresh. The run thread starts only for a state from 0 to 4 with a password set, so state 5
     * or a missing password starts nothing.
     */
    void setCurrentConnection(ConnectionManager conn) {
        if (conn != null) {
            int state = conn.getState();
            if (state < 5 && state >= 0 && conn.getPassword() != null)
                new ConnectionRunThread(this, conn).start();
            // The old current entry loses auto-connect first; if conn is already current, the flag
            // is cleared and then set again, ending true.
            if (app.connection != null)
                app.connection.setAutoConnect(false);
            app.connection = conn;
            app.connection.setAutoConnect(true);
        }
        // Posted even for a null conn so the list always redraws.
        handler.sendEmptyMessage(17);
    }

    /**
     * Drops any pending message 23 whose object is this conn, resets its heartbeat, and calls stop
     * only when its state is 3 or more.
     */
    final void stopConnection(ConnectionManager conn) {
        if (conn != null) {
            handler.removeMessages(23, conn);
            conn.resetHeartbeat();
            if (conn.getState() >= 3)
                conn.stop();
        }
    }

    final ConnectionManager findOrCreateConnection(String address,
            String password) {
        ConnectionManager conn = null;
        // The loop does not break, so if two entries share an address the later one is returned.
        for (Iterator it = connections.iterator(); it.hasNext();) {
            ConnectionManager existing = (ConnectionManager) it.next();
            if (existing.getAddress().equals(address))
                conn = existing;
        }
        if (conn == null) {
            // an IPv4 address gets a new id, a Bluetooth MAC address uses -1
            if (address
                    .matches("((25[0-4]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-4]|2[0-4]\\d|[01]?\\d\\d?)"))
                conn = new ConnectionManager(getApplicationContext(),
                        handler, address, ++counter);
            else if (address
                    .matches("([0-9a-fA-F]{2}:){5}([0-9a-fA-F]{2})"))
                conn = new ConnectionManager(getApplicationContext(),
                        handler, address, -1);
            else
                return null;
            // Only a connection with no password connects at once. With one, it waits for
            // setCurrentConnection.
            connections.add(conn);
            if (password == null)
                conn.connectInBackground();
            // A new entry cancels any shown toast, drops the pending message 22 that onCreate
            // schedules, and asks for a refresh.
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            handler.removeMessages(22);
            handler.sendEmptyMessage(17);
        }
        // Applies to both found and new connections. A running connection (state 3 or more) is
        // stopped before the new password is set.
        if (password != null) {
            if (3 <= conn.getState())
                conn.stop();
            conn.setPassword(password);
            handler.sendEmptyMessage(17);
        }
        return conn;
    }

    /**
     * Asks the system to make the device discoverable for 300 seconds unless it already is; the
     * answer comes back to onActivityResult under request code 3.
     */
    final void requestDiscoverable() {
        if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            discoverableRequested = true;
            Intent discoverableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(
                    BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivityForResult(discoverableIntent, 3);
        }
    }

    /**
     * The toast is built on the parent activity that hosts this one and appears only while
     * visible.
     */
    void showToast(int resId) {
        if (visible) {
            Toast.makeText(getParent(), resId, 0).show();
        }
    }

    /**
     * A null conn only refreshes. Otherwise the lost device's name is shown, and 17 is posted when
     * the current connection has a different mode from the lost one, 20 when the modes match or
     * there is no current connection.
     */
    void onConnectionLost(ConnectionManager conn) {
        if (conn == null) {
            handler.sendEmptyMessage(17);
        } else {
            showToast(String.format(getString(R.string.conn_lost),
                    conn.getDeviceName()));
            if (app.connection != null
                    && app.connection.getMode() != conn.getMode())
                handler.sendEmptyMessage(17);
            else
                handler.sendEmptyMessage(20);
        }
    }

    /**
     * Reuses addConnDialogView for adding and editing. Mode 24 labels the positive button OK, any
     * other mode labels it Connect. An IPv4 address fills the four octet fields, locks them and
     * focuses the password; any other non-null address shows the Bluetooth field; a null address
     * shows an empty, editable TCP form titled Add.
     */
    void showAddConnDialog(String address, int mode) {
        // A view may have only one parent, so it is detached from the previous dialog before being
        // set again, and its stale tags are cleared.
        ViewGroup parent = (ViewGroup) addConnDialogView.getParent();
        if (parent != null) {
            parent.removeView(addConnDialogView);
            addConnDialogView.setTag(R.string.tag_obj, null);
            addConnDialogView.setTag(R.string.tag_view, null);
        }
        int positiveText = mode == 24 ? R.string.ok : R.string.add_conn_connect;
        LinearLayout tcpLayout = (LinearLayout) addConnDialogView
                .findViewById(R.id.add_conn_tcp_layout);
        LinearLayout bluetoothLayout = (LinearLayout) addConnDialogView
                .findViewById(R.id.add_conn_bt_layout);
        EditText addr1 = (EditText) addConnDialogView.findViewById(R.id.add_conn_addr_1);
        EditText addr2 = (EditText) addConnDialogView.findViewById(R.id.add_conn_addr_2);
        EditText addr3 = (EditText) addConnDialogView.findViewById(R.id.add_conn_addr_3);
        EditText addr4 = (EditText) addConnDialogView.findViewById(R.id.add_conn_addr_4);
        EditText bluetoothText = (EditText) addConnDialogView
                .findViewById(R.id.add_conn_bluetooth);
        EditText passwordText = (EditText) addConnDialogView
                .findViewById(R.id.add_conn_pawd);
        addr1.requestFocus();
        passwordText.setText("");
        int titleText;
        boolean isTcp;
        if (address != null) {
            if (address
                    .matches("((25[0-4]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-4]|2[0-4]\\d|[01]?\\d\\d?)")) {
                // split takes a regular expression, so the dot is escaped; the pattern above
                // guarantees exactly four parts.
                String[] parts = address.split("\\.");
                addr1.setText(parts[0]);
                addr2.setText(parts[1]);
                addr3.setText(parts[2]);
                addr4.setText(parts[3]);
                addr1.setEnabled(false);
                addr2.setEnabled(false);
                addr3.setEnabled(false);
                addr4.setEnabled(false);
                passwordText.requestFocus();
                isTcp = true;
            } else {
                isTcp = false;
                bluetoothText.setText(address);
            }
            // A given address means the password of a known entry is being edited.
            titleText = R.string.edit_pawd;
        } else {
            addr1.setText("");
            addr2.setText("");
            addr3.setText("");
            addr4.setText("");
            bluetoothText.setText("");
            addr1.setEnabled(true);
            addr2.setEnabled(true);
            addr3.setEnabled(true);
            addr4.setEnabled(true);
            isTcp = true;
            titleText = R.string.add_conn;
        }
        tcpLayout.setVisibility(isTcp ? View.VISIBLE : View.GONE);
        bluetoothLayout.setVisibility(isTcp ? View.GONE : View.VISIBLE);
        ((TextView) addConnDialogView.findViewById(R.id.ask_dialog_title))
                .setText(titleText);
        ((Button) addConnDialogView.findViewById(R.id.ask_dialog_positive))
                .setText(positiveText);
        Dialog dialog = new Dialog(this);
        dialog.show();
        // A zero colour is fully transparent, so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(addConnDialogView);
        // The dialog and mode are kept on the view so code holding only the view can close the
        // dialog and read the mode.
        addConnDialogView.setTag(R.string.tag_view, dialog);
        addConnDialogView.setTag(R.string.tag_obj, Integer.valueOf(mode));
    }

    /**
     * Same visibility rule as the resource-id overload.
     */
    void showToast(String text) {
        if (visible) {
            Toast.makeText(getParent(), text, 0).show();
        }
    }

    AlertDialog createAutoLinkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both the yes and the no button.
        AutoLinkConfirmListener listener = new AutoLinkConfirmListener(this);
        return builder.setTitle(R.string.moreop_record)
                .setView(autoLinkDialogView)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener).create();
    }

    void startImportThread() {
        new FileImportThread(this).start();
    }

    /**
     * Shows the loading dialog while Bluetooth is switched on or the device list is open;
     * onActivityResult cancels it.
     */
    void showWaitingProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * Lets other classes drop the reference without cancelling the dialog.
     */
    static void clearProgressDialog(ConnectActivity activity) {
        activity.progressDialog = null;
    }

    /**
     * Builds the list, puts the Wi-Fi network name in the title, starts the broadcast listener
     * thread and prepares the dialogs, posting 18 after the thread starts and 19 at the end. The
     * adapter is built over connections, so initConnections has to run first.
     */
    void initViews() {
        adapter = new ConnListAdapter(this, connections);
        ListView listView = (ListView) findViewById(R.id.connect_list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setAdapter(adapter);
        // "wifi" is the WifiManager service name; the title changes only when Wi-Fi is on and
        // connection info exists.
        WifiManager wifiManager = (WifiManager) getSystemService("wifi");
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID();
                String title;
                // With no network name the tab's own title is used.
                if (ssid == null) {
                    title = getString(R.string.tab_connection);
                } else {
                    // long network names are shortened for the title bar
                    title = ssid.length() > 15 ? ssid.substring(0, 15) + ".."
                            : ssid;
                }
                ((TextView) findViewById(R.id.title_view_title)).setText(title);
            }
        }
        thread = new BroadcastListenThread(this);
        thread.start();
        handler.sendEmptyMessage(18);
        LayoutInflater inflater = LayoutInflater.from(this);
        // ask_dialog is inflated twice: this copy receives the stub's add-connection fields and
        // watchers, the askDialogView copy below does not.
        addConnDialogView = inflater.inflate(R.layout.ask_dialog, null);
        ((ViewStub) addConnDialogView.findViewById(R.id.ask_dialog_stub)).inflate();
        ((EditText) addConnDialogView.findViewById(R.id.add_conn_addr_1))
                .addTextChangedListener(addressWatcher);
        ((EditText) addConnDialogView.findViewById(R.id.add_conn_addr_2))
                .addTextChangedListener(addressWatcher);
        ((EditText) addConnDialogView.findViewById(R.id.add_conn_addr_3))
                .addTextChangedListener(addressWatcher);
        ((EditText) addConnDialogView.findViewById(R.id.add_conn_addr_4))
                .addTextChangedListener(addressWatcher);
        // The dialog's two buttons and both more-connect buttons share one clickListener.
        addConnDialogView.findViewById(R.id.ask_dialog_positive)
                .setOnClickListener(clickListener);
        addConnDialogView.findViewById(R.id.ask_dialog_negative)
                .setOnClickListener(clickListener);
        findViewById(R.id.more_connect_bluetooth).setOnClickListener(clickListener);
        findViewById(R.id.more_connect_tcp).setOnClickListener(clickListener);
        autoLinkDialogView = inflater.inflate(R.layout.dialog_set_auto_link, null);
        askDialogView = inflater.inflate(R.layout.ask_dialog, null);
        handler.sendEmptyMessage(19);
    }

    /**
     * Must run before initViews and before any findOrCreateConnection call, since both use the
     * list; message 16 is posted once it exists.
     */
    void initConnections() {
        connections = new ArrayList();
        currentAddress = "";
        handler.sendEmptyMessage(16);
    }

    /**
     * Every result first clears the discoverable flag and closes the progress dialog. Code 2
     * checks that Bluetooth was enabled, then opens the device list or asks for discoverability;
     * code 1 takes the picked device; code 3 opens the device list only when discoverability was
     * granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        discoverableRequested = false;
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        ConnectionManager conn = null;
        switch (requestCode) {
        case 2:
            if (resultCode == Activity.RESULT_OK) {
                // Already discoverable skips straight to the device list, started as request 1.
                if (bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    Intent serverIntent = new Intent(
                            getApplicationContext(), DeviceListActivity.class);
                    startActivityForResult(serverIntent, 1);
                } else {
                    requestDiscoverable();
                }
            } else {
                // Unlike showToast, this toast ignores visibility.
                Toast.makeText(getParent(), R.string.bt_not_enabled_leaving,
                        0).show();
            }
            break;
        case 1:
            if (resultCode == Activity.RESULT_OK) {
                String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                String password = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_PASSWD);

                if (connections != null) {
                    int size = connections.size();
                    for (int i = 0; i < size; i++) {
                        ConnectionManager existing = (ConnectionManager) connections
                                .get(i);
                        // Only one Bluetooth entry is kept: the first with mode -1 is stopped and
                        // pointed at the new address and password instead of adding another.
                        if (-1 == existing.getMode()) {
                            conn = existing;
                            break;
                        }
                    }
                } else {
                    conn = null;
                }
                if (conn != null) {
                    conn.stop();
                    conn.setAddress(address);
                    conn.setPassword(password);
                } else {
                    // With no Bluetooth entry one is created; a null return for an unrecognised
                    // address still reaches setCurrentConnection, which then only refreshes.
                    conn = findOrCreateConnection(address, password);
                }
                setCurrentConnection(conn);
            }
            break;
        case 3:
            // For a discoverable request the system returns the granted duration as the result
            // code, so 300 matches the duration asked for in requestDiscoverable and means the
            // user agreed.
            if (resultCode == 300) {
                Intent serverIntent2 = new Intent(getApplicationContext(),
                        DeviceListActivity.class);
                startActivityForResult(serverIntent2, 1);
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.connectactivity);

        // The cast requires the manifest's application class to be mouseApp.
        app = (mouseApp) this.getApplicationContext();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null)
            bluetoothSupported = true;
        running = true;

        new BackgroundTaskThread(this).start();

        // Any earlier dialog is closed before a new loading dialog is shown; onActivityResult also
        // closes it.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();

        // One receiver is registered under two filters, network state and Wi-Fi state; the single
        // unregisterReceiver in onDestroy removes both.
        IntentFilter filterConnect = new IntentFilter(
                WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filterConnect);

        IntentFilter filterWifi = new IntentFilter(
                WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filterWifi);

        // Message 22 fires after 3 seconds unless onPause or the creation of a new connection
        // removes it first.
        handler.sendEmptyMessageDelayed(22, 3000L);
    }

    /**
     * Tears down in order: receivers, the app's connection, the auto-link dialog, every
     * connection, the socket, then the adapter, before calling super.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(wifiReceiver);
        app.disconnect();
        if (autoLinkDialogView != null) {
            AlertDialog dialog = (AlertDialog) autoLinkDialogView.getTag(R.string.tag_view);
            if (dialog != null)
                dialog.cancel();
            autoLinkDialogView.setTag(R.string.tag_view, null);
            autoLinkDialogView.setTag(R.string.tag_obj, null);
            autoLinkDialogView = null;
        }
        if (connections != null) {
            int size = connections.size();
            for (int i = 0; i < size; i++)
                stopConnection((ConnectionManager) connections.get(i));
            // Set to null after stopping; the code 1 path in onActivityResult checks for null.
            connections = null;
        }
        running = false;
        if (socket != null) {
            if (!socket.isClosed())
                socket.close();
            socket = null;
        }
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is Back; it is passed to the parent activity and still reaches super.
        if (keyCode == 4)
            getParent().onBackPressed();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Cancels UI that belongs to the shown screen and the pending message 22 before marking
        // the activity hidden.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (connectionPopup != null) {
            connectionPopup.dismiss();
            connectionPopup = null;
        }
        handler.removeMessages(22);
        visible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }
}
