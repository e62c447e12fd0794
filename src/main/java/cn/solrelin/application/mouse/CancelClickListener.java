/*
 * Closes the dialog it was built with when its view is clicked; onClick never reads the stored
 * controller.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.view.View;

final class CancelClickListener implements View.OnClickListener { 
	final FolderViewController controller;

	private final AlertDialog dialog;

	CancelClickListener(FolderViewController controller,
			AlertDialog dialog) {
		this.controller = controller;
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		this.dialog.cancel();
	}
}
