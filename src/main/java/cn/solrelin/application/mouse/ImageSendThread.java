package cn.solrelin.application.mouse;

import android.util.Log;

import java.util.ArrayList;

import cn.solrelin.application.mouse.common.LocalFile;

final class ImageSendThread extends Thread {
	final OpenClickListener openClick;
	private final ArrayList files;

	ImageSendThread(OpenClickListener openClick, ArrayList files) {
		this.openClick = openClick;
		this.files = files;
	}

	/**
	 * Every element must be a LocalFile or the cast throws. The folder reloads from currentPath
	 * only after all files are deleted.
	 */
	public final void run() {
		int size = this.files.size();
		for (int i = 0; i < size; i++) {
			LocalFile localFile = (LocalFile) files.get(i);
			Log.v("img", "path:" + localFile.getPath());
			openClick.controller.deleteRecursively(localFile.getPath());
		}
		
		openClick.controller.loadFolder(openClick.controller.currentPath);
	}
}
