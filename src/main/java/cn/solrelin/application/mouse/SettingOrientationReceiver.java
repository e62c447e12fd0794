/*
 * Adjusts two spacer views in the size and colour settings views when an orientation broadcast
 * arrives carrying the new orientation as an int extra.
 */
package cn.solrelin.application.mouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

// 方向变化检测的广播接收器。
final class SettingOrientationReceiver extends BroadcastReceiver {
    
    final CustomSettingActivity activity;
    
    SettingOrientationReceiver(CustomSettingActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        // Other actions are ignored, and the extras bundle is read only for this action.
        if ("cn.solrelin.application.mouse.action_orientation".equals(action)) {
            int orientation = bundle
                    .getInt("cn.solrelin.application.mouse.intent_orientation");
            boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Landscape makes the spacers INVISIBLE so they still take up room; any other
            // orientation makes them GONE so the layout closes up.
            int visibility = landscape ? View.INVISIBLE : View.GONE;
            activity.sizeView.findViewById(R.id.radio_size_space)
                    .setVisibility(visibility);
            activity.colorView.findViewById(R.id.radio_color_space)
                    .setVisibility(visibility);
        }
    }
    
}
