package cn.solrelin.application.mouse;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.AppConstants;

/**
 * Startup work: moves the old data folder once, then clears the lock and list files and recreates
 * the marker file.
 */
final class StorageInitThread extends Thread {
	final StartActivity a;

	StorageInitThread(StartActivity startActivity) {
		super();
		a = startActivity;
	}

	@Override
	public final void run() {

		boolean state = CommandSender.isSdCardMounted();
		if (state) {
			File mouseFile = new File(AppConstants.smartMouseDir);
			SharedPreferences pref = a.getSharedPreferences(
					"cn.solrelin.application.mouse_preferences",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			String key = "pre_key_init_version_1_5";
			boolean isSet = pref.getBoolean(key, false);
			// The preference key gates the move so that it runs once.
			if (!isSet) {
				// move the data folder from its old location once
				File localFile1 = new File(AppConstants.externalRoot, "solrelin/mouse");
				boolean success = mouseFile.exists();

				if (!success) {
					if (localFile1.exists()) {
						// Rename is tried first and copying second. A copy error leaves success
						// false, so an empty folder is made instead.
						success = localFile1.renameTo(mouseFile);
						if (!success)
							try {
								a.copyDirectory(localFile1, mouseFile);
								success = true;
							} catch (IOException
									localIOException1) {
								localIOException1
										.printStackTrace();
							}
					}
					if (!success) {
						mouseFile.mkdirs();
					}
				}
				// Marked done whatever the outcome, so a failed move is never retried.
				editor.putBoolean(key, true).commit();
			}
			File f = new File(AppConstants.markerFile);
			File lockFile = new File(AppConstants.smartMouseDir, "MYFILE@PC.LOCK");
			
			File listFile = new File(AppConstants.smartMouseDir, "MYTXTLIST@PC");
			File listFile1 = new File(AppConstants.smartMouseDir, "MYPICLIST@PC");
			File listFile2 = new File(AppConstants.smartMouseDir, "MYPPTLIST@PC");
			File listFile3 = new File(AppConstants.smartMouseDir, "MYMEDIALIST@PC");
			File listFile4 = new File(AppConstants.smartMouseDir, "MYWEBLIST@PC");
			
			// The lock and list files are deleted on every run.
			if(lockFile.exists()){
				lockFile.delete();
			}
			if (listFile4.exists()) {
				listFile4.delete();
			}
			if (listFile3.exists()) {
				listFile3.delete();
			}
			if (listFile2.exists()) {
				listFile2.delete();
			}
			if (listFile1.exists()) {
				listFile1.delete();
			}
			if (listFile.exists()) {
				listFile.delete();
			}
			// The marker is deleted and then created again, so it is recreated on each run.
			if (f.exists()) {
				f.delete();
			}
			if (!mouseFile.exists()) {
				mouseFile.mkdirs();
			}
			try {
				f.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// This lock file is removed even when external storage is unavailable.
		File localFile3 = a.getFileStreamPath("MYFILE@PC.LOCK");
		if (localFile3.exists()) 
		{
			localFile3.delete();
		}
	}
}
