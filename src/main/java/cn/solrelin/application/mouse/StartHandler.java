package cn.solrelin.application.mouse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioGroup;

/**
 * Handles message 1000, which chooses between showing the help pages and moving on.
 */
final class StartHandler extends Handler {
	
	final StartActivity a;

	StartHandler(StartActivity startActivity) {
		super();
		a = startActivity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1000: {
			SharedPreferences pref = a.getPreferences(Context.MODE_PRIVATE);
			int count = a.helpImages.length;
			// Help shows only if pages exist and the flag is unset. Otherwise the next activity
			// starts at once.
			boolean isFirst = !pref.getBoolean("pref_help_start", false);
			if (count > 0 && isFirst) {
				// 0 is View.VISIBLE.
				a.helpSwitcher.setVisibility(0);
				RadioGroup layout = (RadioGroup) a.findViewById(R.id.start_layout);
				layout.setVisibility(0);
				layout.setOnCheckedChangeListener(a.checkedListener);
			} else {
				StartActivity.enterMain(a);
			}
		}
			break;
		default:
			break;
		}
	}
}
