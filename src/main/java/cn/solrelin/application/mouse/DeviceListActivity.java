package cn.solrelin.application.mouse;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import cn.solrelin.application.mouse.common.CommandSender;

/**
 * Lets the user pick a paired or discovered device, or type an address and password in a dialog.
 * The result carries the address and the encoded password.
 */
public class DeviceListActivity extends Activity implements View.OnClickListener {

	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_PASSWD = "device_passwd";

	private ArrayAdapter pairedDevicesAdapter;
	ArrayAdapter newDevicesAdapter;
	View dialogView;

	// Start device discovery with the BluetoothAdapter
	static void doDiscovery(DeviceListActivity activity) {
		activity.setProgressBarIndeterminateVisibility(true);
		activity.setTitle(R.string.scanning);
		activity.findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// If we're already discovering, stop it
		if (activity.bluetoothAdapter.isDiscovering()) {
			activity.bluetoothAdapter.cancelDiscovery();
		}

		activity.bluetoothAdapter.startDiscovery();
	}

	@Override
	public void onClick(View v) {
		// The dialog is stored as a tag on dialogView under R.string.tag_view. Until one is
		// attached, button clicks do nothing.
		Dialog dialog = (Dialog) dialogView.getTag(R.string.tag_view);
		if (dialog != null) {
			Intent result = null;
			int id = v.getId();
			switch (id) {
			case R.id.ask_dialog_negative: // cancel
				dialog.cancel();
				break;
			case R.id.ask_dialog_positive:
				EditText etBt = (EditText) dialogView.findViewById(R.id.add_conn_bluetooth);
				EditText etPswd = (EditText) dialogView.findViewById(R.id.add_conn_pawd);
				String address = etBt.getText().toString();
				String password = etPswd.getText().toString();
				// An empty address is sent as a null extra rather than an empty string.
				if (address.length() <= 0) {
					address = null;
				}
				result = new Intent();
				result.putExtra(EXTRA_DEVICE_ADDRESS, address);
				// The password is passed through CommandSender.encodePassword, never as typed.
				result.putExtra(EXTRA_DEVICE_PASSWD, CommandSender.encodePassword(password));
				setResult(Activity.RESULT_OK, result);
				dialog.cancel();
				finish();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);

		// Backing out returns RESULT_CANCELED unless the positive button replaces this result.
		setResult(Activity.RESULT_CANCELED);

		// Initialize the button to perform device discovery
		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new HideViewClickListener(this));

		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		pairedDevicesAdapter = new ArrayAdapter(this, R.layout.device_name);
		newDevicesAdapter = new ArrayAdapter(this, R.layout.device_name);

		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesAdapter);
		pairedListView.setOnItemClickListener(itemClickListener);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(newDevicesAdapter);
		newDevicesListView.setOnItemClickListener(itemClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver handles both actions. The single unregisterReceiver in onDestroy
		// removes both filters.
		this.registerReceiver(receiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(receiver, filter);
		filter = new IntentFilter("cn.solrelin.application.mouse.kill_self");
		this.registerReceiver(receiver, filter);

		// Get the local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		// If there are paired devices, add each one to the ArrayAdapter
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				// Each entry is the name, a newline, then the address, so the address is always
				// the last line.
				pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			String noDevices = getResources().getText(R.string.none_paired).toString();
			pairedDevicesAdapter.add(noDevices);
			// Disabling the list keeps the "none paired" placeholder from being picked as a
			// device.
			pairedListView.setEnabled(false);
		}

		// The dialog view is built once and reused. The stub is inflated before the lookups below,
		// which depend on its layout being in the tree.
		dialogView = LayoutInflater.from(getApplication()).inflate(R.layout.ask_dialog, null);
		ViewStub btLayout = (ViewStub) dialogView.findViewById(R.id.ask_dialog_stub);
		btLayout.inflate();
		LinearLayout tcpLayout = (LinearLayout) dialogView.findViewById(R.id.add_conn_tcp_layout);
		LinearLayout btDirectLayout = (LinearLayout) dialogView.findViewById(R.id.add_conn_bt_layout);
		// Only the Bluetooth fields are shown in this dialog; the TCP fields stay hidden.
		tcpLayout.setVisibility(View.GONE);
		btDirectLayout.setVisibility(View.VISIBLE);
		((TextView) dialogView.findViewById(R.id.ask_dialog_title)).setText(R.string.add_conn);
		((Button) dialogView.findViewById(R.id.ask_dialog_positive)).setText(R.string.add_conn_connect);
		dialogView.findViewById(R.id.ask_dialog_positive).setOnClickListener(this);
		dialogView.findViewById(R.id.ask_dialog_negative).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Make sure we're not doing discovery anymore
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}

		// Unregister broadcast listeners
		this.unregisterReceiver(receiver);
	}

	// On-click listener for the device lists
	private AdapterView.OnItemClickListener itemClickListener = new DeviceClickListener(this);
	BluetoothAdapter bluetoothAdapter;

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver receiver = new DeviceDiscoveryReceiver(this);

}
