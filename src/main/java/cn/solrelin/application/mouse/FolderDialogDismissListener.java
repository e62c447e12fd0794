/*
 * Click listener that closes the AlertDialog it was built with by calling cancel rather than
 * dismiss, so any cancel listener on that dialog also runs.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.view.View;

final class FolderDialogDismissListener implements View.OnClickListener {

	private final AlertDialog dialog;
    final FolderViewController controller;
    
	FolderDialogDismissListener(FolderViewController controller, AlertDialog dialog) {
		this.controller =controller;
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View view) {
		this.dialog.cancel();
	}
}
