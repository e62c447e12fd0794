/*
 * Steps through the help images on StartActivity by horizontal swipes. A down records x. An up
 * compares the distance moved, moves helpIndex back or forward, sets matching fade animations and
 * shows the image. Moving past the last image, while the "pref_help_start" preference is still
 * unset, sets it and posts message 1000 to the activity's handler.
 */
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
	final StartActivity activity;

	HelpSwipeListener(StartActivity startActivity) {
		activity = startActivity;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		boolean processed = true;
		int type = event.getAction();
		int count = event.getPointerCount();
		// Events with two or more pointers are skipped but still reported as handled.
		if (count <= 1) {
			switch (type & 0xff) {
			case MotionEvent.ACTION_DOWN:
				activity.downX = (int) event.getX();
				break;
			case MotionEvent.ACTION_UP:
				ImageSwitcher helpSwitcher = (ImageSwitcher) view;
				int pos = (int) event.getX();
				SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
				AnimationSet in, out;
				// a swipe to the right goes back one page
				if ((pos - activity.downX) > 50) {
					activity.helpIndex--;
					in = activity.fadeInLeftAnim;
					out = activity.fadeOutLeftAnim;
				} else {
					// Any up that is not a rightward move of more than 50 pixels advances,
					// including a plain tap.
					activity.helpIndex++;
					in = activity.fadeInRightAnim;
					out = activity.fadeOutRightAnim;
				}
				helpSwitcher.setInAnimation(in);
				helpSwitcher.setOutAnimation(out);

				// A negative index is clamped back to 0. Past the end it keeps growing: with 3
				// images, index 4 needs two backward swipes before image 2 shows again.
				if (activity.helpIndex >= 0) {
					if (activity.helpIndex < activity.helpImages.length) {
						helpSwitcher.setImageResource(activity.helpImages[activity.helpIndex]);
					} else if (!pref.getBoolean("pref_help_start", false)) {
						pref.edit().putBoolean("pref_help_start", true).commit();
						activity.handler.sendEmptyMessage(1000);
					}
				} else {
					activity.helpIndex = 0;
				}
				// Cleared after each up so the next gesture starts from a new down.
				activity.downX = 0;
				break;
			}
		}
		return processed;
	}
}
