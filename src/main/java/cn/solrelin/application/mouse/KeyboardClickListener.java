/*
 * Handles the keyboard screen's buttons by view id. Send forwards the typed text to the parent
 * activity as a packet. Back asks the main handler to switch tabs. The two arrows scroll the key
 * strip by one full width. Unknown ids do nothing.
 */
package cn.solrelin.application.mouse;

import android.view.View;
import android.widget.EditText;

import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.HorizontalScrollViewWithListener;
import cn.solrelin.application.mouse.common.Packet;

final class KeyboardClickListener implements View.OnClickListener {
	final KeyboardActivity activity;
	KeyboardClickListener(KeyboardActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {		
		switch (view.getId()) {
	    case R.id.send:
	    {
	    	EditText editText = (EditText) activity.findViewById(R.id.edit);
	    	String content = editText.getText().toString();
	    	// The box is cleared after the text is read, so each press sends only what was typed
	    	// since the last send, even an empty string.
	    	editText.setText("");
	    	
	      	Packet packet = new Packet(1025, 0);
	      	packet.setPayloadText(content, "UTF-16LE");
	      	CommandSender.send(activity.getParent(), packet.toBytes());	
	      	break;
		}
		case R.id.to_back:
	    {
		 	MainActivity parent = ((MainActivity) activity.getParent());
			// Message 1008 makes MainHandler toggle between the mouse and keyboard tabs; the cast
			// requires the parent to be a MainActivity.
			parent.handler.sendEmptyMessage(1008);
			break;
	   }
	   case R.id.keyboard_scroll_left:
	   {
			HorizontalScrollViewWithListener keyboard = 
				(HorizontalScrollViewWithListener) activity.findViewById(R.id.keyboard_scroll);
			// Scrolling by the view's own width moves the strip one visible screen of keys at a
			// time.
			int moveInter = keyboard.getWidth();
			keyboard.scrollBy(-moveInter, 0);
			break;
		}	
		case R.id.keyboard_scroll_right:
		{
			HorizontalScrollViewWithListener keyboard = 
				(HorizontalScrollViewWithListener) activity.findViewById(R.id.keyboard_scroll);
			int moveInter = keyboard.getWidth();
			keyboard.scrollBy(moveInter, 0);
			break;
		}
		default:
		{
		}
	 }
  }
}
