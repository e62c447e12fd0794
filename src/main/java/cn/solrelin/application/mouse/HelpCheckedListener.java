package cn.solrelin.application.mouse;

import android.view.animation.Animation;
import android.widget.RadioButton;
import android.widget.RadioGroup;

final class HelpCheckedListener implements RadioGroup.OnCheckedChangeListener {
	final StartActivity activity;

	HelpCheckedListener(StartActivity startActivity) {
		activity = startActivity;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		Animation anim = activity.scaleTwiceAnim;
		// The checked id must belong to a button inside this group, or button is null.
		RadioButton button = (RadioButton) group.findViewById(checkedId);
		button.startAnimation(anim);
	}
}
