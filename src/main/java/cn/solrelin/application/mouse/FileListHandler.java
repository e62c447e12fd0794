/*
 * Handles only message 1000, on the thread whose Looper it was created on. It tells
 * fileListAdapter that its data changed. If a progress dialog is showing, it dismisses it and has
 * the activity clear its reference. Other message codes are ignored.
 */
package cn.solrelin.application.mouse;

import android.os.Handler;
import android.os.Message;

/**
 * @class：FileListHandler
 * @ClassDescription: FileListActivity类的信息传递类
 */
final class FileListHandler extends Handler {

	/**
	 * 指定FileListActivity类的对象
	 */
	final FileListActivity activity;

	FileListHandler(FileListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {

		if (1000 == msg.what) {
			// 更新列表
			this.activity.fileListAdapter.notifyDataSetChanged();
			if (this.activity.progressDialog != null) {
				this.activity.progressDialog.dismiss();
				FileListActivity.clearProgressDialog(this.activity);
			}
		}
	}
}
