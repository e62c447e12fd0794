/*
 * Confirms deleting a connection: it removes the connection from the list, clears the app-wide
 * connection and flag if this one was auto-connect, sends message 17, deletes its address from
 * currentAddress, stops it and closes the dialog. Each entry in currentAddress ends in "|", and
 * the quoted address must match a whole entry, so removing b from a|b|c| gives a|c|, and the dots
 * in an IP are matched literally.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.view.View;

import cn.solrelin.application.mouse.connection.ConnectionManager;

// 确认删除连接的点击监听器。
final class RemoveConfirmListener implements View.OnClickListener {
    
    final MoreOpClickListener owner;
    
    private final ConnectionManager connection;
    
    private final AlertDialog dialog;
    
    RemoveConfirmListener(MoreOpClickListener owner, ConnectionManager connection, AlertDialog dialog) {
        this.owner = owner;
        this.connection = connection;
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(View v) {
        // 从连接列表中移除
        owner.activity.connections.remove(connection);
        if (connection.isAutoConnect()) {
            connection.setAutoConnect(false);
            owner.activity.app.connection = null;
            owner.activity.app.connected = false;
        }
        owner.activity.handler.sendEmptyMessage(17);
        // 从地址列表中删除该连接的地址
        owner.activity.currentAddress = owner.activity.currentAddress.replaceAll("(^|\\|)"
                + java.util.regex.Pattern.quote(connection.getAddress()) + "\\|", "$1");
        // 停止连接
        owner.activity.stopConnection(connection);
        dialog.cancel();
    }
    
}
