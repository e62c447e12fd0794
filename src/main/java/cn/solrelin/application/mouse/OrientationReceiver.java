/*
 * On an orientation broadcast, rebuilds the qwert and symbol keyboards from their XML layouts,
 * then puts back the layout that was showing with the current modifier state applied.
 */
package cn.solrelin.application.mouse;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;

import cn.solrelin.application.mouse.common.ModifierKeyboard;

final class OrientationReceiver extends BroadcastReceiver {
	final KeyboardActivity activity;
	OrientationReceiver(KeyboardActivity activity) {
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		
		if ("cn.solrelin.application.mouse.action_orientation".equals(action)) {
			int orientation = bundle.getInt("cn.solrelin.application.mouse.intent_orientation");
	        KeyboardView keyboardView =
	            (KeyboardView) activity.findViewById(R.id.keyboard_view);
	        ModifierKeyboard currentKeyboard =
	            (ModifierKeyboard) keyboardView.getKeyboard();
	        
	        Application application = activity.getApplication();
	        activity.qwertKeyboard = new ModifierKeyboard(application, R.xml.qwert);
	        activity.symbolKeyboard = new ModifierKeyboard(application, R.xml.symbol);
	        
	        // The alternate labels come from symbolShiftKeyboard, which is not rebuilt here and
	        // must already be set.
	        activity.symbolKeyboard.setAlternateLabels(activity.symbolShiftKeyboard.getKeys());
	        ModifierKeyboard nextKeyboard;
	        // Layouts are matched by layout id rather than object identity, because the old
	        // instances were just replaced. Any other layout, such as the shifted symbols, keeps
	        // its old object.
	        if (currentKeyboard.getLayoutId() == activity.qwertKeyboard.getLayoutId()) {
	        	nextKeyboard = activity.qwertKeyboard;
	        } else if (currentKeyboard.getLayoutId() == activity.symbolKeyboard.getLayoutId()) {
	        	nextKeyboard = activity.symbolKeyboard;
	        } else {
	        	nextKeyboard = currentKeyboard;
	        }
	        
	        // Modifiers from keyMapper are applied before setKeyboard, so modifiers that are
	        // already held carry over to the rebuilt keyboard.
	        nextKeyboard.applyModifiers(activity.keyMapper.getModifiers());
	        keyboardView.setKeyboard(nextKeyboard);
		}
	}
}
