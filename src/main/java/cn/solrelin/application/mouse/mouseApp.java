/*
 * Holds the app-wide current connection and a connected flag, puts a state check in front of sends
 * to a connection, and on first launch converts the stored size and colour preferences from
 * strings to ints.
 */
package cn.solrelin.application.mouse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import cn.solrelin.application.mouse.connection.ConnectionManager;

public class mouseApp extends Application {
    public ConnectionManager connection = null;
    public boolean connected = false;
    
    /**
     * Any state other than 0 counts as connected. A null connection or state 0 shows a
     * not-connected toast, and null or empty data is skipped without notice.
     */
    private void sendChecked(ConnectionManager connection, byte[] data) {
        // 连接状态
        boolean isConnected = connection != null
                && connection.getState() != 0;
        // 发送数据
        if (isConnected) {
            // 发送数据
            if (data != null && data.length > 0) {
                connection.write(data);
            }
        }
        // 未连接
        else {
            Toast.makeText(getApplicationContext(), R.string.not_connected,
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    public final void disconnect() {
        connected = false;
        connection = null;
    }

    public final void sendTo(ConnectionManager connection, byte[] data) {
        sendChecked(connection, data);
    }
    
    public final void send(byte[] data) {
        sendChecked(connection, data);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences appConfig = getSharedPreferences(
                "cn.solrelin.application.mouse_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor config = appConfig.edit();
        // The flag makes the conversion run once; afterwards both keys hold ints, which getString
        // could no longer read.
        if (!appConfig.getBoolean("pre_key_init_version_1_1", false)) {
            // 版本1.1之前的尺寸设置，步伐为5
            int psize = Integer.parseInt(appConfig.getString(
                    "pre_key_ppt_size", "20"));
            // The old value, counted in steps of 5, becomes an index capped at 5: 20 gives 2, 35
            // gives 5, and 40 would give 6 but is capped to 5.
            psize = (psize / 5 - 2) >= 6 ? 5 : (psize / 5 - 2);
            config.remove("pre_key_ppt_size");
            config.putInt("pre_key_ppt_size", psize);
            // 版本1.1之前的颜色设置
            int pcolor = Integer.parseInt(appConfig.getString("pre_key_ppt_color", "0"));
            config.remove("pre_key_ppt_color");
            config.putInt("pre_key_ppt_color", pcolor);
            config.putBoolean("pre_key_init_version_1_1", true);
            config.commit();
        }
    }
    
}
