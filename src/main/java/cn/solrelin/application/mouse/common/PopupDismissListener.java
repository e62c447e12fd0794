/*
 * Touch interceptor for AnchoredPopup. It closes the popup's window on ACTION_OUTSIDE and consumes
 * that event. Every other event returns false, so the popup handles it as usual.
 */
package cn.solrelin.application.mouse.common;

import android.view.MotionEvent;
import android.view.View;

final class PopupDismissListener implements View.OnTouchListener 
{
	final AnchoredPopup popup;
	
	PopupDismissListener(AnchoredPopup popup) 
	{
		this.popup = popup;
	}

	public final boolean onTouch(View view, MotionEvent event) 
	{
		int action = event.getAction();
		boolean result = false;
		switch (action)
		{
			case MotionEvent.ACTION_OUTSIDE:
			{
				popup.popupWindow.dismiss();
				result = true;
				break;
			}
		}
		return result;
	}

}
