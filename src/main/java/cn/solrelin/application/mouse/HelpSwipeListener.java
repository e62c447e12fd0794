package cn.solrelin.application.mouse;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ImageSwitcher;

/**
 * Swipe navigation for the help pages. The down x is kept in StartActivity.downX.
 */
final class HelpSwipeListener implements View.OnTouchListener {
	final StartActivity a;

	HelpSwipeListener(StartActivity startActivity) {
		a = startActivity;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		boolean processed = true;
		int type = event.getAction();
		int count = event.getPointerCount();
		// Multi-touch is ignored but still consumed.
		if (count <= 1) {
			switch (type & 0xff) {
			case MotionEvent.ACTION_DOWN:
				a.downX = (int) event.getX();
				break;
			case MotionEvent.ACTION_UP:
				ImageSwitcher helpSwitcher = (ImageSwitcher) view;
				int pos = (int) event.getX();
				SharedPreferences pref = a.getPreferences(Context.MODE_PRIVATE);
				AnimationSet in, out;
				// a swipe to the right goes back one page
				if ((pos - a.downX) > 50) {
					a.helpIndex--;
					in = a.fadeInLeftAnim;
					out = a.fadeOutLeftAnim;
				} else {
					// Any other lift, including a tap, advances one page.
					a.helpIndex++;
					in = a.fadeInRightAnim;
					out = a.fadeOutRightAnim;
				}
				helpSwitcher.setInAnimation(in);
				helpSwitcher.setOutAnimation(out);

				// Going before the first page clamps to 0 without changing the image. Going past
				// the last page sets the flag once and posts 1000.
				if (a.helpIndex >= 0) {
					if (a.helpIndex < a.helpImages.length) {
						helpSwitcher.setImageResource(a.helpImages[a.helpIndex]);
					} else if (!pref.getBoolean("pref_help_start", false)) {
						pref.edit().putBoolean("pref_help_start", true).commit();
						a.handler.sendEmptyMessage(1000);
					}
				} else {
					a.helpIndex = 0;
				}
				// Reset so the next gesture starts from its own down event.
				a.downX = 0;
				break;
			}
		}
		return processed;
	}
}
