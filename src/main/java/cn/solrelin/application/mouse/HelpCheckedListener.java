package cn.solrelin.application.mouse;

import android.view.animation.Animation;
import android.widget.RadioButton;
import android.widget.RadioGroup;

final class HelpCheckedListener implements RadioGroup.OnCheckedChangeListener {
	final StartActivity a;

	HelpCheckedListener(StartActivity startActivity) {
		a = startActivity;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		Animation anim = a.scaleTwiceAnim;
		// The checked id must belong to a button inside this group, or b is null.
		RadioButton b = (RadioButton) group.findViewById(checkedId);
		b.startAnimation(anim);
	}
}
