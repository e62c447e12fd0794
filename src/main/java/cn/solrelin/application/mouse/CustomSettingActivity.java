/*
 * Drives a settings screen that runs inside a parent MainActivity (reached through getParent())
 * and keeps its state in the shared preferences file "cn.solrelin.application.mouse_preferences".
 * onCreate wires every row to onClick, inflates the content views for the size, colour and
 * seek-bar dialogs, and prepares one confirmation view that all ask dialogs reuse. onResume
 * registers the broadcast receiver and the preference listener, then fills every row from the
 * stored values; onPause must undo both registrations. A click either toggles a boolean
 * preference, which onSharedPreferenceChanged then reflects in the row, or sends command bytes
 * through CommandSender, or posts a numeric message to the parent's handler.
 */
package cn.solrelin.application.mouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.solrelin.application.mouse.connection.ConnectionManager;
import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.AppConstants;
import cn.solrelin.application.mouse.common.Packet;

public class CustomSettingActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener,View.OnClickListener,RadioGroup.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener{

	/**
	 * Registered with the orientation action filter in onResume and unregistered in onPause, so it
	 * is only active while the screen is in the foreground.
	 */
	private BroadcastReceiver orientationReceiver = new SettingOrientationReceiver(this);
	
	/**
	 * Attached in onCreate to every radio button (the odd children) in both the size group and the
	 * colour group.
	 */
	private View.OnClickListener radioListener = new CustomDialogCancelListener(this);
	/**
	 * Inflated once in onCreate with no parent and used as dialog content for the whole life of
	 * the activity; onResume sets their checked buttons and spacer visibility.
	 */
	View sizeView,colorView;
	AlertDialog sizeDialog,colorDialog;
	private AlertDialog smartDialog;
	View smartView;
	/**
	 * One view shared by every confirmation dialog; showAskDialog stores the dialog currently
	 * showing it under tag_view and the action value under tag_obj, and the positive and negative
	 * handlers in onClick read both back.
	 */
	private View askDialogView;
	
	@Override
	public void onCheckedChanged(RadioGroup group,int checkedId) {
		// The chosen group decides the preference key, and the button's tag, parsed as an int,
		// becomes the stored value; a tag of "2" in the size group commits
		// putInt("pre_key_ppt_size", 2). onResume reads that number back as a button index, so
		// each tag must match its button's position among the buttons. A tag that is not a number
		// throws NumberFormatException before the key is checked.
		RadioButton rb = (RadioButton) group.findViewById(checkedId);
		String key = null;
		int rid = group.getId();
		switch (rid) {
		case R.id.radio_size_parent:
			key = "pre_key_ppt_size";
			break;
		case R.id.radio_color_parent:
			key = "pre_key_ppt_color";
			break;
		default:
			break;
		}
		SharedPreferences.Editor se = getSharedPreferences("cn.solrelin.application.mouse_preferences", Context.MODE_PRIVATE).edit();
		int value = Integer.parseInt((String)rb.getTag());
		if(key != null) {
			se.putInt(key, value).commit();
		}
	}

