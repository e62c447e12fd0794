/*
 * Closes the given AlertDialog on click; MoreOpClickListener uses it as the "no" button of the
 * close-connection confirmation.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.view.View;

// 消除对话框消息的监听器。
final class DismissDialogListener implements View.OnClickListener {
    
    final MoreOpClickListener owner;
    
    private final AlertDialog dialog;
    
    DismissDialogListener(MoreOpClickListener owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(View v) {
        dialog.cancel();
    }
    
}
