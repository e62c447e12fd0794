/*
 * Keeps the title bar text in step with Wi-Fi: on a network-state broadcast it shows the connected
 * network's SSID, shortened if long, and otherwise the connection tab's label. Wi-Fi on/off
 * broadcasts are received but change nothing.
 */
package cn.solrelin.application.mouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

// 监听WIFI相关状态的广播接收器
final class WifiStateReceiver extends BroadcastReceiver {
    
    final ConnectActivity activity;
    
    WifiStateReceiver(ConnectActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);
            // Each Wi-Fi state goes to an empty case, so this branch has no effect.
            switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                // WIFI已开启
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                // WIFI正在开启
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                // WIFI已关闭
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                // WIFI正在关闭
                break;
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo netInfo = (NetworkInfo) intent.getExtras().get(
                    WifiManager.EXTRA_NETWORK_INFO);
            String wifiSSID = null;
            // wifiSSID stays null unless the network reports CONNECTED, and every other state
            // falls back to the label below.
            if (netInfo != null) {
                if (NetworkInfo.State.CONNECTED == netInfo.getState()) {
                    // WIFI已连接成功，取得网络名称
                    WifiManager wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifiManager.getConnectionInfo();
                    wifiSSID = info.getSSID();
                    if (wifiSSID != null) {
                        // Names longer than 15 characters keep their first 15 plus two dots, so a
                        // 20-character SSID is shown as 17 characters.
                        if (wifiSSID.length() > 15) {
                            wifiSSID = wifiSSID.substring(0, 15) + "..";
                        }
                    } else {
                        wifiSSID = activity.getString(R.string.tab_connection);
                    }
                }
            }
            if (wifiSSID == null) {
                wifiSSID = activity.getString(R.string.tab_connection);
            }
            // The title view is looked up on each broadcast, so the activity's layout must contain
            // title_view_title.
            TextView pcnameTxt = (TextView) activity.findViewById(R.id.title_view_title);
            pcnameTxt.setText(wifiSSID);
        }
    }
    
}
