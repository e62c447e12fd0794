/*
 * Applies UI changes to the main activity for numbered messages. 1000, 1001 and 1006 check a radio
 * button. 1008 cycles the tab mode and switches the tab host. 1003 and 1004 report the sliding
 * view opening or closing. 1010 and 1009 hide or show the switcher and tab background. Unknown
 * codes are ignored.
 */
package cn.solrelin.application.mouse;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.solrelin.application.mouse.common.SlidingViewSwitcher;

final class MainHandler
	extends Handler {
	final MainActivity activity;
	MainHandler(MainActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message message) {
	    // Defaults to the mouse tab string; only the 1008 case reads tabTag.
	    int tabTag = R.string.tab_mouse;
	    
	    TabMode newTabModel = null;
	    
		switch (message.what) {
		case 1000:
		{
			MainActivity.checkRadioButton(activity, R.id.main_connection);
			break;
		}
		case 1001:
		{
			MainActivity.checkRadioButton(activity, R.id.main_mouse);
			break;
		}
		
		case 1008: 
		{	
			// Trace for 1008: null or KEYBOARD moves to MOUSE with the mouse tag, and MOUSE moves
			// to KEYBOARD with the board tag.
			if (null == activity.tabMode) {
				newTabModel = TabMode.MOUSE;
			} else if (activity.tabMode == TabMode.MOUSE) {
				newTabModel = TabMode.KEYBOARD;
				tabTag = R.string.tab_board;
			} else if (activity.tabMode == TabMode.KEYBOARD) {
				newTabModel = TabMode.MOUSE;
			} else {
				newTabModel = activity.tabMode;
				tabTag = 0;
			}
			
			activity.tabMode = newTabModel;
			activity.tabHost.setCurrentTabByTag(activity.getString(tabTag));				
			
			break;
		}
		case 1003:
		{
			SlidingViewSwitcher slidingView =
				(SlidingViewSwitcher) activity.findViewById(R.id.main_switcher);
			activity.onSlidingOpened(slidingView);
			break;
		}
		case 1004:
		{
			SlidingViewSwitcher slidingView =
				(SlidingViewSwitcher) activity.findViewById(R.id.main_switcher);
			activity.onSlidingClosed(slidingView);
			break;
		}
		case 1005:
		{
			// Re-checks the last remembered radio button, and skips the call when none has been
			// stored yet.
			if (activity.currentRadioButton != null) {
				activity.currentRadioButton.setChecked(true);
			}
			break;
		}
		case 1010: 
		{
			activity.findViewById(R.id.main_switcher).setVisibility(View.GONE);
			activity.findViewById(R.id.main_tab_bg).setVisibility(View.GONE);
			break;
		}
		case 1009: 
		{
			activity.findViewById(R.id.main_switcher).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.main_tab_bg).setVisibility(View.VISIBLE);
			break;
		}
		case 1006:
		{
			MainActivity.checkRadioButton(activity, R.id.main_help);
			break;
		}
		case 1007:
		{
			activity.helpLayer.setVisibility(View.VISIBLE);
			break;
		}		
		default:
		{
		}
	  }
  }
}
