/*
 * Writes the selected items to the format data file on a background thread, with zipFile used as a
 * lock. If the lock already exists, the user gets the file-lock message and nothing is written.
 * Otherwise the lock is created, progress message 1002 is posted, the items are written through
 * writeItems, the lock is removed and command 775 is sent. The finally block closes the streams,
 * removes the lock and posts 1004 on success and on failure.
 */
package cn.solrelin.application.mouse;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import cn.solrelin.application.mouse.common.AppConstants;
import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.Packet;

final class ZipThread extends Thread {
	final ZipClickListener zipClick;
	private final File zipFile;
	private final ArrayList files;
	
	ZipThread(ZipClickListener zipClick, File zipFile, ArrayList files) {
		this.zipClick = zipClick;
		this.zipFile = zipFile;
		this.files = files;
	}

	public final void run() {
		FileOutputStream outStream = null;		
		DataOutputStream dataStream = null;		
		// The output goes to the fixed formatDataDir path, not to zipFile; zipFile only marks that
		// a write is in progress.
		File file = new File(AppConstants.formatDataDir);

		if (zipFile.exists()) {
			zipClick.controller.handler.obtainMessage(1003, zipClick.controller.getString(R.string.file_lock)).sendToTarget();
		} else {
			try {
				zipFile.createNewFile();
				zipClick.controller.handler.obtainMessage(1002, Integer.valueOf(R.string.file_ziping)).sendToTarget();

				outStream = new FileOutputStream(file);
				dataStream = new DataOutputStream(outStream);
				zipClick.controller.writeItems(dataStream, files, ".");
				
				if (zipFile.exists()) {
					zipFile.delete();
				}

				// 769 + 6 = 775; this is sent only after writeItems returns without an
				// IOException.
				Packet cmdPacket = new Packet(769 + 6, 0);
				CommandSender.send(zipClick.controller.getParent(), cmdPacket.toBytes());	
			} catch (IOException e) {
				// streams and the lock file are cleaned up in finally; the user is told
				zipClick.controller.handler.obtainMessage(1003, zipClick.controller.getString(R.string.file_zip_fail)).sendToTarget();
			} finally {				
				// Close errors are swallowed so that removing the lock and posting 1004 still
				// happen.
				try {
					if (dataStream != null) {
						dataStream.close();						
					}
					if (outStream != null) {
						outStream.close();						
					}
				} catch (IOException e) {	
				
				}
	
				if (zipFile.exists()) {
					zipFile.delete();	
				}
				
				// Posted after every attempt that passed the lock check, even a failed
				// createNewFile; the path where the lock already exists posts only 1003.
				zipClick.controller.handler.obtainMessage(1004).sendToTarget();	
			}			
		}
	}
}
