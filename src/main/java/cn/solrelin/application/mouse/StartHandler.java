/*
 * Handles message 1000. On a first run with help images, it shows the help switcher and the start
 * radio group and attaches the checked listener. When there are no help images, or the
 * "pref_help_start" preference is already set, it enters the main screen.
 */
package cn.solrelin.application.mouse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioGroup;

final class StartHandler extends Handler {
	
	final StartActivity activity;

	StartHandler(StartActivity startActivity) {
		super();
		activity = startActivity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1000: {
			SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
			int count = activity.helpImages.length;
			boolean isFirst = !pref.getBoolean("pref_help_start", false);
			if (count > 0 && isFirst) {
				// Visibility 0 is View.VISIBLE.
				activity.helpSwitcher.setVisibility(0);
				RadioGroup layout = (RadioGroup) activity.findViewById(R.id.start_layout);
				layout.setVisibility(0);
				layout.setOnCheckedChangeListener(activity.checkedListener);
			} else {
				StartActivity.enterMain(activity);
			}
		}
			break;
		default:
			break;
		}
	}
}
