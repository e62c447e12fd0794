/*
 * One click handler for the connection screen: it serves the TCP and Bluetooth add items, the
 * buttons of the shared add-connection dialog, and the buttons of the per-connection popup built
 * by ConnectListLongClickListener. The chosen connection is read from the popup's tag, and the add
 * and popup branches end by dismissing and clearing activity.connectionPopup. Results leave
 * through the activity's handler as messages with a fixed id or one read from the dialog view's
 * tag, and remove and close confirmations go to small listeners bound to one connection and one
 * dialog.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.ValuePair;
import cn.solrelin.application.mouse.connection.ConnectionManager;

// 更多操作菜单的连接点击事件监听器。
final class MoreOpClickListener implements View.OnClickListener {
    
    final ConnectActivity activity;
    
    MoreOpClickListener(ConnectActivity activity) {
        this.activity = activity;
    }
    
    // 监听菜单的点击事件
    @Override
    public final void onClick(View v) {
        // 关闭提示信息
        if (activity.toast != null) {
            activity.toast.cancel();
            activity.toast = null;
        }
        activity.handler
                .removeMessages(22);
        // 获得所选中的设备对象
        ConnectionManager selectedConn = null;
        // The connection comes from the tag of the open popup; with no popup it stays null.
        if (activity.connectionPopup != null) {
            selectedConn = (ConnectionManager) activity.connectionPopup
                    .getTag();
        }
        switch (v.getId()) {
        // Id 1000 is the popup's own content view, so tapping it only closes the popup.
        case 1000:
            // Every menu action dismisses and clears connectionPopup so the popup closes after a
            // single choice.
            if (activity.connectionPopup != null) {
                activity.connectionPopup.dismiss();
                activity.connectionPopup = null;
            }
            break;
        // A null address opens the dialog empty; its confirm button later sends message 21.
        case R.id.more_connect_tcp:
            // 连接信息编辑框
            activity.showAddConnDialog(null,
                    21);
            if (activity.connectionPopup != null) {
                activity.connectionPopup.dismiss();
                activity.connectionPopup = null;
            }
            break;
        // Three outcomes: with Bluetooth off it asks the system to enable it (request code 2),
        // when on and discoverable it opens DeviceListActivity (request code 1), and when on but
        // not discoverable it asks the activity to request discoverability.
        case R.id.more_connect_bluetooth:
            // 判断蓝牙是否支持
            if (activity.bluetoothSupported) {
                // 蓝牙没有打开，请求打开蓝牙
                if (!activity.bluetoothAdapter.isEnabled()) {
                    activity.showWaitingProgress();
                    Intent enableIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The waiting progress is shown before the enable request here, whereas the
                    // device-list branch starts its activity first and shows the progress
                    // afterwards.
                    activity.startActivityForResult(enableIntent,
                            2);
                }
                // 蓝牙被打开且让设备可以被扫描发现，启动设备列表选择界面
                else if (activity.bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    Intent serverIntent = new Intent(activity
                            .getApplicationContext(), DeviceListActivity.class);
                    activity.startActivityForResult(serverIntent,
                            1);
                    activity.showWaitingProgress();
                }
                // 蓝牙被打开但是不让设备被扫描
                else {
                    activity.requestDiscoverable();
                }
            } else {
                Toast.makeText(activity.getParent(), R.string.no_bluetooth,
                        Toast.LENGTH_SHORT).show();
            }
            if (activity.connectionPopup != null) {
                activity.connectionPopup.dismiss();
                activity.connectionPopup = null;
            }
            break;
        case R.id.ask_dialog_positive:
            // 取得对话框对象
            Dialog addDialog = (Dialog) activity.addConnDialogView.getTag(R.string.tag_view);
            // The message id travels in the dialog view's tag, and the unboxing cast needs that
            // tag to hold an Integer; the ids passed to showAddConnDialog in this class are 21 and
            // 24.
            int msgId = (Integer) activity.addConnDialogView.getTag(R.string.tag_obj);
            if (addDialog != null) {
                // 获得IP地址及密码信息
                EditText addr1 = (EditText) activity.addConnDialogView
                        .findViewById(R.id.add_conn_addr_1);
                EditText addr2 = (EditText) activity.addConnDialogView
                        .findViewById(R.id.add_conn_addr_2);
                EditText addr3 = (EditText) activity.addConnDialogView
                        .findViewById(R.id.add_conn_addr_3);
                EditText addr4 = (EditText) activity.addConnDialogView
                        .findViewById(R.id.add_conn_addr_4);
                EditText bdaddr = (EditText) activity.addConnDialogView
                        .findViewById(R.id.add_conn_bluetooth);
                EditText paswd = (EditText) activity.addConnDialogView
                        .findViewById(R.id.add_conn_pawd);
                String octet1 = addr1.getText().toString();
                String octet2 = addr2.getText().toString();
                String octet3 = addr3.getText().toString();
                String octet4 = addr4.getText().toString();
                String bluetoothAddress = bdaddr.getText().toString();
                // An empty octet box falls back to its hint text, so boxes 192, 168, empty and 5
                // give 192.168.h.5, where h is the third box's hint.
                String sIP = String.format("%s.%s.%s.%s",
                        octet1.length() == 0 ? addr1.getHint().toString() : octet1,
                        octet2.length() == 0 ? addr2.getHint().toString() : octet2,
                        octet3.length() == 0 ? addr3.getHint().toString() : octet3,
                        octet4.length() == 0 ? addr4.getHint().toString() : octet4);
                // The password reaches findOrCreateConnection only in encoded form.
                String sPawd = paswd.getText().toString();
                // A non-empty Bluetooth address replaces the assembled IP string entirely.
                if (bluetoothAddress.length() > 0) {
                    sIP = bluetoothAddress;
                }
                // 更新连接
                ConnectionManager connection = activity.findOrCreateConnection(
                        sIP, CommandSender.encodePassword(sPawd));
                addDialog.cancel();
                // 保存信息在用户配置文件中
                SharedPreferences appConfig = activity.getSharedPreferences(
                        "cn.solrelin.application.mouse_preferences",
                        Context.MODE_PRIVATE);
                // The password is stored with the remote name as its key, and only when the
                // connection exists and has a remote name.
                if (connection != null) {
                    String bluetoothRemote = connection.getRemoteName();
                    if (bluetoothRemote != null) {
                        appConfig.edit().putString(bluetoothRemote,
                                connection.getPassword()).commit();
                    }
                }
                // 将连接对象传递给处理器
                Message msg = activity.handler.obtainMessage(msgId,
                        new ValuePair(connection,
                                null));
                // The message is sent even when connection is null, in which case it carries a
                // null first value.
                msg.sendToTarget();
            }
            break;
        case R.id.ask_dialog_negative:
            // The negative button only cancels the dialog found in the tag and sends no message.
            addDialog = (Dialog) activity.addConnDialogView.getTag(R.string.tag_view);
            if (addDialog != null) {
                addDialog.cancel();
            }
            break;
        // Editing reopens the same dialog prefilled with the connection's address and uses message
        // id 21, as adding does.
        case R.id.moreop_edit:
            // 修改连接信息，指定IP地址编辑框中的地址
            activity.showAddConnDialog(selectedConn.getAddress(),
                    21);
            if (activity.connectionPopup != null) {
                activity.connectionPopup.dismiss();
                activity.connectionPopup = null;
            }
            break;
        case R.id.moreop_remove:
            // askDialogView is one reused view; it is detached from any earlier dialog first
            // because Android refuses to add a view that already has a parent.
            ViewGroup parent = (ViewGroup) activity.askDialogView
                    .getParent();
            if (parent != null) {
                parent.removeView(activity.askDialogView);
            }
            TextView title = (TextView) activity.askDialogView
                    .findViewById(R.id.ask_dialog_title);
            title.setText(R.string.moreop_ask_remove);
            Button positive = (Button) activity.askDialogView
                    .findViewById(R.id.ask_dialog_positive);
            Button negative = (Button) activity.askDialogView
                    .findViewById(R.id.ask_dialog_negative);
            positive.setText(R.string.yes);
            negative.setText(R.string.no);
            // The dialog is shown first and then given the content view; the confirm listener
            // holds on to both the selected connection and this dialog.
            AlertDialog dialog = new AlertDialog.Builder(activity).show();
            dialog.setContentView(activity.askDialogView);
            positive.setOnClickListener(new RemoveConfirmListener(this, selectedConn, dialog));
            negative.setOnClickListener(new CancelDialogListener(this, dialog));
            if (activity.connectionPopup != null) {
                activity.connectionPopup.dismiss();
                activity.connectionPopup = null;
            }
            break;
        case R.id.moreop_close:
            // Same reused-dialog pattern as removal, except that the confirm button stops the
            // connection instead of deleting it.
            parent = (ViewGroup) activity.askDialogView.getParent();
            if (parent != null) {
                parent.removeView(activity.askDialogView);
            }
            title = (TextView) activity.askDialogView
                    .findViewById(R.id.ask_dialog_title);
            title.setText(R.string.moreop_ask_close);
            positive = (Button) activity.askDialogView
                    .findViewById(R.id.ask_dialog_positive);
            negative = (Button) activity.askDialogView
                    .findViewById(R.id.ask_dialog_negative);
            positive.setText(R.string.yes);
            negative.setText(R.string.no);
            dialog = new AlertDialog.Builder(activity).show();
            dialog.setContentView(activity.askDialogView);
            positive.setOnClickListener(new CloseConfirmListener(this, selectedConn, dialog));
            negative.setOnClickListener(new DismissDialogListener(this, dialog));
            if (activity.connectionPopup != null) {
                activity.connectionPopup.dismiss();
                activity.connectionPopup = null;
            }
            break;
        case R.id.moreop_record:
            // A visible connection, or one that has a password and a state other than -2, is sent
            // straight away as message 24. Otherwise, for example a hidden connection in state -2,
            // the dialog opens with id 24 so its confirm button sends message 24 once the details
            // are filled in.
            if (selectedConn.isVisible() || (selectedConn.getPassword() != null
                    && selectedConn.getState() != -2)) {
                Message msg = activity.handler.obtainMessage(
                        24,
                        new ValuePair(selectedConn, null));
                msg.sendToTarget();
            } else {
                // 通过弹出编辑框补充连接信息
                activity.showAddConnDialog(selectedConn.getAddress(), 
                        24);
            }
            if (activity.connectionPopup != null) {
                activity.connectionPopup.dismiss();
                activity.connectionPopup = null;
            }
            break;
        default:
            break;
        }
    }
    
}
