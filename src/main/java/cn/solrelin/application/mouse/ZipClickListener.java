/*
 * On click, starts a ZipThread for the lock file and the selected files, then closes the dialog at
 * once, so the writing runs after the dialog is gone.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

final class ZipClickListener implements View.OnClickListener {
	final FolderViewController controller;
	private final AlertDialog dialog;
	private final File file;
	private final ArrayList files;

	ZipClickListener(FolderViewController controller,
			AlertDialog dialog, File file, ArrayList files) {
		this.controller = controller;
		this.dialog = dialog;
		this.file = file;
		this.files = files;
	}

	public final void onClick(View view) {
		new ZipThread(this, file, files).start();
		this.dialog.cancel();
	}
}
