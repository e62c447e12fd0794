/*
 * Reacts to the touch-mode radio group by updating the mouse activity's mouseMode, presenting and
 * modeButtonId fields. When the pen state changes, it sends the pen on or off command to the
 * parent. It also shows a message about that change when showDescription is set.
 */
package cn.solrelin.application.mouse;

import android.widget.RadioGroup;

import cn.solrelin.application.mouse.common.AppConstants;
import cn.solrelin.application.mouse.common.CommandSender;

final class ModeChangeListener implements RadioGroup.OnCheckedChangeListener {
	final MouseActivity activity;
	
	ModeChangeListener(MouseActivity activity) {
		this.activity = activity;		
	}
	
    public final void onCheckedChanged(RadioGroup radioGroup,
    					int checkedId) {
    	byte[] bytes = null;
    	// takeMsg stays 0 unless a pen command is chosen; it is only set together with bytes.
    	int takeMsg = 0;
    	
    	switch (checkedId) 
    	{
    	case R.id.touch_mode_mouse:
    	{	
			// Only the mouse and demonstrate buttons are stored in modeButtonId, never drawing, so
			// the draw_exit broadcast restores the mode used before drawing.
			activity.modeButtonId = checkedId;
			
    		if (activity.presenting) {
    			bytes = AppConstants.penOff;	// 关闭画笔		
    			activity.presenting = false;
    			takeMsg = R.string.mouse_pop_ppt_pen_close;
    		} else {
    			bytes = null;
    		}
    		
    		activity.mouseMode = true;
    
    		break;
    	}
    	case R.id.touch_mode_demonstrate:
    	{
       		activity.modeButtonId = checkedId;
       		
    		if (activity.presenting) {
    			bytes = AppConstants.penOff;	// 关闭画笔  		
    			activity.presenting = false;
    			takeMsg = R.string.mouse_pop_ppt_pen_close;
    		}    		
    		
    		activity.mouseMode = false;
    		break;
    	}
    	case R.id.touch_mode_drawing:
    	{
    		// The presenting flag stops repeats: checking drawing sends penOn only when the pen is
    		// off, and both other modes send penOff only when it is on.
    		if (!activity.presenting) {
    			bytes = AppConstants.penOn;	// 打开画笔   			
    			activity.presenting = true;
    			takeMsg = R.string.mouse_pop_ppt_pen_open;
    		}
    		
    		activity.mouseMode = true;   		
    	    break;
    	}
    	}    	
    
    	// A null bytes value means the pen state did not change, so nothing is sent and no message
    	// is shown.
    	if (bytes != null) {
      		CommandSender.send(activity.getParent(), bytes);
      		if (activity.showDescription && 0 != takeMsg) {
      			CommandSender.showMessage(activity.getParent(), activity.getString(takeMsg));
      		}
    	}
    
    	// While drawExitPending is set, leftButtonUp goes out on every change, even when no pen
    	// command was sent.
    	if (activity.drawExitPending) {
    		CommandSender.send(activity.getParent(), AppConstants.leftButtonUp);
    	}
    }  
}
