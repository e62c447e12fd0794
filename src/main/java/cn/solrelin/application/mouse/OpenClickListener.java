/*
 * On click, posts a loading message, starts a background thread that deletes the chosen files and
 * then reloads the folder, and closes the dialog without waiting for it.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

final class OpenClickListener implements View.OnClickListener {
	final FolderViewController controller;

	private final AlertDialog dialog;

	private final ArrayList files;

	OpenClickListener(FolderViewController controller,
			AlertDialog dialog, ArrayList files) {
		this.controller = controller;
		this.dialog = dialog;
		this.files = files;
	}

	public final void onClick(View view) {
		// Message 1002 carries the string resource id to display, boxed as an Integer.
		controller.handler.obtainMessage(1002,
				Integer.valueOf(R.string.loading)).sendToTarget();		
		new ImageSendThread(this, files).start();
		
		this.dialog.cancel();
	}
}
