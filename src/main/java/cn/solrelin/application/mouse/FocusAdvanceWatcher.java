/*
 * Moves input focus to the next field on the right once an IP-octet box holds exactly three
 * characters, starting the search from whichever view has focus inside the add-connection dialog.
 */
package cn.solrelin.application.mouse;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

// IP地址编辑框的焦点监听器
// 如果编辑框中字符长度等于3，即输入满了3个数字，则焦点跳入下一个编辑框
final class FocusAdvanceWatcher implements TextWatcher {
    
    final ConnectActivity activity;
    
    FocusAdvanceWatcher(ConnectActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void afterTextChanged(Editable s) {}
    
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
            int after) {}
    
    @Override
    public final void onTextChanged(CharSequence s, int start, int before,
            int count) {
        // 输入满3个字符时迁移焦点
        if (s.length() == 3) {
            // Reached on any change that leaves exactly three characters, including overwriting
            // one digit in a full box; deleting down to two does nothing.
            View focus = activity.addConnDialogView.findFocus();
            if (focus != null) {
                View next = focus.focusSearch(View.FOCUS_RIGHT);
                if (next != null) {
                    next.requestFocus();
                }
            }
        }
    }
    
}
