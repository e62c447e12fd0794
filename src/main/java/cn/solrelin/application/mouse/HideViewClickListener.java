package cn.solrelin.application.mouse;

import android.view.View;

/**
 * @class：HideViewClickListener
 * @ClassDescription: DeviceListActivity类的按钮点击监听类，点击后隐藏该按钮。
 */
final class HideViewClickListener implements View.OnClickListener {

	/**
	 * 指定DeviceListActivity类的对象
	 */
	final DeviceListActivity activity;

	HideViewClickListener(DeviceListActivity activity) {
		this.activity = activity;
	}

	/**
	 * 实现点击事件处理接口的方法，实际的响应实现
	 */
	@Override
	public final void onClick(View v) {
		// Discovery starts first; GONE also frees the button's layout space.
		DeviceListActivity.doDiscovery(activity);
		v.setVisibility(View.GONE);
	}
}
