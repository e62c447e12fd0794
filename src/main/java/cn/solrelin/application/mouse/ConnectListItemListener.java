/*
 * Reacts to a tap on a connection-list row according to that connection's state code: state 5
 * notifies the hosting MainActivity and sets the app's connected flag, states 0 and -2 reopen the
 * address dialog, and other states make the row the current connection.
 */
package cn.solrelin.application.mouse;

import android.view.View;
import android.widget.AdapterView;

import cn.solrelin.application.mouse.connection.ConnectionManager;

// 连接列表中项目的点击监听器
final class ConnectListItemListener implements AdapterView.OnItemClickListener {
    
    final ConnectActivity activity;
    
    ConnectListItemListener(ConnectActivity activity) {
        this.activity = activity;
    }
    
    // 设定连接列表的可点击事件监听器
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        switch (parent.getId()) {
        case R.id.connect_list:
            ConnectionManager conn = (ConnectionManager) activity.connections.get(position);
            // 获取连接的状态
            int connState = conn.getState();
            if (connState == 5) {
                MainActivity parentActivity = (MainActivity) activity.getParent();
                parentActivity.handler
                        .sendEmptyMessage(1001);
                if (!activity.app.connected) {
                    activity.app.connected = true;
                }
            }
            // Drops any pending message 23 queued for this connection object, whichever branch
            // follows.
            activity.handler.removeMessages(23, conn);
            // 自动连接且状态已达到5以上时不需要再进行任何动作
            if (conn.isAutoConnect()
                    && connState >= 5) {
                // Example: an auto-connect row in state 5 stops here, while the same row without
                // auto-connect goes on to setCurrentConnection.
                break;
            }
            // 状态为0或-2时弹出编辑框
            if (connState == 0
                    || -2 == connState) {
                activity.showAddConnDialog(conn.getAddress(), 21);
            }
            else {
                // States -1 and -3 are reset to 1 before selection, so the connection starts over
                // from that state.
                if (-1 == connState 
                        || -3 == connState) {
                    conn.setState(1);
                }
                activity.setCurrentConnection(conn);
            }
            break;
        default:
            break;
        }
    }
    
}
