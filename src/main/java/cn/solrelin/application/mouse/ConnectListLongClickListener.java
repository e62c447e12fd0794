/*
 * Opens a small popup of actions (remove, edit, close, visibility) over a long-pressed connection
 * row and wires each of its buttons to the activity's shared clickListener. The popup is kept in
 * activity.connectionPopup so the click handler can find the chosen connection and dismiss the
 * popup after one action.
 */
package cn.solrelin.application.mouse;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.solrelin.application.mouse.common.AnchoredPopup;
import cn.solrelin.application.mouse.connection.ConnectionManager;

// 连接列表中项目长按的菜单事件监听器
final class ConnectListLongClickListener implements AdapterView.OnItemLongClickListener {
    
    final ConnectActivity activity;
    
    ConnectListLongClickListener(ConnectActivity activity) {
        this.activity = activity;
    }
    
    // 设定连接列表的长按事件监听器
    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Builds the popup menu anchored at the pressed row; the connection goes in as the popup's
        // tag, which MoreOpClickListener reads back. Returning true consumes the long press, so the
        // row's tap does not run as well.
        switch (parent.getId()) {
        case R.id.connect_list:
            ConnectionManager selectedConn = (ConnectionManager) activity.connections
                    .get(position);
            // The menu layout is inflated again on every long press, so each popup gets its own
            // set of buttons.
            LayoutInflater inflater = LayoutInflater.from(activity);
            // 提供编辑、删除、暂停和可见菜单
            View opView = inflater.inflate(
                    R.layout.moreoperation, null);
            // 记录弹出对象，消息处理时再关闭弹出界面
            activity.connectionPopup = new AnchoredPopup(view, selectedConn);
            activity.connectionPopup.setContentView(opView);
            activity.connectionPopup.showAtAnchor(-45);
            // Id 1000 is the case MoreOpClickListener handles by only dismissing the popup, so a
            // tap on the popup outside its buttons just closes it.
            opView.setId(1000);
            // 注册按钮的监听器
            Button removeBtn = (Button) opView
                    .findViewById(R.id.moreop_remove);
            Button editBtn = (Button) opView
                    .findViewById(R.id.moreop_edit);
            Button closeBtn = (Button) opView
                    .findViewById(R.id.moreop_close);
            Button visibleBtn = (Button) opView
                    .findViewById(R.id.moreop_record);
            opView.setOnClickListener(activity.clickListener);
            removeBtn.setOnClickListener(activity.clickListener);
            editBtn.setOnClickListener(activity.clickListener);
            closeBtn.setOnClickListener(activity.clickListener);
            visibleBtn.setOnClickListener(activity.clickListener);
            // 暂停按钮要根据连接的状态显示是否可用
            closeBtn.setEnabled(selectedConn.getState() >= 5);
            // The visibility button is disabled when the connection has no remote name or is
            // Bluetooth, and its label switches between cancel-record and record depending on
            // isVisible().
            visibleBtn.setEnabled(selectedConn.getRemoteName() == null
                    || selectedConn.isBluetooth() ? false : true);
            visibleBtn
                    .setText(selectedConn.isVisible() ? R.string.moreop_cancel_record
                            : R.string.moreop_record);
        default:
            break;
        }
        return true;
    }
    
}
