package cn.solrelin.application.mouse;

import android.os.CountDownTimer;

// Shows the popup again every second for nine seconds, then drops it.
final class PopupHideTimer extends CountDownTimer {
	final ConnectHandler owner;

	PopupHideTimer(ConnectHandler connecthandler) {
		super(9000L, 1000L);
		owner = connecthandler;
	}

	@Override
	public final void onFinish() {
		owner.activity.popup = null;
	}

	@Override
	public final void onTick(long millisUntilFinished) {
		// Ticks allow a null popup. onFinish drops the reference without dismissing it.
		if (owner.activity.popup != null)
			owner.activity.popup.show();
	}
}