	@Override
	public void onClick(View v) {
		// When a case sets buf, those bytes are sent once after the switch; every other case acts
		// on its own inside the switch.
		int id = v.getId();
		byte[] buf = null;
		switch (id) {
		case R.id.setting_conn_discon:{
			ConnectionManager mgr = ((mouseApp)getApplicationContext()).connection;
			// A disconnect is only offered when a connection manager exists and its state is 3 or
			// higher; at lower states the click does nothing.
			if (mgr != null && 3 <= mgr.getState()){
				showAskDialog(id);
			}
			break;
		}
		case R.id.setting_conn_manager:{
			// The cast requires this activity to be hosted by MainActivity; message 1000 is posted
			// to its handler and nothing here waits for the result.
			Handler mh = ((MainActivity)getParent()).handler;
			Message msg = mh.obtainMessage(1000);
			msg.sendToTarget();
			break;
		}
		case R.id.quick_close:
			buf = AppConstants.closeWindow;
			break;
		case R.id.quick_show_desk:
			buf = AppConstants.showDesktop;
			break;
		case R.id.quick_shut_down:
		// Shut down, sleep and reboot are not sent straight away; showAskDialog asks first, and
		// the command leaves only from the positive button.
		case R.id.quick_sleep:
		case R.id.quick_reboot:
			showAskDialog(id);
			break;
		case R.id.quick_silent:
			buf = AppConstants.silent;
			break;
		case R.id.setting_help:{
			Intent in = new Intent(this,HelpActivity.class);
			startActivity(in);
			break;
		}
		case R.id.setting_support_gesture:{
			Handler mh = ((MainActivity)getParent()).handler;
			Message msg = mh.obtainMessage(1007);
			msg.sendToTarget();
			break;
		}
		case R.id.setting_about_us:{
			Intent in = new Intent(this,AboutUsActivity.class);
			startActivity(in);
			break;
		}
		/**
		 * 
		OPERATION
		 */
		case R.id.setting_oper_tab_hidden:
		case R.id.setting_oper_screen:
		case R.id.setting_oper_reconnect:
		case R.id.setting_oper_pc_desc:
		// Stores the opposite of the row's current checkbox under the key kept in the row's tag,
		// without touching the checkbox itself. The checkbox and summary change only when
		// onSharedPreferenceChanged handles that key, so the row tag must equal one of the keys it
		// checks.
		case R.id.setting_ppt_comment:{
			SharedPreferences.Editor se = getSharedPreferences("cn.solrelin.application.mouse_preferences", Context.MODE_PRIVATE).edit();
			CheckBox cb = (CheckBox)v.findViewById(R.id.setting_check);
			se.putBoolean((String)v.getTag(), !cb.isChecked()).commit();
			break;
		}
		case R.id.setting_oper_mouse_smart:{
			if(smartDialog != null) {
				smartDialog.show();
				// The width is changed on the window of the dialog that is already showing and
				// written back with setAttributes, so the dialog stretches across the screen.
				LayoutParams lp = smartDialog.getWindow().getAttributes();
				lp.width = LayoutParams.FILL_PARENT;
				smartDialog.getWindow().setAttributes(lp);
			}
			break;
		}
		case R.id.setting_ppt_size:{
			if(sizeDialog != null) {
				sizeDialog.show();
				LayoutParams lp = sizeDialog.getWindow().getAttributes();
				lp.width = LayoutParams.FILL_PARENT;
				sizeDialog.getWindow().setAttributes(lp);
			}
			break;
		}
		case R.id.setting_ppt_color:{
			if(colorDialog != null) {
				colorDialog.show();
				LayoutParams lp = colorDialog.getWindow().getAttributes();
				lp.width = LayoutParams.FILL_PARENT;
				colorDialog.getWindow().setAttributes(lp);
			}
			break;
		}
		case R.id.ask_dialog_positive:{
			// The dialog is null until showAskDialog has run once. Its stored value is either the
			// disconnect row id, which stops the connection, or a command number such as 533 for
			// shut down, which is wrapped in a Packet with 0L and sent. The dialog is cancelled
			// only after the action has run.
			AlertDialog dialog = (AlertDialog)askDialogView.getTag(R.string.tag_view);
			if(dialog != null) {
				int value = (Integer)askDialogView.getTag(R.string.tag_obj);
				if(value == R.id.setting_conn_discon) {
					ConnectionManager mgr = ((mouseApp)getApplicationContext()).connection;
					if(mgr != null) {
						mgr.requestStop();
					}
				} else {
					Packet p = new Packet(value,0L);
					CommandSender.send(getParent(), p.toBytes());
				}
				dialog.cancel();
			}
			break;
		}
		case R.id.ask_dialog_negative:{
			AlertDialog dialog = (AlertDialog)askDialogView.getTag(R.string.tag_view);
			if(dialog != null) {
				dialog.cancel();
			}
			break;
		}
		default:
			break;
		}
		
		// Only close window, show desktop and silent reach this point; after the bytes go out,
		// message 1005 is posted to the parent.
		if(buf != null) {
			CommandSender.send(getParent(),buf);
			((MainActivity)getParent()).handler.sendEmptyMessage(1005);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_setting);
		// Each id must exist in the custom_setting layout, or setOnClickListener throws on a null
		// view.
		View btnBtm = findViewById(R.id.setting_conn_manager);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.setting_conn_discon);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.quick_close);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.quick_show_desk);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.quick_shut_down);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.quick_sleep);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.quick_reboot);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.quick_silent);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.setting_help);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.setting_support_gesture);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.setting_about_us);
		btnBtm.setOnClickListener(this);
		/**
		 *OPERATION 
		 */
		btnBtm = findViewById(R.id.setting_oper_tab_hidden);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.setting_oper_screen);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.setting_oper_reconnect);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.setting_oper_pc_desc);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.setting_oper_mouse_smart);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.setting_ppt_comment);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.setting_ppt_size);
		btnBtm.setOnClickListener(this);
		btnBtm = findViewById(R.id.setting_ppt_color);
		btnBtm.setOnClickListener(this);
		
		// These are inflated without a parent so that createSettingDialog can later place them in
		// dialogs.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		sizeView = inflater.inflate(R.layout.radio_size, null);
		colorView = inflater.inflate(R.layout.radio_color, null);
		smartView = inflater.inflate(R.layout.progress_smart, null);
		
		RadioGroup rp = (RadioGroup) sizeView.findViewById(R.id.radio_size_parent);
		rp.setOnCheckedChangeListener(this);
		
		rp = (RadioGroup) colorView.findViewById(R.id.radio_color_parent);
		rp.setOnCheckedChangeListener(this);
		
		SeekBar sb = (SeekBar) smartView.findViewById(R.id.progress_smart_seek);
		sb.setOnSeekBarChangeListener(this);
		
		// radio buttons sit at odd child positions
		rp = (RadioGroup) sizeView.findViewById(R.id.radio_size_parent);
		int cc = rp.getChildCount();
		// Starting at 1 and stepping by 2 reaches buttons only; with 13 children that is positions
		// 1, 3, 5, 7, 9 and 11.
		for(int i=1;i < cc;i+=2) {
			rp.getChildAt(i).setOnClickListener(radioListener);
		}
		
		rp = (RadioGroup) colorView.findViewById(R.id.radio_color_parent);
		cc = rp.getChildCount();
		// The colour group has the same layout as the size group, with buttons at odd positions,
		// so the same stride is used.
		for(int i=1;i < cc;i+=2) {
			rp.getChildAt(i).setOnClickListener(radioListener);
		}
		
		// This must come after the three content views have been inflated, because
		// createSettingDialog passes those fields to setView.
		sizeDialog = createSettingDialog(R.id.setting_ppt_size);
		colorDialog = createSettingDialog(R.id.setting_ppt_color);
		smartDialog = createSettingDialog(R.id.setting_oper_mouse_smart);
		
		askDialogView = inflater.inflate(R.layout.ask_dialog, null);
		btnBtm = askDialogView.findViewById(R.id.ask_dialog_positive);
		btnBtm.setOnClickListener(this);
		btnBtm = askDialogView.findViewById(R.id.ask_dialog_negative);
		btnBtm.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting the fields to null makes the null checks in onClick skip showing a dialog that
		// has been torn down.
		if(sizeDialog != null){
			sizeDialog.cancel();
			sizeDialog = null;
		}
		if(colorDialog != null){
			colorDialog.cancel();
			colorDialog = null;
		}
		if(smartDialog != null){
			smartDialog.cancel();
			smartDialog = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is passed to the parent first, and the event still goes to the default handling
		// afterwards.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			getParent().onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes both registrations made in onResume; unregisterReceiver throws
		// IllegalArgumentException on a receiver that is not registered, so the two methods must
		// stay paired.
		SharedPreferences se = getSharedPreferences("cn.solrelin.application.mouse_preferences", Context.MODE_PRIVATE);
		se.unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceiver(orientationReceiver);
	}
	
	private void showAskDialog(int id) {
		// Picks the prompt text and the value the positive button will act on. For disconnect the
		// value is the row id itself, which onClick checks for; the others are command numbers
		// (533, 532, 539) passed to Packet. Every caller in this class passes one of these four
		// ids, so the default case, which leaves textID at 0, is never reached from here.
		int textID = 0;
		int value = 0;
		switch (id) {
		case R.id.setting_conn_discon:
			textID = R.string.moreop_ask_close;
			value = R.id.setting_conn_discon;
			break;
		case R.id.quick_shut_down:
			textID = R.string.mouse_pop_alert_shutdown;
			value = 533;
			break;
		case R.id.quick_sleep:
			textID = R.string.mouse_pop_alert_sleep;
			value = 532;
			break;
		case R.id.quick_reboot:
			textID = R.string.mouse_pop_alert_reboot;
			value = 539;
			break;
		default:
			break;
		}
		// The shared view may still belong to the window of an earlier ask dialog; Android throws
		// IllegalStateException when a view that already has a parent is added again, so it is
		// detached first.
		ViewGroup vg = (ViewGroup) askDialogView.getParent();
		if(vg != null) {
			vg.removeView(askDialogView);
		}
		
		((TextView)askDialogView.findViewById(R.id.ask_dialog_title)).setText(textID);
		// The builder shows an empty dialog, and its content is then replaced with the shared
		// view.
		AlertDialog dialog = new AlertDialog.Builder(this).show();
		dialog.setContentView(askDialogView);
		
		askDialogView.setTag(R.string.tag_view, dialog);
		askDialogView.setTag(R.string.tag_obj, value);
	}
	
	private AlertDialog createSettingDialog(int id) {
		// Returns null for any other id, which is why onClick checks each dialog field for null.
		// The size and colour dialogs get a cancel button; the seek-bar dialog gets a yes button
		// with SaveSmartSeekListener.
		int title = 0;
		AlertDialog.Builder adb = null;
		switch (id) {
		case R.id.setting_ppt_size:{
			title = R.string.setting_ppt_size;
			adb = new AlertDialog.Builder(this).setTitle(title).setView(sizeView)
					.setNegativeButton(R.string.cancel, new SettingDialogCancelListener(this));
			break;
		}
		case R.id.setting_ppt_color:{
			title = R.string.setting_ppt_color;
			adb = new AlertDialog.Builder(this).setTitle(title).setView(colorView)
					.setNegativeButton(R.string.cancel, new SettingDialogCancelListener(this));
			break;
		}
		case R.id.setting_oper_mouse_smart:{
			title = R.string.setting_oper_mouse_smart;
			adb = new AlertDialog.Builder(this).setTitle(title).setView(smartView)
					.setNegativeButton(R.string.yes, new SaveSmartSeekListener(this));
			break;
		}
		default:
			break;
		}
		return adb != null ? adb.create() : null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the receiver active only while the
		// screen is visible.
		IntentFilter itf = new IntentFilter("cn.solrelin.application.mouse.action_orientation");
		registerReceiver(orientationReceiver, itf);
		final mouseApp mApp = (mouseApp)getApplicationContext();
		View tempView = findViewById(R.id.setting_quick_layer);
		// The quick-command block is shown only while the application reports that it is
		// connected.
		tempView.setVisibility(mApp.connected ? View.VISIBLE : View.GONE);
		
		SharedPreferences se = getSharedPreferences("cn.solrelin.application.mouse_preferences", Context.MODE_PRIVATE);
		se.registerOnSharedPreferenceChangeListener(this);
		
		View tabHidden = findViewById(R.id.setting_oper_tab_hidden);
		View itemSnapShot = findViewById(R.id.setting_oper_screen);
		View itemReconnect = findViewById(R.id.setting_oper_reconnect);
		View itemPCDesc = findViewById(R.id.setting_oper_pc_desc);
		View itemSmart = findViewById(R.id.setting_oper_mouse_smart);
		View itemPPTComment = findViewById(R.id.setting_ppt_comment);
		View itemPPTSize = findViewById(R.id.setting_ppt_size);
		View itemPPTColor = findViewById(R.id.setting_ppt_color);
		
		/**
		 * TAB_HIDDEN
		 */
		boolean value = se.getBoolean((String)tabHidden.getTag(), true);
		TextView summary = (TextView) tabHidden.findViewById(R.id.setting_summary);
		CheckBox cb = (CheckBox) tabHidden.findViewById(R.id.setting_check);
		summary.setText(value ? R.string.on : R.string.off);
		cb.setChecked(value);
		/**
		 * SNAPSHOT
		 */
		value = se.getBoolean((String)itemSnapShot.getTag(), true);
		summary = (TextView) itemSnapShot.findViewById(R.id.setting_summary);
		cb = (CheckBox) itemSnapShot.findViewById(R.id.setting_check);
		summary.setText(value ? R.string.on : R.string.off);
		cb.setChecked(value);
		/**
		 * RECONNECT
		 */
		value = se.getBoolean((String)itemReconnect.getTag(), true);
		summary = (TextView) itemReconnect.findViewById(R.id.setting_summary);
		cb = (CheckBox) itemReconnect.findViewById(R.id.setting_check);
		summary.setText(value ? R.string.on : R.string.off);
		cb.setChecked(value);
		/**
		 * PCDESC
		 */
		value = se.getBoolean((String)itemPCDesc.getTag(), true);
		summary = (TextView) itemPCDesc.findViewById(R.id.setting_summary);
		cb = (CheckBox) itemPCDesc.findViewById(R.id.setting_check);
		summary.setText(value ? R.string.setting_oper_pc_desc_summary_on : R.string.setting_oper_pc_desc_summary_off);
		cb.setChecked(value);
		/**
		 * SMART
		 */
		int prog = se.getInt((String)itemSmart.getTag(), 50);
		TextView summTV = (TextView) itemSmart.findViewById(R.id.setting_summary);
		summTV.setText(String.format(getString(R.string.setting_oper_mouse_smart_cur), prog));
		
		SeekBar sb = (SeekBar) smartView.findViewById(R.id.progress_smart_seek);
		sb.setProgress(prog);
		
		/**
		 * PPT COMMENT
		 */
		value = se.getBoolean((String)itemPPTComment.getTag(), true);
		summary = (TextView) itemPPTComment.findViewById(R.id.setting_summary);
		cb = (CheckBox) itemPPTComment.findViewById(R.id.setting_check);
		summary.setText(value ? R.string.setting_ppt_comment_summaryon : R.string.setting_ppt_comment_summaryoff);
		cb.setChecked(value);
		/**
		 * PPT SIZE
		 */
		int index = se.getInt((String)itemPPTSize.getTag(), 3);
		RadioGroup rp = (RadioGroup) sizeView.findViewById(R.id.radio_size_parent);
		// A stored index n selects child 2n+1, matching the odd-position layout; the default 3
		// selects child 7, the fourth button. An index outside the group makes getChildAt return
		// null, and setChecked then fails.
		RadioButton currRb = (RadioButton) rp.getChildAt(index * 2 + 1);
		currRb.setChecked(true);
		TextView tv = (TextView) itemPPTSize.findViewById(R.id.setting_summary);
		tv.setText(String.format(getString(R.string.setting_ppt_size_summary),currRb.getText()));
		/**
		 * PPT COLOR
		 */
		index = se.getInt((String)itemPPTColor.getTag(), 0);
		rp = (RadioGroup) colorView.findViewById(R.id.radio_color_parent);
		currRb = (RadioButton) rp.getChildAt(index * 2 + 1);
		currRb.setChecked(true);
		tv = (TextView) itemPPTColor.findViewById(R.id.setting_summary);
		String[] colorNames = getResources().getStringArray(R.array.check_colors_entries);
		// The colour index doubles as the position in the check_colors_entries array, so the
		// default 0 shows the first name.
		tv.setText(String.format(getString(R.string.setting_ppt_color_summary),colorNames[index]));
		/**
		 * spacer views are kept invisible in landscape, removed in portrait
		 */
		boolean landscape = getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_LANDSCAPE;
		// INVISIBLE keeps the spacer's room in the layout, while GONE removes it.
		int v = landscape ? View.INVISIBLE : View.GONE;
		sizeView.findViewById(R.id.radio_size_space).setVisibility(v);
		colorView.findViewById(R.id.radio_color_space).setVisibility(v);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pre, String key) {
		TextView tv;
		View item = null;
		boolean value = false;
		// Each branch reads the value back through the row's tag, so the tag must match the key
		// compared here. Keys with no branch are ignored.
		if("pre_key_tab_hidden".equals(key)) {
			item = findViewById(R.id.setting_oper_tab_hidden);
			value = pre.getBoolean((String)item.getTag(), true);
			tv = (TextView) item.findViewById(R.id.setting_summary);
			CheckBox cb = (CheckBox) item.findViewById(R.id.setting_check);
			tv.setText(value ? R.string.on : R.string.off);
			cb.setChecked(value);
		} else if("pre_key_snapshot".equals(key)) {
			item = findViewById(R.id.setting_oper_screen);
			value = pre.getBoolean((String)item.getTag(), true);
			tv = (TextView) item.findViewById(R.id.setting_summary);
			CheckBox cb = (CheckBox) item.findViewById(R.id.setting_check);
			tv.setText(value ? R.string.on : R.string.off);
			cb.setChecked(value);
		} else if("pre_key_reconnect".equals(key)) {
			item = findViewById(R.id.setting_oper_reconnect);
			value = pre.getBoolean((String)item.getTag(), true);
			tv = (TextView) item.findViewById(R.id.setting_summary);
			CheckBox cb = (CheckBox) item.findViewById(R.id.setting_check);
			tv.setText(value ? R.string.on : R.string.off);
			cb.setChecked(value);
		} else if("pre_key_pc_desc".equals(key)) {
			item = findViewById(R.id.setting_oper_pc_desc);
			value = pre.getBoolean((String)item.getTag(), true);
			tv = (TextView) item.findViewById(R.id.setting_summary);
			CheckBox cb = (CheckBox) item.findViewById(R.id.setting_check);
			tv.setText(value ? R.string.setting_oper_pc_desc_summary_on : R.string.setting_oper_pc_desc_summary_off);
			cb.setChecked(value);
		} else if("pre_key_mouse_smart".equals(key)){
			item = findViewById(R.id.setting_oper_mouse_smart);
			int prog = pre.getInt((String)item.getTag(), 50);
			TextView summTV = (TextView) item.findViewById(R.id.setting_summary);
			summTV.setText(String.format(getString(R.string.setting_oper_mouse_smart_cur),prog));
		} else if("pre_key_ppt_comment".equals(key)){
			item = findViewById(R.id.setting_ppt_comment);
			value = pre.getBoolean((String)item.getTag(), true);
			tv = (TextView) item.findViewById(R.id.setting_summary);
			CheckBox cb = (CheckBox) item.findViewById(R.id.setting_check);
			tv.setText(value ? R.string.setting_ppt_comment_summaryon : R.string.setting_ppt_comment_summaryoff);
			cb.setChecked(value);
		} else if("pre_key_ppt_size".equals(key)){
			item = findViewById(R.id.setting_ppt_size);
			int size = pre.getInt((String)item.getTag(), 3);
			RadioGroup rg = (RadioGroup) sizeView.findViewById(R.id.radio_size_parent);
			// Only the summary text is refreshed here; the radio button is not re-checked, because
			// the user's own selection in the dialog already checked it.
			RadioButton rb = (RadioButton) rg.getChildAt(size * 2 + 1);
			tv = (TextView) item.findViewById(R.id.setting_summary);
			tv.setText(String.format(getString(R.string.setting_ppt_size_summary),rb.getText()));
		} else if("pre_key_ppt_color".equals(key)){
			item = findViewById(R.id.setting_ppt_color);
			int color = pre.getInt((String)item.getTag(), 0);
			String[] colorNames = getResources().getStringArray(R.array.check_colors_entries);
			tv = (TextView) item.findViewById(R.id.setting_summary);
			tv.setText(String.format(getString(R.string.setting_ppt_color_summary),colorNames[color]));
		}
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for user drags and for setProgress from onResume alike, and always shows the raw
		// progress number.
		TextView numTextView = (TextView) smartView.findViewById(R.id.progress_smart_txt);
		numTextView.setText(String.format("%d",progress));
	}

	/**
	 * Nothing happens when a drag starts or ends; onProgressChanged is the only seek-bar callback
	 * that updates the display.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	
		
	}

}
