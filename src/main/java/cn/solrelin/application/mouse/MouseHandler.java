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
		// Reschedules itself every 200 ms while touchController exists, and stops once it is null.
		case 1000:
		{
			if (activity.touchController != null) {		
				int extra = activity.touchController.getMode();
				int orientation = activity.touchController.getState();
				// Skipped when mode is 3 and state is 2. Otherwise the time is written back.
				if (!((3 == extra) && (2 == orientation))) {
					int time = activity.touchController.getTime();
					activity.touchController.setTime(time);
				}
				sendEmptyMessageDelayed(1000, 200);
			}
			break;
		}		
		case 1003:
		{
			CommandSender.send(activity.getParent(), AppConstants.cmdPacket529);
			break;
		}
		case 1004:
		{
			CommandSender.send(activity.getParent(), AppConstants.cmdPacket530);
			break;
		}
		case 1005:
		{
			// 1005 must carry a Bitmap in obj, or the cast throws.
			Bitmap localBitmap = (Bitmap) message.obj;
			ImageView localImageView = (ImageView) activity.findViewById(R.id.touch_pc_img);
			localImageView.setImageBitmap(localBitmap);
			break;
		}
		}
	}
}
