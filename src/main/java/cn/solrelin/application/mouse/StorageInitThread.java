/*
 * Prepares the external data folder on a background thread. When the SD card is mounted, it first
 * runs a one-time migration guarded by a preference flag. If the data folder is missing, the
 * migration renames the old folder, falls back to activity.moveDirectory, and creates an empty
 * folder if both fail. It then deletes the lock file and the five list files, makes sure the
 * folder exists and recreates the marker file. In every case it finally deletes the lock file in
 * the app's private files.
 */
package cn.solrelin.application.mouse;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.AppConstants;

final class StorageInitThread extends Thread {
	final StartActivity activity;

	StorageInitThread(StartActivity startActivity) {
		super();
		activity = startActivity;
	}

	@Override
	public final void run() {

		boolean state = CommandSender.isSdCardMounted();
		if (state) {
			File mouseFile = new File(AppConstants.smartMouseDir);
			SharedPreferences pref = activity.getSharedPreferences(
					"cn.solrelin.application.mouse_preferences",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			String key = "pre_key_init_version_1_5";
			boolean isSet = pref.getBoolean(key, false);
			// The flag is set after the attempt whether or not it succeeded, so the migration runs
			// at most once.
			if (!isSet) {
				// move the data folder from its old location once
				File oldDir = new File(AppConstants.externalRoot, "solrelin/mouse");
				boolean success = mouseFile.exists();

				if (!success) {
					if (oldDir.exists()) {
						// renameTo reports failure by returning false rather than throwing, which
						// leads to the moveDirectory fallback.
						success = oldDir.renameTo(mouseFile);
						if (!success)
							try {
								activity.moveDirectory(oldDir, mouseFile);
								// Counts as success only if moveDirectory returns without an
								// IOException.
								success = true;
							} catch (IOException
									e) {
								e
										.printStackTrace();
							}
					}
					if (!success) {
						mouseFile.mkdirs();
					}
				}
				editor.putBoolean(key, true).commit();
			}
			File markerFile = new File(AppConstants.markerFile);
			File lockFile = new File(AppConstants.smartMouseDir, "MYFILE@PC.LOCK");
			
			File txtListFile = new File(AppConstants.smartMouseDir, "MYTXTLIST@PC");
			File picListFile = new File(AppConstants.smartMouseDir, "MYPICLIST@PC");
			File pptListFile = new File(AppConstants.smartMouseDir, "MYPPTLIST@PC");
			File mediaListFile = new File(AppConstants.smartMouseDir, "MYMEDIALIST@PC");
			File webListFile = new File(AppConstants.smartMouseDir, "MYWEBLIST@PC");
			
			// These files are cleared on every run while the card is mounted.
			if(lockFile.exists()){
				lockFile.delete();
			}
			if (webListFile.exists()) {
				webListFile.delete();
			}
			if (mediaListFile.exists()) {
				mediaListFile.delete();
			}
			if (pptListFile.exists()) {
				pptListFile.delete();
			}
			if (picListFile.exists()) {
				picListFile.delete();
			}
			if (txtListFile.exists()) {
				txtListFile.delete();
			}
			if (markerFile.exists()) {
				markerFile.delete();
			}
			// The folder is ensured before createNewFile runs.
			if (!mouseFile.exists()) {
				mouseFile.mkdirs();
			}
			try {
				// The marker was deleted just above, so a newly created file replaces it.
				markerFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Runs even without a card, since this lock file lives in the app's private storage.
		File privateLockFile = activity.getFileStreamPath("MYFILE@PC.LOCK");
		if (privateLockFile.exists()) 
		{
			privateLockFile.delete();
		}
	}
}
