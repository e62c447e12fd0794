/*
 * Runs the folder view's UI actions on the FolderViewController from messages. Besides the cases
 * in the class comment, 1003 shows an ask dialog for the String in obj.
 */
package cn.solrelin.application.mouse;

import android.os.Handler;
import android.os.Message;

import cn.solrelin.application.mouse.common.LocalFile;

import java.util.List;

/**
 * 1000 shows a file list, 1002 shows loading for a string id in obj, and 1004 hides the dialog.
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
			controller.showItems(list);
			if (controller.progressDialog != null && controller.progressDialog.isShowing()) {
				// The isShowing check makes this hide do nothing when there is no dialog or it is
				// already hidden.
				controller.progressDialog.hide();
			}
			break;
		}
		case 1003: {
			controller.showAskDialog((String)msg.obj);
			break;
		}
		case 1002: {
			controller.showProgress((Integer)msg.obj);
			break;
		}
		case 1004: {
			if (controller.progressDialog != null && controller.progressDialog.isShowing()) {
				controller.progressDialog.hide();
			}
			break;
		}
		default:
		}
	}
}
