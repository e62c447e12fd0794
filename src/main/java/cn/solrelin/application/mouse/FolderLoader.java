/*
 * Lists a folder on its own thread and posts the result to the controller's handler as message
 * 1000, with the list as the message object.
 */
package cn.solrelin.application.mouse;

import android.util.Log;

import cn.solrelin.application.mouse.common.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class FolderLoader extends Thread {
	final FolderViewController controller;
	private final String path;
	
	FolderLoader(FolderViewController controller, String path) {
		this.controller = controller;
		this.path = path;
	}

	public final void run() {
		Log.v("FolderViewController", "sPath" + path);
		File folder = new File(path);		
		// The absolute path is stored before listing starts, so later reloads from currentPath
		// already target this folder, even with a relative input.
		controller.currentPath = folder.getAbsolutePath();
	
		List<LocalFile> fileList = new ArrayList<LocalFile>();
		fileList.addAll(controller.listItems(folder));
		
		controller.handler.obtainMessage(1000, fileList).sendToTarget();
	}
}
