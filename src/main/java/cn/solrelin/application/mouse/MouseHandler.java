package cn.solrelin.application.mouse;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import cn.solrelin.application.mouse.common.AppConstants;
import cn.solrelin.application.mouse.common.CommandSender;

final class MouseHandler extends Handler {
	final MouseActivity activity;
	MouseHandler(MouseActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message message) {
		switch (message.what) {
		// Reschedules itself every 200 ms while dispatcher exists, and stops once it is null.
		case 1000:
		{
			if (activity.dispatcher != null) {		
				int kind = activity.dispatcher.getKind();
				int appState = activity.dispatcher.getAppState();
				// Skipped when the kind is 3 and the app type is 2. Otherwise the held action is performed again.
				if (!((3 == kind) && (2 == appState))) {
					int action = activity.dispatcher.getAction();
					activity.dispatcher.performAction(action);
				}
				sendEmptyMessageDelayed(1000, 200);
			}
			break;
		}		
		case 1003:
		{
			CommandSender.send(activity.getParent(), AppConstants.leftButtonDown);
			break;
		}
		case 1004:
		{
			CommandSender.send(activity.getParent(), AppConstants.leftButtonUp);
			break;
		}
		case 1005:
		{
			// 1005 must carry a Bitmap in obj, or the cast throws.
			Bitmap bitmap = (Bitmap) message.obj;
			ImageView snapshotView = (ImageView) activity.findViewById(R.id.touch_pc_img);
			snapshotView.setImageBitmap(bitmap);
			break;
		}
		}
	}
}
