package cn.solrelin.application.mouse;

import android.os.CountDownTimer;

// Shows the toast again every second for nine seconds, then drops it.
final class PopupHideTimer extends CountDownTimer {
	final ConnectHandler owner;

	PopupHideTimer(ConnectHandler connecthandler) {
		super(9000L, 1000L);
		owner = connecthandler;
	}

	@Override
	public final void onFinish() {
		owner.activity.toast = null;
	}

	@Override
	public final void onTick(long millisUntilFinished) {
		// Ticks allow a null toast. onFinish drops the reference without dismissing it.
		if (owner.activity.toast != null)
			owner.activity.toast.show();
	}
}
