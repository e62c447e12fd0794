/*
 * Browses a root folder and its subfolders and lets the user open, send or delete the selected
 * items. Pictures appear as a selectable thumbnail grid and everything else as a list. At the
 * root, three fixed public media entries are listed first, and those three folders are filled from
 * MediaStore queries rather than from disk. loadFolder posts message 1002 to the handler and
 * starts a FolderLoader for the path; showItems then installs a fresh adapter. That adapter is
 * shared state: getSelectedItems and updateSelectAllState read its whole item list through
 * getItem(-1). A single inflated askDialogView is reused by every confirm dialog.
 */
package cn.solrelin.application.mouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrelin.application.mouse.common.AnchoredPopup;
import cn.solrelin.application.mouse.common.AppConstants;
import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.FileCache;
import cn.solrelin.application.mouse.common.FileCheckAdapter;
import cn.solrelin.application.mouse.common.LocalFile;
import cn.solrelin.application.mouse.common.ThumbnailGridAdapter;
import cn.solrelin.application.mouse.common.ThumbnailLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FolderViewController extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Full-screen overlay inflated in onCreate and laid over the content; onResume hides it again.
	 */
	View progressView;
	/**
	 * Created lazily by showProgress and reused for every later message; onDestroy cancels and
	 * clears it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Folder on screen; the back key, the delete menu item and showItems all compare it with the
	 * public picture path.
	 */
	String currentPath;

	/**
	 * At most one popup is kept: each new long press, menu action and onPause dismisses the old
	 * one first.
	 */
	AnchoredPopup filePopup;
	private View askDialogView;
	/**
	 * Replaced on each showItems call, so selections live only as long as the current listing.
	 */
	BaseAdapter adapter;

	/**
	 * One listener serves the select-all box, the image button, the overlay's cancel button and
	 * the popup's buttons.
	 */
	private View.OnClickListener clickListener = new FolderClickListener(this);

	Handler handler = new FolderViewHandler(this);

	private BroadcastReceiver progressReceiver = new FolderProgressReceiver(this);

	/**
	 * Orders the raw disk listing in listItems; MediaStore listings keep their query order
	 * instead.
	 */
	private Comparator fileNameComparator = new FileComparator(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.folderview);

		findViewById(R.id.folder_select_all).setOnClickListener(clickListener);
		findViewById(R.id.folder_view_img).setOnClickListener(clickListener);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		progressView = layoutInflater.inflate(R.layout.file_progress, null);

		// -1 is MATCH_PARENT for both sides, so the overlay covers the whole window.
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(-1, -1);
		rlParams.alignWithParent = true;
		addContentView(progressView, rlParams);

		View progressLayout = progressView.findViewById(R.id.folder_progress_layout);
		// A clickable layout consumes touches, so taps on the overlay do not reach the list
		// beneath it.
		progressLayout.setClickable(true);
		progressLayout.findViewById(R.id.folder_progress_cancel).setOnClickListener(clickListener);

		ListView listView = (ListView) findViewById(R.id.folder_list);
		GridView gridView = (GridView) findViewById(R.id.folder_grid);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		// Inflated once with no parent; each dialog detaches it from its previous dialog before
		// reusing it.
		askDialogView = layoutInflater.inflate(R.layout.ask_dialog, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.folder_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		LocalFile item = (LocalFile) parent.getAdapter().getItem(position);
		// A tap on a list row opens the item, while a tap on a grid cell only toggles its
		// selection.
		switch (parent.getId()) {
		case R.id.folder_list:
			if (item.isDirectory()) {
				String path = item.getPath();
				loadFolder(path);
			} else {
				File file = new File(item.getPath());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), item.getMimeType());
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.folder_grid:
			boolean selected = !item.isSelected();
			((ImageView) view.findViewById(R.id.grid_item_chb)).setImageLevel(selected ? 1 : 0);
			item.setSelected(selected);
			// One changed cell can flip the select-all box either way.
			updateSelectAllState();
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		LocalFile item = (LocalFile) parent.getAdapter().getItem(position);
		String path = item.getPath();
		// In the grid a plain tap selects, so the long press is what opens a picture.
		if (R.id.folder_grid == parent.getId()) {
			File file = new File(path);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), item.getMimeType());
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// The three public media entries get no popup, so they cannot be sent or deleted from
			// here.
			if (AppConstants.publicPictureDir.equals(path) || AppConstants.publicMusicDir.equals(path)
					|| AppConstants.publicVideoDir.equals(path)) {
				return false;
			}
			LayoutInflater inflater = LayoutInflater.from(this);
			View fileLayout = inflater.inflate(R.layout.more_file_oper, null);

			if (filePopup != null) {
				filePopup.dismiss();
				filePopup = null;
			}
			filePopup = new AnchoredPopup(view, item);
			filePopup.setContentView(fileLayout);
			filePopup.showAtAnchor(-50);
			// The popup root gets id 1001, which the shared clickListener receives as the clicked
			// view's id.
			fileLayout.setId(1001);
			fileLayout.setOnClickListener(clickListener);
			fileLayout.findViewById(R.id.more_file_send).setOnClickListener(clickListener);
			fileLayout.findViewById(R.id.more_file_del).setOnClickListener(clickListener);
		}
		// Every branch returns false, leaving the long press unconsumed.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back climbs one folder; at the root it is handed to the parent activity instead.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			File file = new File(currentPath);
			if (file.equals(new File(AppConstants.smartMouseDir))) {
				getParent().onBackPressed();
			} else {
				loadFolder(file.getParent());
			}
			// Other keys return false without reaching super.onKeyDown.
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.folder_menu_del);

		// Delete is hidden only while the picture folder is shown; it stays visible everywhere
		// else.
		boolean visible = !AppConstants.publicPictureDir.equals(currentPath);

		menuItem.setVisible(visible);

		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.folder_menu_refresh:
			// loadFolder posts the same 1002 message again, so refresh sends it twice.
			handler.obtainMessage(1002, R.string.loading).sendToTarget();
			loadFolder(currentPath);
			// Each menu action ends by dismissing any open file popup.
			if (filePopup != null) {
				filePopup.dismiss();
				filePopup = null;
			}
			break;
		case R.id.folder_menu_send:
			sendFiles(getSelectedItems());
			if (filePopup != null) {
				filePopup.dismiss();
				filePopup = null;
			}
			break;
		case R.id.folder_menu_del:
			confirmDelete(getSelectedItems());
			if (filePopup != null) {
				filePopup.dismiss();
				filePopup = null;
			}
			break;
		}
		return true;
	}

	/**
	 * Writes each existing item as a boolean (true for a file), then its name length and the
	 * UTF-16LE bytes of "path/name". Both int fields go through CommandSender.reverseBytes
	 * first. A file then gets its length and raw bytes. A folder gets no length field; its
	 * children follow straight after it, with "path/name" as their prefix. Example: "docs/a.txt"
	 * is 10 chars, so its name length is 20. Items missing on disk are skipped with no record at
	 * all.
	 */
	final void writeItems(DataOutputStream dos, ArrayList<LocalFile> items, String path) throws IOException {
		// Copy buffer for file contents; any chunk size gives the same output.
		byte[] buffer = new byte[1030];
		for (LocalFile localFile : items) {
			File file = new File(localFile.getPath());
			if (file.exists()) {
				byte[] fileNameBytes = String.format("%s/%s", path, localFile.getName()).getBytes("UTF-16LE");
				int nameLength = fileNameBytes.length;

				// 是否是文件
				dos.writeBoolean(!localFile.isDirectory());

				// 写文件名
				dos.writeInt(CommandSender.reverseBytes(nameLength));
				dos.write(fileNameBytes, 0, nameLength);

				// 是文件夹
				if (localFile.isDirectory()) {
					// Children come from listItems, so a folder at a public media path is expanded
					// from its MediaStore rows rather than from disk.
					ArrayList<LocalFile> subItems = listItems(file.getAbsoluteFile());
					writeItems(dos, subItems, String.format("%s/%s", path, localFile.getName()));
					continue;
				}

				// 写文件内容
				dos.writeInt(CommandSender.reverseBytes((int) file.length()));
				try (FileInputStream fis = new FileInputStream(file)) {
					int len = 0;
					while ((len = fis.read(buffer)) > 0) {
						dos.write(buffer, 0, len);
					}
				}
			}
		}
	}

	ArrayList<LocalFile> listItems(File folder) {
		ArrayList<LocalFile> items = new ArrayList<LocalFile>();
		// Root is detected by File equality, while the media folders are matched by absolute path
		// strings.
		boolean isRoot = folder.equals(new File(AppConstants.smartMouseDir));

		if (AppConstants.publicPictureDir.equals(folder.getAbsolutePath())) {
			// The picture folder lists only the MediaStore images under DCIM: no disk listing and
			// no root entries.
			queryMediaItems(items, 1);
		} else {
			if (isRoot) {
				// At the root the three media entries come first with localized names, and the
				// root's own disk contents follow them.
				items.add(new LocalFile(new File(AppConstants.publicPictureDir), getString(R.string.dcim)));

				items.add(new LocalFile(new File(AppConstants.publicMusicDir), getString(R.string.music)));

				items.add(new LocalFile(new File(AppConstants.publicVideoDir), getString(R.string.movies)));

			}

			if (AppConstants.publicMusicDir.equals(folder.getAbsolutePath())) {
				queryMediaItems(items, 2);
			} else if (AppConstants.publicVideoDir.equals(folder.getAbsolutePath())) {
				queryMediaItems(items, 3);
			} else {
				File[] files = folder.listFiles(new SyncFileFilter(this));
				if (files != null) {
					Arrays.sort(files, fileNameComparator);
					for (File file : files) {
						LocalFile item = new LocalFile(file, null);
						// A non-null thumb path is the cache file name; the thumbnail is generated
						// only when that file is missing from the cache dir.
						String thumbHash = item.getThumbPath();
						if (thumbHash != null) {
							Context applicationContext = getApplicationContext();
							if (!new File(applicationContext.getCacheDir(), thumbHash).exists()) {
								try {
									Bitmap bitmap = ThumbnailLoader.loadThumbnail(file.getAbsolutePath());
									if (bitmap != null) {
										ByteArrayOutputStream bos = new ByteArrayOutputStream();
										// Stored as JPEG at quality 100 in FileCache under that
										// same name, so later listings find it and skip
										// regeneration.
										bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
										FileCache.writeFile(this, bos.toByteArray(), thumbHash);
										bos.close();
									} else {
										// No bitmap could be made, so the item is listed without a
										// thumbnail.
										item.clearThumbPath();
									}
								} catch (IOException e) {
									// On an IOException the thumb path is kept, although no cache
									// file was written.
									e.printStackTrace();
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
									// Running out of memory drops only this thumbnail; the item is
									// still listed.
									item.clearThumbPath();
								}
							}
						}
						items.add(item);
					}
				}
			}
		}

		return items;
	}

	void loadFolder(String path) {
		// The path is read from the caller, not from currentPath.
		handler.obtainMessage(1002, R.string.loading).sendToTarget();
		new FolderLoader(this, path).start();
	}

	void showProgress(int messageId) {
		// The dialog is built once; later calls only swap its message and show it again.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
		}
		progressDialog.setMessage(getString(messageId));
		progressDialog.show();
	}

	// The picture folder is shown as a thumbnail grid, everything else as a list
	void showItems(List<LocalFile> items) {
		ListView listView = (ListView) findViewById(R.id.folder_list);
		GridView gridView = (GridView) findViewById(R.id.folder_grid);
		// A null list leaves both views and the select-all box untouched.
		if (items != null) {
			if (AppConstants.publicPictureDir.equals(currentPath)) {
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				adapter = new ThumbnailGridAdapter(this, items);
				gridView.setAdapter(adapter);
			} else {
				listView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
				adapter = new FileCheckAdapter(this, items);
				listView.setAdapter(adapter);
			}
			((CheckBox) findViewById(R.id.folder_select_all)).setChecked(false);
		}
	}

	void sendFiles(ArrayList<LocalFile> selectedItems) {
		// An empty selection only gets a prompt to pick files first.
		if (selectedItems.size() == 0) {
			showAskDialog(getString(R.string.folder_select_file));
		} else {
			// The lock file sits in the app's private files dir; while it exists, message 1003
			// reports the lock and no dialog opens.
			File lockFile = getFileStreamPath("MYFILE@PC.LOCK");
			if (lockFile.exists()) {
				Message msg = handler.obtainMessage(1003, getString(R.string.file_lock));
				handler.sendMessage(msg);
			} else {
				// A view can have only one parent, so it must leave its last dialog before
				// setContentView adds it again.
				ViewGroup viewGroup = (ViewGroup) askDialogView.getParent();
				if (viewGroup != null) {
					viewGroup.removeView(askDialogView);
				}
				String askTitle = getString(R.string.folder_alert_send_message);
				TextView title = (TextView) askDialogView.findViewById(R.id.ask_dialog_title);
				title.setText(askTitle);
				View ok = askDialogView.findViewById(R.id.ask_dialog_sure);
				// Hiding the single OK button leaves only the positive and negative buttons.
				ok.setVisibility(View.GONE);
				AlertDialog dialog = new AlertDialog.Builder(this).show();
				dialog.setContentView(askDialogView);
				// The positive button hands the dialog, lock file and selection to
				// ZipClickListener.
				askDialogView.findViewById(R.id.ask_dialog_positive).setOnClickListener(
						new ZipClickListener(this, dialog, lockFile, selectedItems));
				askDialogView.findViewById(R.id.ask_dialog_negative).setOnClickListener(new CancelClickListener(this, dialog));
			}
		}
	}

	private void queryMediaItems(ArrayList<LocalFile> items, int mediaType) {
		String[] projection = new String[2];
		String sortOrder = null;
		String selection = null;
		Uri baseUri = null;

		// Types 1, 2 and 3 pick pictures, audio and video, each limited to its public directory.
		switch (mediaType) {
		case 1: // pictures
			projection[0] = MediaStore.Images.ImageColumns.DATA;
			projection[1] = MediaStore.Images.ImageColumns._ID;
			baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// The selection is a prefix match on the DATA column: with DCIM at /sdcard/DCIM it
			// reads "_data like '/sdcard/DCIM%'".
			selection = String.format("%s like '%s%%'", MediaStore.Images.ImageColumns.DATA,
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
			sortOrder = String.format("%s DESC", MediaStore.Images.ImageColumns.DATE_ADDED);
			break;
		case 2: // audios
			projection[0] = MediaStore.Audio.AudioColumns.DATA;
			projection[1] = MediaStore.Audio.AudioColumns._ID;
			baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			selection = String.format("%s like '%s%%'", MediaStore.Audio.AudioColumns.DATA,
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
			sortOrder = String.format("%s DESC", MediaStore.Audio.AudioColumns.DATE_ADDED);
			break;
		case 3: // video
			projection[0] = MediaStore.Video.VideoColumns.DATA;
			projection[1] = MediaStore.Video.VideoColumns._ID;
			baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

			selection = String.format("%s like '%s%%'", MediaStore.Video.VideoColumns.DATA,
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
			sortOrder = String.format("%s DESC", MediaStore.Video.VideoColumns.DATE_ADDED);
			break;
		}

		// managedQuery lets the activity manage the cursor's lifecycle, so it is not closed here.
		Cursor cursor = managedQuery(baseUri, projection, selection, null, sortOrder);

		// Rows are sorted newest first but read from last to first, so the items end up oldest
		// first.
		if (cursor.moveToLast()) {
			int columnDataIndex = cursor.getColumnIndex(projection[0]);
			int columnIdIndex = cursor.getColumnIndex(projection[1]);

			do {
				String filePath = cursor.getString(columnDataIndex);
				long mediaId = cursor.getLong(columnIdIndex);
				LocalFile item = new LocalFile(new File(filePath), null);
				item.setMediaId(mediaId);
				items.add(item);
			} while (cursor.moveToPrevious());
		}
	}

	final ArrayList<LocalFile> getSelectedItems() {
		ArrayList<LocalFile> selectedItems = new ArrayList<LocalFile>();

		// getItem(-1) is read here as the adapter's whole item list; selected items keep its
		// order.
		List<LocalFile> localItems = (List<LocalFile>) adapter.getItem(-1);

		for (LocalFile item : localItems) {
			if (item.isSelected()) {
				selectedItems.add(item);
			}
		}

		return selectedItems;
	}

	void confirmDelete(ArrayList<LocalFile> selectedItems) {
		if (selectedItems.size() == 0) {
			showAskDialog(getString(R.string.folder_select_file));
		} else {
			ViewGroup viewGroup = (ViewGroup) askDialogView.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(askDialogView);
			}
			String askTitle = getString(R.string.folder_alert_del_message);
			TextView title = (TextView) askDialogView.findViewById(R.id.ask_dialog_title);
			title.setText(askTitle);
			View ok = askDialogView.findViewById(R.id.ask_dialog_sure);
			ok.setVisibility(View.GONE);
			AlertDialog dialog = new AlertDialog.Builder(this).show();
			dialog.setContentView(askDialogView);
			// The positive button passes the dialog and selection to OpenClickListener.
			askDialogView.findViewById(R.id.ask_dialog_positive).setOnClickListener(new OpenClickListener(this, dialog, selectedItems));
			askDialogView.findViewById(R.id.ask_dialog_negative)
					.setOnClickListener(new FolderDialogCancelListener(this, dialog));
		}
	}

	void deleteRecursively(String path) {
		// A null or missing path is ignored silently.
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				if (file.isDirectory()) {
					// A public media folder is never deleted: message 1003 names it, and only this
					// branch stops, while the caller's loop goes on to the siblings.
					if (AppConstants.publicPictureDir.equals(path) || AppConstants.publicMusicDir.equals(path)
							|| AppConstants.publicVideoDir.equals(path)) {
						Message msg = handler.obtainMessage(1003, String.format(
								getString(R.string.could_not_del_file), file.getName()));
						handler.sendMessage(msg);
						return;
					}
					File[] children = file.listFiles();
					// Children go first because File.delete fails on a folder that still has
					// entries.
					for (File child : children) {
						deleteRecursively(child.getAbsolutePath());
					}
				}
				file.delete();

				// The cached thumbnail is named by CommandSender.toCacheName of the absolute path
				// and is removed along with the file.
				String thumb = CommandSender.toCacheName(file.getAbsolutePath());
				File cacheFile = new File(getCacheDir(), thumb);
				if (cacheFile.exists()) {
					cacheFile.delete();
				}
			}
		}
	}

	final void showAskDialog(String askTitle) {
		ViewGroup viewGroup = (ViewGroup) askDialogView.getParent();
		if (viewGroup != null) {
			viewGroup.removeView(askDialogView);
		}
		TextView title = (TextView) askDialogView.findViewById(R.id.ask_dialog_title);

		title.setText(askTitle);
		View ok = askDialogView.findViewById(R.id.ask_dialog_sure);
		// Unlike the send and delete dialogs, this one shows only the single OK button.
		ok.setVisibility(View.VISIBLE);

		AlertDialog dialog = new AlertDialog.Builder(this).show();
		dialog.setContentView(askDialogView);
		ok.setOnClickListener(new FolderDialogDismissListener(this, dialog));
	}

	@Override
	protected void onPause() {
		if (filePopup != null) {
			filePopup.dismiss();
			filePopup = null;
		}
		// Pairs with the registration in onResume; the receiver must not be left registered while
		// paused.
		unregisterReceiver(progressReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A progress overlay left visible from before is hidden.
		if (progressView.getVisibility() != View.GONE) {
			progressView.setVisibility(View.GONE);
		}
		// Every resume reloads the root, so the user always comes back to the top level.
		loadFolder(AppConstants.smartMouseDir);
		// One receiver is registered for three actions: progress, begin unzip and end unzip.
		IntentFilter intentFilter = new IntentFilter("cn.solrelin.application.mouse.action_progress");
		registerReceiver(progressReceiver, intentFilter);
		intentFilter = new IntentFilter("cn.solrelin.applicaation.mouse.action_begin_unzip");
		registerReceiver(progressReceiver, intentFilter);
		intentFilter = new IntentFilter("cn.solrelin.application.mouse.action_end_unzip");
		registerReceiver(progressReceiver, intentFilter);
	}

	public final void updateSelectAllState() {
		if (adapter != null) {
			List<LocalFile> items = (List<LocalFile>) adapter.getItem(-1);
			boolean selectAll = true;
			for (LocalFile localFile : items) {
				// Only file-backed items count. With three items where the one unselected item is
				// not file-backed, the box is still checked; an empty list also checks it.
				if (localFile.isFromFile() && !localFile.isSelected()) {
					selectAll = false;
					break;
				}
			}
			((CheckBox) findViewById(R.id.folder_select_all)).setChecked(selectAll);
		}
	}
}
