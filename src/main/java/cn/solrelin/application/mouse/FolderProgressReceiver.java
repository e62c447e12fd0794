/*
 * Updates the folder screen's transfer panel from progress broadcasts and reacts to the start and
 * end of unzipping. In the progress extra, which ConnectHandler's case 9 sends, 0 shows the panel,
 * -1 and 100 hide it, and other values show it again if it is hidden. The bar and the percentage
 * text always take the final value. Unzip start shows loading through the controller's handler,
 * and unzip end reloads the current folder.
 */
package cn.solrelin.application.mouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.solrelin.application.mouse.connection.ConnectionManager;

final class FolderProgressReceiver extends BroadcastReceiver {

	final FolderViewController controller;
	
	FolderProgressReceiver(FolderViewController controller) {
		this.controller = controller;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		
		if ("cn.solrelin.application.mouse.action_progress".equals(action)) {
			int progress = bundle.getInt("cn.solrelin.applicaiton.mouse.intent_extra");
			ProgressBar bar = (ProgressBar) controller.progressView.findViewById(R.id.folder_progress);
			if (progress == 0) {
				controller.progressView.setVisibility(View.VISIBLE);
				ConnectionManager conn = ((mouseApp)controller.getApplicationContext()).connection;
				if (conn!=null) {
					// Cancel is enabled only when the connection's state is at least 2. With no
					// connection, the button keeps its previous enabled state.
					controller.progressView.findViewById(R.id.folder_progress_cancel).setEnabled(
							conn.getState() >= 2); 
				}
			} else if (progress == -1) {
				controller.progressView.setVisibility(View.GONE);
				// -1 is reset to 0, so the bar and text read 0% rather than -1%.
				progress = 0;				
			} else if (progress == 100) {
				controller.progressView.setVisibility(View.GONE);
			} else {
				// show the progress panel again if it is hidden
				if (controller.progressView.getVisibility() != View.VISIBLE) {
					controller.progressView.setVisibility(View.VISIBLE);
					ConnectionManager conn = ((mouseApp)controller.getApplicationContext()).connection;
					if (conn!=null) {
						controller.progressView.findViewById(R.id.folder_progress_cancel).setEnabled(
								conn.getState() >= 2); 
					}
				}
			}
			bar.setProgress(progress);
			TextView text = (TextView) controller.progressView.findViewById(R.id.folder_progress_text);
			text.setText(String.format("%d%%",progress));
		} else if ("cn.solrelin.applicaation.mouse.action_begin_unzip".equals(action)) {
			controller.handler.obtainMessage(1002, 
				Integer.valueOf(R.string.loading)).sendToTarget();
		} else if ("cn.solrelin.application.mouse.action_end_unzip".equals(action)) {
			controller.loadFolder(controller.currentPath);
		}
	}	
}
