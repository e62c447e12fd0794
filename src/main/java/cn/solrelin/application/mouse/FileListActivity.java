/*
 * Fetches and shows lists of files by category (text, web, media, slides, pictures) from a remote
 * PC. requestFileList sends a request packet through the parent activity and shows a progress
 * dialog; loadFileList parses a cached list file for currentType into fileList and signals the
 * handler with message 1000; openFile sends a packet asking to open a chosen path. currentType is
 * shared state: it picks the cache file, the request type and the radio button restored in
 * onResume. The receiver is registered in onResume and unregistered in onPause, so the two must
 * stay paired.
 */
package cn.solrelin.application.mouse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.FileEntry;
import cn.solrelin.application.mouse.common.FileListAdapter;
import cn.solrelin.application.mouse.common.Packet;

public class FileListActivity extends Activity {
	/**
	 * Index order must match typeValues, because onResume uses currentType directly as an index
	 * here.
	 */
	private static int[] typeButtonIds = { R.id.file_list_type_txt, R.id.file_list_type_web,
			R.id.file_list_type_media, R.id.file_list_type_ppt, R.id.file_list_type_pic };
	int[] typeValues = { 0, 1, 2, 3, 4 };
	ProgressDialog progressDialog;
	FileListAdapter fileListAdapter;
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new FileCheckChangeListener(this);
	/**
	 * The same list instance is given to fileListAdapter, so it is cleared and filled in place
	 * rather than replaced.
	 */
	ArrayList fileList;

	int currentType;

	// Reads the cached list for the current type. Records are length-prefixed
	// UTF-16LE strings alternating between a display name and its path.
	static void loadFileList(FileListActivity activity) {
		int type = activity.currentType;
		String fileName;
		switch (type) {
		case 1:
			fileName = "MYWEBLIST@PC";
			break;
		case 2:
			fileName = "MYMEDIALIST@PC";
			break;
		case 3:
			fileName = "MYPPTLIST@PC";
			break;
		case 4:
			fileName = "MYPICLIST@PC";
			break;
		default:
			fileName = "MYTXTLIST@PC";
			break;
		}
		// Resolves the name inside the app's private files directory; if it is absent the list is
		// left unchanged but message 1000 is still sent.
		File listFile = activity.getFileStreamPath(fileName);
		if (listFile.exists()) {
			try (FileInputStream fileStream = new FileInputStream(listFile);
					DataInputStream dataStream = new DataInputStream(fileStream)) {
				byte[] buffer = new byte[1024];
				activity.fileList.clear();
				FileEntry item = null;
				boolean readingName = true;
				StringBuilder builder = null;
				// Byte count still to read for the current record; zero or less means the next two
				// bytes are a length header.
				short remaining = 0;
				while (dataStream.available() > 0) {
					if (remaining <= 0) {
						builder = new StringBuilder();
						// A zero-length record is consumed as only this header and does not flip
						// readingName, so it does not count toward the name/path alternation.
						remaining = CommandSender.reverseBytes(dataStream.readShort());
						continue;
					}
					// Reads at most 1024 bytes per pass; a long record is assembled over several
					// passes into builder.
					int read = dataStream.read(buffer, 0, remaining > 1024 ? 1024 : remaining);
					builder.append(new String(buffer, 0, read, "UTF-16LE"));
					remaining -= read;
					if (remaining == 0) {
						String text = builder.toString();
						if (readingName) {
							// Cuts at the last ".lnk", dropping it and anything after; for example
							// a 10-byte record "a.lnk" becomes the name "a".
							int lnkIndex = text.lastIndexOf(".lnk");
							if (lnkIndex >= 0) {
								text = text.substring(0, lnkIndex);
							}
							item = new FileEntry(text, type);
						} else {
							item.setDescription(text);
							// An entry is added only once its path record completes, so a name
							// left without a path at end of file is dropped.
							activity.fileList.add(item);
						}
						readingName = !readingName;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		activity.handler.sendEmptyMessage(1000);
	}

	static void requestFileList(FileListActivity activity, int type) {
		activity.currentType = type;
		// The type occupies bits 48 and up of the packet's long value, e.g. type 2 gives
		// 0x0002000000000000.
		Packet packet = new Packet(2304, (long) type << 48);
		CommandSender.send(activity.getParent(), packet.toBytes());
		activity.progressDialog = new ProgressDialog(activity);
		activity.progressDialog.setMessage(activity.getString(R.string.loading));
		activity.progressDialog.setIndeterminate(true);
		activity.progressDialog.setCancelable(true);
		activity.progressDialog.show();
	}

	static void openFile(FileListActivity activity, String path) {
		long hasPath = path.length() > 0 ? 1L : 0L;
		try {
			byte[] bytes = path.getBytes("UTF-16LE");
			short type = (short) activity.currentType;
			// Bit 48 flags a non-empty path and the type sits in bits 32 to 47; type 3 with a path
			// gives 0x0001000300000000.
			Packet packet = new Packet(2306, hasPath << 48 | (long) type << 32);
			packet.setPayload(bytes);
			CommandSender.send(activity.getParent(), packet.toBytes());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only drops the reference; it does not dismiss a dialog that is still showing.
	 */
	static void clearProgressDialog(FileListActivity activity) {
		activity.progressDialog = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_list_view);

		fileList = new ArrayList();

		int totalItems = typeButtonIds.length;
		for (int c = 0; c < totalItems; c++) {
			int value = typeValues[c];
			RadioButton rb = (RadioButton) findViewById(typeButtonIds[c]);
			rb.setTag(Integer.valueOf(value));
			rb.setOnCheckedChangeListener(checkedChangeListener);
		}

		ListView listView = (ListView) findViewById(R.id.file_list_list_view);
		fileListAdapter = new FileListAdapter(this, fileList);
		listView.setAdapter(fileListAdapter);
		listView.setOnItemClickListener(itemClickListener);

		// Defaults to slides, so the first onResume checks the ppt button.
		currentType = 3;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(receiver);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Clearing the group makes the setChecked call in onResume a real state change that
		// reaches checkedChangeListener again.
		RadioGroup rg = (RadioGroup) findViewById(R.id.file_list_default_rg);
		rg.clearCheck();
	}

	@Override
	protected void onResume() {
		super.onResume();

		RadioGroup rg = (RadioGroup) findViewById(R.id.file_list_default_rg);
		android.widget.RadioButton rb = (android.widget.RadioButton) rg.findViewById(typeButtonIds[currentType]);
		rb.setChecked(true);

		IntentFilter filter = new IntentFilter("cn.solrelin.application.mouse.action_LIST");
		registerReceiver(receiver, filter);

		filter = new IntentFilter("cn.solrelin.application.mouse.action_evir");
		registerReceiver(receiver, filter);
	}

	private BroadcastReceiver receiver = new FileListReceiver(this);
	Handler handler = new FileListHandler(this);
	private AdapterView.OnItemClickListener itemClickListener = new FileItemClickListener(this);
}
