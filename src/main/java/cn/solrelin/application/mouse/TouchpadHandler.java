/*
 * Turns touches on the touch pad into mouse commands, handling events with at most two pointers. A
 * pointer that goes down inside bounds becomes the primary one and posts 1003 to the activity's
 * handler, and its lift or a cancel posts 1004. A pointer going down elsewhere becomes the
 * secondary one, whose moves are scaled by mouseSensitivity and sent as code 512 packets of
 * relative dx and dy. A pointer id of -1 means no pointer holds that role, and lastX and lastY
 * hold the secondary pointer's last sent position.
 */
package cn.solrelin.application.mouse;

import android.graphics.Rect;
import android.view.MotionEvent;

import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.Packet;

final class TouchpadHandler {
	final MouseActivity activity;
	private int secondaryPointerId;
	private int primaryPointerId;
	private int lastX;
	private int lastY;
	private final Rect bounds;

	public TouchpadHandler(MouseActivity activity, Rect bounds) {
		this.activity = activity;
		secondaryPointerId = -1;
		primaryPointerId = -1;
		lastX = 0;
		lastY = 0;
		this.bounds = bounds;
	}

	public final boolean handleTouch(MotionEvent event) {
		int count = event.getPointerCount();
		int action = event.getAction();

		int motionFlags = action & 0xff;
		int index = event.getActionIndex();
		int pointerId = event.getPointerId(index);

		int xPos = (int) event.getX(index);
		int yPos = (int) event.getY(index);

		boolean handled = true;
		
		// Events with three or more pointers are skipped but still returned as handled.
		if (count <= 2) {
			// pointer down/up fold onto ACTION_DOWN/ACTION_UP
			switch (motionFlags % 5) {
			// Example: ACTION_POINTER_DOWN (5) gives 5 % 5 = 0, and ACTION_POINTER_UP (6) gives 1.
			case MotionEvent.ACTION_DOWN:
				
				if (bounds.contains(xPos, yPos)) {
					this.primaryPointerId = pointerId;
					activity.handler
							.sendEmptyMessage(1003);
				} else {
					// Another down outside bounds replaces the secondary id and resets the
					// reference position.
					secondaryPointerId = pointerId;
					
					this.lastX = xPos;
					this.lastY = yPos;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (-1 != secondaryPointerId) {
					int moveIndex = event.findPointerIndex(secondaryPointerId);
					// findPointerIndex gives -1 when the secondary pointer is not in this event.
					if (moveIndex < 0)
						break;

					float sensitive = activity.mouseSensitivity;

					int moveX = (int) event.getX(moveIndex);
					int moveY = (int) event.getY(moveIndex);

					// Example: sensitivity 1.5, moving 10 right and 4 up gives dx 15 and dy -6.
					int dx = (int) ((moveX - this.lastX) * sensitive);
					int dy = (int) ((moveY - this.lastY) * sensitive);

					// dx in the high 16 bits, dy in the low 16 bits
					long eventData = ((long) (dx << 16) | (dy & 0xffff)) & 0xffffffffL;

					// For dx 15 and dy -6: 0xF0000 | 0xFFFA gives data 0x000FFFFA.
					Packet packet = new Packet(512, eventData);
					
					CommandSender.send(activity.getParent(), packet.toBytes());
					
					// Updated only after sending, so each packet carries the change since the
					// previous one.
					lastX = moveX;
					lastY = moveY;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (pointerId == primaryPointerId) {
					this.primaryPointerId = -1;
					activity.handler
							.sendEmptyMessage(1004);
				} else if (pointerId == secondaryPointerId) {
					// Lifting the secondary pointer just stops movement; no message is posted.
					secondaryPointerId = -1;

				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// The gesture is taken away: a held button is let go, as a lift would.
				if (-1 != primaryPointerId) {
					primaryPointerId = -1;
					activity.handler.sendEmptyMessage(1004);
				}
				secondaryPointerId = -1;
				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;

			}
		}
		// Always true, so the caller treats every event as consumed.
		return handled;
	}
}
