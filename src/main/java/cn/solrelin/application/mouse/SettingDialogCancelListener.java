/*
 * Closes the dialog whose button was pressed by calling cancel, whichever button it was. Nothing
 * is saved, and any cancel listener on the dialog runs.
 */
package cn.solrelin.application.mouse;

import android.content.DialogInterface;

/**
 * @class：SettingDialogCancelListener
 * @ClassDescription: 对话框取消按钮的监听类。
 */
final class SettingDialogCancelListener implements DialogInterface.OnClickListener {

	/**
	 * 指定CustomSettingActivity类的对象
	 */
	final CustomSettingActivity activity;

	SettingDialogCancelListener(CustomSettingActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
