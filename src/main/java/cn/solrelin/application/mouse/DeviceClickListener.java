/*
 * Handles a tap on a found Bluetooth device row. It stops discovery, takes the MAC address from
 * the row text and writes it into the add-connection form held by the activity's shared
 * dialogView. It then shows that form in a new Dialog and stores the dialog on the view under
 * tag_view, so code that holds the view can reach the dialog.
 */
package cn.solrelin.application.mouse;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

/**
 * @class：DeviceClickListener
 * @ClassDescription: DeviceListActivity类的蓝牙连接列表的条目点击监听类。
 */
final class DeviceClickListener implements AdapterView.OnItemClickListener {

	/**
	 * 指定DeviceListActivity类的对象
	 */
	final DeviceListActivity activity;

	DeviceClickListener(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> av, View v, int position, long id) {
		this.activity.bluetoothAdapter.cancelDiscovery();

		// 获取设备的MAC地址，即条目文字的最后17个字符。
		final String info = ((TextView) v).getText().toString();
		// A MAC address such as 00:11:22:33:44:55 has 17 characters, and DeviceDiscoveryReceiver
		// builds each row as the name, a newline and the address, so the last 17 characters are
		// the address. The row text must be at least 17 characters long.
		final String address = info.substring(info.length() - 17);

		// A view can have only one parent, and setContentView below fails for a view that still
		// has one. So the shared view is first detached from the dialog it was last shown in, and
		// both of its tags are cleared.
		final ViewGroup parent = (ViewGroup) this.activity.dialogView.getParent();
		if (parent != null) {
			parent.removeView(this.activity.dialogView);
			this.activity.dialogView.setTag(R.string.tag_obj, null);
			this.activity.dialogView.setTag(R.string.tag_view, null);
		}
		// 在添加窗口显示MAC地址。
		final EditText editText = (EditText) this.activity.dialogView
				.findViewById(R.id.add_conn_bluetooth);
		editText.setText(address);

		// 将Dialog对象放入View中
		final Dialog dialog = new Dialog(this.activity);
		// The dialog is shown before its background and content are set. ColorDrawable(0) makes
		// the window background fully transparent, so only the form's own layout is drawn.
		dialog.show();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(this.activity.dialogView);
		// 将要用到的Dialog对象设置到View的Tag属性中
		this.activity.dialogView.setTag(R.string.tag_view, dialog);
	}
}
