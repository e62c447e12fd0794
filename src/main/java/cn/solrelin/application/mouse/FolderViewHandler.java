package cn.solrelin.application.mouse;

import android.os.Handler;
import android.os.Message;

import cn.solrelin.application.mouse.common.LocalFile;

import java.util.List;

/**
 * 1000 shows a file list, 1002 shows loading for a string id in obj, 1003 sets the path, and 1004
 * hides the dialog.
 */
final class FolderViewHandler extends Handler {
	
	final FolderViewController controller;

	FolderViewHandler(FolderViewController controller){
		this.controller = controller;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {			
		case 1000: {	
			List<LocalFile> list = (List<LocalFile>)msg.obj;
			FolderViewController.showFiles(controller, list);
			// hide() rather than dismiss() keeps the dialog for reuse.
			if (controller.dialog != null && controller.dialog.isShowing()) {
				controller.dialog.hide();
			}
			break;
		}
		case 1003: {
			(controller).setCurrentPath((String)msg.obj);
			break;
		}
		case 1002: {
			FolderViewController.showLoading(controller, (Integer)msg.obj);
			break;
		}
		case 1004: {
			if (controller.dialog != null && controller.dialog.isShowing()) {
				controller.dialog.hide();
			}
			break;
		}
		default:
		}
	}
}
