/*
 * Asks FileListActivity for a file list when a checkbox becomes checked, passing the Integer
 * stored in the button's tag. Unchecking does nothing. The tag must be set to an Integer
 * beforehand, or the cast fails.
 */
package cn.solrelin.application.mouse;

import android.widget.CompoundButton;

/**
 * @class：FileCheckChangeListener
 * @ClassDescription: FileListActivity类的读取用执行文件的复选框状态改变监听类。
 */
final class FileCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

	/**
	 * 指定FileListActivity类的对象
	 */
	final FileListActivity activity;

	FileCheckChangeListener(FileListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			FileListActivity.requestFileList(this.activity, (Integer)buttonView.getTag());
		}
	}
}
