/*
 * Reacts to two custom broadcasts: action_evir is accepted and ignored, and action_LIST makes
 * FileListActivity load its file list. Matching uses equals, so it is exact and case-sensitive,
 * and any other action does nothing.
 */
package cn.solrelin.application.mouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @class：FileListReceiver
 * @ClassDescription: FileListActivity类的接收数据监听类
 */
final class FileListReceiver extends BroadcastReceiver {

	/**
	 * 指定FileListActivity类的对象
	 */
	final FileListActivity activity;

	FileListReceiver(FileListActivity activity) {
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent) {

		// 获取Action
		final String action = intent.getAction();
		intent.getExtras();

		if ("cn.solrelin.application.mouse.action_evir".equals(action)) {
			// do nothing

		} else if ("cn.solrelin.application.mouse.action_LIST".equals(action)) {
			FileListActivity.loadFileList(this.activity);
		}
	}
}
