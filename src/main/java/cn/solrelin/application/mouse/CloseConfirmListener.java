/*
 * Confirms stopping one connection: a click asks the owning activity to stop the connection bound
 * at construction, then closes the confirmation dialog that MoreOpClickListener built for it.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.view.View;

import cn.solrelin.application.mouse.connection.ConnectionManager;

// 确认关闭连接的点击监听器。
final class CloseConfirmListener implements View.OnClickListener {
    
    final MoreOpClickListener owner;
    
    private final ConnectionManager connection;
    
    private final AlertDialog dialog;
    
    CloseConfirmListener(MoreOpClickListener owner, ConnectionManager connection, AlertDialog dialog) {
        this.owner = owner;
        this.connection = connection;
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(View v) {
        owner.activity.stopConnection(connection);
        dialog.cancel();
    }
    
}
