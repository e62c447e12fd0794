/*
 * Receives the broadcasts for the device list. Each found device that is not already bonded is
 * added to newDevicesAdapter as its name, a newline and its address. When discovery finishes, the
 * progress spinner is hidden and the title is reset. If the list is still empty at that point, a
 * single "none found" row is added and the list is disabled so the row cannot be tapped. A custom
 * kill_self broadcast finishes the activity.
 */
package cn.solrelin.application.mouse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

/**
 * @class：DeviceDiscoveryReceiver
 * @ClassDescription: DeviceListActivity类的搜索设备监听类
 */
final class DeviceDiscoveryReceiver extends BroadcastReceiver {

	/**
	 * 指定DeviceListActivity类的对象
	 */
	final DeviceListActivity activity;

	DeviceDiscoveryReceiver(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// 当找到一个设备时
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// 从Intent获得设备对象
			final BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// 如果没有绑定则添加到列表
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				// The row must end with the 17-character address, because DeviceClickListener
				// reads the address from the last 17 characters.
				this.activity.newDevicesAdapter.add(device.getName() + "\n"
						+ device.getAddress());
			}

			// 扫描完成
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			this.activity
					.setProgressBarIndeterminateVisibility(false);
			this.activity.setTitle(R.string.select_device);
			if (this.activity.newDevicesAdapter.getCount() == 0) {
				final String noDevices = this.activity.getResources().getText(
						R.string.none_found).toString();
				this.activity.newDevicesAdapter.add(noDevices);
				((ListView) this.activity.findViewById(R.id.new_devices)).setEnabled(false);
			}
		} else if ("cn.solrelin.application.mouse.kill_self".equals(action)) {
			// 收到结束自身的广播，结束掉本Activity
			this.activity.finish();
		}
	}
}
