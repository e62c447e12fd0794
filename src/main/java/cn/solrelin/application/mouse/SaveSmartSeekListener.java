/*
 * Saves the smart setting from the dialog's seek bar. The bar's current progress is written as an
 * int under pre_key_mouse_smart in the app's private preference file, the change is committed, and
 * then the dialog is cancelled.
 */
package cn.solrelin.application.mouse;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.SeekBar;

/**
 * @class：SaveSmartSeekListener 
 * @ClassDescription: 保存按钮的监听类。
 */
final class SaveSmartSeekListener implements DialogInterface.OnClickListener {

	/**
	 * 指定CustomSettingActivity类的对象
	 */
	final CustomSettingActivity activity;

	SaveSmartSeekListener(CustomSettingActivity activity) {
		this.activity = activity;
	}

	/**
	 * 实现点击事件处理接口的方法，实际的响应实现
	 */
	public final void onClick(DialogInterface dialog, int which) {
		// 拖动条控件
		final SeekBar seek = (SeekBar) this.activity.smartView
				.findViewById(R.id.progress_smart_seek);
		// 数据
		final int data = seek.getProgress();
		// 系统配置
		final SharedPreferences config = this.activity.getSharedPreferences(
				"cn.solrelin.application.mouse_preferences", Activity.MODE_PRIVATE);
		final SharedPreferences.Editor ed = config.edit();

		// 更新智能配置项
		ed.putInt("pre_key_mouse_smart", data);
		// 提交修改
		ed.commit();
		// commit writes the value synchronously before it returns, so the value is stored by the
		// time cancel closes the dialog. cancel also runs the dialog's cancel listener, if one is
		// set.
		dialog.cancel();
	}
}
