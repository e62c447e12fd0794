/*
 * Opens the tapped entry of activity.fileList, indexed directly by list position, by passing its
 * description to FileListActivity.openFile. It then sends 1001 to the parent MainActivity's
 * handler.
 */
package cn.solrelin.application.mouse;

import android.view.View;
import android.widget.AdapterView;

import cn.solrelin.application.mouse.common.FileEntry;

final class FileItemClickListener implements AdapterView.OnItemClickListener{

	final FileListActivity activity;
	
	FileItemClickListener(FileListActivity activityRef) {
		activity = activityRef;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> adapter, View view,
			int position, long id) {
					
		FileEntry item = (FileEntry)activity.fileList.get(position);
		String uri = item.getDescription();
		FileListActivity.openFile(activity, uri);
		MainActivity parent = (MainActivity)activity.getParent();
		parent.handler.sendEmptyMessage(1001);
	}
}
