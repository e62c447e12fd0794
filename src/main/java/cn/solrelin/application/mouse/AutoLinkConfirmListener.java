/*
 * Handles either button of the ask-auto-link dialog: it saves the don't-ask-again choice, hands
 * the object stored in the dialog view's tag to the activity's handler as message 24 on confirm,
 * then clears that tag, closes the dialog and sends message 1001 to the hosting MainActivity.
 */
package cn.solrelin.application.mouse;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.widget.CheckBox;

// 询问是否自动连接对话框的监听器。
final class AutoLinkConfirmListener implements DialogInterface.OnClickListener {
    
    final ConnectActivity activity;
    
    AutoLinkConfirmListener(ConnectActivity activity) {
        this.activity = activity;
    }
    
    // 接收选择
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 判断是否设置了不再询问
        CheckBox selected = (CheckBox) activity.autoLinkDialogView.findViewById(R.id.ask_auto_link_not_show);
        if (selected.isChecked()) {
            // Runs for either button, so ticking the box stops the question from appearing again
            // whether the user confirms or declines.
            activity.getSharedPreferences("cn.solrelin.application.mouse_preferences", Context.MODE_PRIVATE)
                    .edit().putBoolean("pre_key_setted_auto_link", true).commit();
        }
        // 确认时将对话框标签中的对象交给处理器
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Object autoConnect = activity.autoLinkDialogView.getTag(R.string.tag_obj);
            Message msg = activity.handler.obtainMessage(24, autoConnect);
            msg.sendToTarget();
        }
        activity.autoLinkDialogView.setTag(R.string.tag_obj, null);
        dialog.cancel();
        MainActivity parent = (MainActivity) activity.getParent();
        parent.handler.sendEmptyMessage(1001);
    }
    
}
