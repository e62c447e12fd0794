/*
 * Closes the given AlertDialog when clicked and does nothing else; MoreOpClickListener uses it as
 * the "no" button of the remove confirmation.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.view.View;

// 取消对话框消息的监听器。
final class CancelDialogListener implements View.OnClickListener {
    
    final MoreOpClickListener owner;
    
    private final AlertDialog dialog;
    
    CancelDialogListener(MoreOpClickListener owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(View v) {
        dialog.cancel();
    }
    
}
