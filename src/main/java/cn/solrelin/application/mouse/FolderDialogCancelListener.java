/*
 * Click listener that calls cancel on the AlertDialog it was built with. It keeps the
 * FolderViewController reference alongside the dialog.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.view.View;

final class FolderDialogCancelListener implements View.OnClickListener {

	private final AlertDialog dialog;
    final FolderViewController controller;
	
	FolderDialogCancelListener(FolderViewController controller, AlertDialog dialog) {
		this.controller = controller;
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View view) {

		this.dialog.cancel();
	}
}
