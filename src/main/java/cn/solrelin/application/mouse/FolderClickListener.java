/*
 * Routes clicks on the folder screen's buttons and popup items to the FolderViewController: select
 * all, send or delete files, cancel a transfer, or reload the folder. Every popup action dismisses
 * controller.filePopup and sets it to null, so later checks see no popup.
 */
package cn.solrelin.application.mouse;

import android.view.View;
import android.widget.CheckBox;

import cn.solrelin.application.mouse.common.AppConstants;
import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.LocalFile;
import cn.solrelin.application.mouse.connection.ConnectionManager;

import java.util.ArrayList;
import java.util.List;

final class FolderClickListener implements View.OnClickListener {
	
	final FolderViewController controller;

	FolderClickListener(FolderViewController controller) {
		this.controller = controller;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.folder_select_all: {
			if (controller.adapter != null) {
				boolean checked = ((CheckBox)view).isChecked();
				
				// The adapter answers position -1 with its whole item list. Select-all changes
				// only entries with isFromFile set.
				List<LocalFile> objs = (List<LocalFile>)controller.adapter.getItem(-1);
				for (LocalFile localFile : objs) {
					if (localFile.isFromFile()) {
						localFile.setSelected(checked);						
					}
				}
				
				controller.adapter.notifyDataSetChanged();
			}
			break; 
		}
		case R.id.folder_view_img: {
			ArrayList<LocalFile> files = controller.getSelectedItems();
			controller.sendFiles(files);
			break;
		}
		case R.id.folder_progress_cancel: {
			ConnectionManager connection = ((mouseApp) controller.getApplicationContext()).connection;
			// transferStop is sent even when there is no connection. pauseTransfer runs only when one
			// exists.
			CommandSender.send(controller.getParent(), AppConstants.transferStop);
			if (connection != null) {
				connection.pauseTransfer();
			}
			break;
		}
		case R.id.more_file_del: {
			if (controller.filePopup != null) {
				// The popup's tag holds the file it was opened for. Wrapping that file in a
				// one-item list reuses the same delete and send paths as a multiple selection.
				LocalFile file = (LocalFile)controller.filePopup.getTag();
				if (file != null) {
					ArrayList<LocalFile> list = new ArrayList<LocalFile>(1);
					list.add(file);
					controller.confirmDelete(list);
				}
				controller.filePopup.dismiss();
				controller.filePopup = null;
			}
			break;
		}
		case R.id.more_file_send: {
			if (controller.filePopup != null) {
				LocalFile file = (LocalFile)controller.filePopup.getTag();
				if (file != null) {
					ArrayList<LocalFile> list = new ArrayList<LocalFile>(1);
					list.add(file);
					controller.sendFiles(list);
				}
				controller.filePopup.dismiss();
				controller.filePopup = null;
			}
			break;
		}
		case R.id.more_folder_del: {
			ArrayList<LocalFile> list = controller.getSelectedItems();
			controller.confirmDelete(list);
			if (controller.filePopup != null) {
				controller.filePopup.dismiss();
				controller.filePopup = null;
			}
			break;
		}
		case R.id.more_folder_send: {
			ArrayList<LocalFile> list = controller.getSelectedItems();
			controller.sendFiles(list);
			if (controller.filePopup != null) {
				controller.filePopup.dismiss();
				controller.filePopup = null;
			}
			break;
		}
		case R.id.more_folder_refresh: {
			// Loading is shown before the reload. FolderViewHandler hides the progress dialog on
			// 1000 or 1004.
			controller.handler.obtainMessage(1002, 
				Integer.valueOf(R.string.loading)).sendToTarget();
			controller.loadFolder(controller.currentPath);
			if (controller.filePopup != null) {
				controller.filePopup.dismiss();
				controller.filePopup = null;
			}
			break;
		}
		// Views with id 1000 or 1001 only close the popup.
		case 1000:
		case 1001: {
			if (controller.filePopup != null) {
				controller.filePopup.dismiss();
				controller.filePopup = null;
			}
			break;
		}
		default:
		}
	}

}
