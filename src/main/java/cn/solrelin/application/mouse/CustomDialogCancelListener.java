/*
 * One cancel listener shared by the size and colour dialogs: a click cancels whichever of them
 * exists and is showing, and each check tolerates a dialog that was never created.
 */
package cn.solrelin.application.mouse;

import android.view.View;

// 自定义按钮尺寸、颜色对话框的取消按钮监听器。
final class CustomDialogCancelListener implements View.OnClickListener {

    final CustomSettingActivity activity;
    
    CustomDialogCancelListener(CustomSettingActivity activity) {
        this.activity = activity;
    }
    
    // 点击时关闭正在显示的尺寸及颜色对话框
    @Override
    public final void onClick(View v) {
        if (activity.sizeDialog != null && activity.sizeDialog.isShowing()) {
            activity.sizeDialog.cancel();
        }
        if (activity.colorDialog != null && activity.colorDialog.isShowing()) {
            activity.colorDialog.cancel();
        }
    }
    
}
