/*
 * Dispatches messages for ConnectActivity and turns connection events into list, preference and UI
 * changes on it. Each message's obj is either a ConnectionManager or a ValuePair holding an entry
 * and a payload, and what selects the action: link status changes (1), incoming packets (2),
 * device discovery (8, 27), list refreshes (17), a repeating sweep of idle entries (19), and a
 * retry path in which a failed entry schedules 23, which posts 21, which makes the entry current
 * again. Passwords per remote name and auto-link flags are kept in one shared preferences file
 * that several cases read and write.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.Packet;
import cn.solrelin.application.mouse.common.ValuePair;
import cn.solrelin.application.mouse.connection.ConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.ListIterator;

final class ConnectHandler extends Handler{
	
	final ConnectActivity activity;
	
	ConnectHandler(ConnectActivity activityRef) {
		activity = activityRef;
	}
	
	@Override
	public final void handleMessage(Message msg){
		// Queued messages that arrive after the activity stops are dropped here. This also ends
		// the 19 sweep, because it is rescheduled only inside its own case.
		if (!activity.running) {
			return;
		}
		
		ConnectionManager entry = null;
		Object obj = null;
		// The retry (23) carries the entry itself, so that removeMessages(23, entry) finds it.
		if (msg.obj instanceof ConnectionManager) {
			entry = (ConnectionManager)msg.obj;
		} else if (msg.obj != null) {
			// Any other non-null obj must be a ValuePair, or the cast throws ClassCastException.
			ValuePair pair = (ValuePair)msg.obj;
			entry = pair.getEntry();
			obj = pair.getPayload();
		}
		
		switch (msg.what) {
		case 1: {
			switch(msg.arg1) {
			// -1 (a stopped link) is reported as lost first. -1 and -3 fall through to -2 on
			// purpose, so the entry still becomes current after a retry is scheduled.
			case -1:
				activity.onConnectionLost(entry);
			case -3:
				if (entry!=null) {
					// The retry delay grows with the value nextHeartbeat returns: 1 waits 2000 ms
					// and 2 waits 4000 ms. At 3 or more, or with reconnect turned off in
					// preferences, no retry is scheduled.
					int hb = entry.nextHeartbeat();
					SharedPreferences sp = activity.getSharedPreferences("cn.solrelin.application.mouse_preferences", 
							Context.MODE_PRIVATE);
					if (sp.getBoolean("pre_key_reconnect", true) && hb<3) {
						// State 2 lets the retry pass case 23's check (state at most 2) when it
						// fires.
						entry.setState(2);
						sendMessageDelayed(obtainMessage(23, entry), hb*2000);
					}
				}
			case -2:
				activity.setCurrentConnection(entry);
				break;
			case 0:
			case 1:
			case 2:
			case 3:
				activity.setCurrentConnection(null);
				break;
			case 4: {
				if (entry!=null) {
					// The login request body holds the password, then the local name. For example,
					// a 2-byte password "ab" and a 5-byte name "phone" give total 11: bytes 0-1
					// are 0,2, then the password, bytes 4-5 are 0,5, then the name at 6-10.
					Packet packet = new Packet(0, 562949953421312L);
					byte[] pwdBytes = entry.getPassword().getBytes();
					byte[] nameBytes = entry.getLocalName().getBytes();
					short pwdLen = (short)pwdBytes.length;
					short nameLen = (short)nameBytes.length;
					int total = pwdLen + nameLen + 4;
					// body: two big-endian length-prefixed byte strings
					byte[] body = new byte[total];
					body[0] = (byte)(pwdLen >> 8 & 0xFF);
					body[1] = (byte)(pwdLen & 0xFF);
					System.arraycopy(pwdBytes, 0, body, 2, pwdLen);
					int pos = pwdLen + 2;
					body[pos++] = (byte)(nameLen >> 8 & 0xFF);
					body[pos++] = (byte)(nameLen & 0xFF);
					System.arraycopy(nameBytes, 0, body, pos, nameLen);
					// The packet is sent only when the written bytes fill the body exactly. Only
					// then is app.connected set, and case 8 reads that flag to stop auto-linking
					// other devices.
					if (pos + nameLen == total) {
						packet.setPayload(body);
						activity.app.sendTo(entry, packet.toBytes());
						activity.app.connected = true;
					}
				}
				break;
			}
			case 5: {
				SharedPreferences sp = activity.getSharedPreferences("cn.solrelin.application.mouse_preferences", 
						Context.MODE_PRIVATE);
				if (entry!=null) {
					String remoteUDID = entry.getRemoteName();
					if (remoteUDID!=null) {
						// The password saved under the remote name is what case 8 later reuses for
						// restricted devices.
						sp.edit().putString(remoteUDID, entry.getPassword()).commit();
						if(entry.isVisible()){
							activity.showToast(String.format(activity.getString(R.string.conn_change), entry.getDeviceName()));
						}
					} 
				}
				activity.handler.sendEmptyMessage(17);	
				// The auto-link prompt appears only until any auto-link has been set (case 24 sets
				// pre_key_setted_auto_link), and never for Bluetooth entries. Otherwise the parent
				// gets 1001.
				if(!sp.getBoolean("pre_key_setted_auto_link", false) && !entry.isBluetooth()){
					// While tag_obj holds a pending entry, no second prompt is offered. The dialog
					// is created once and cached under tag_view.
					if (activity.autoLinkDialogView.getTag(R.string.tag_obj)==null){
						activity.autoLinkDialogView.setTag(R.string.tag_obj,new ValuePair(entry, null));
						AlertDialog dialog=(AlertDialog)activity.autoLinkDialogView.getTag(R.string.tag_view);
						if(dialog==null){
							dialog = activity.createAutoLinkDialog();
							activity.autoLinkDialogView.setTag(R.string.tag_view,dialog);
						}
						if(!dialog.isShowing()){
							dialog.show();
						}
					}
				}else{
					MainActivity parent = (MainActivity)activity.getParent();
					parent.handler.sendEmptyMessage(1001);	
				}
				break;
			}
			default:
			}
			break;
		}
		case 2: {
			if (entry != null && obj != null) {
				Packet pack = (Packet)obj;
				switch(msg.arg1) {
				case 1: {// login response
					// The error code is the top 16 bits of the sequence. A nonzero high byte is
					// treated as success with no toast. In the low byte, 0 is success, 1 is a
					// wrong password (state -2) and 2 is another error. For example, sequence
					// 0x0001000000000000 gives errcode 1, a wrong password.
					int errcode = (int)(pack.getSequence()>>48);
					if ((errcode&0xFF00)>0) {
						entry.setState(5);
					} else {
						switch (errcode&0xFF) {
						case 0x00:
							entry.setState(5);
							activity.showToast(R.string.login_ok);
							break;
						case 0x01:
							activity.showToast(R.string.login_wrong_pwd);
							entry.setState(-2);
							break;
						case 0x02:
							activity.showToast(R.string.login_other_err);
							break;
						default:
							break;
						}
					}
					break;
				}
				case 3073: {//0x0C01
					Intent intent = new Intent("cn.solrelin.application.mouse.action_screen_man");
					// The screen number is the top 8 bits of the sequence.
					int screen = (int)(pack.getSequence()>>56);
					intent.putExtra("cn.solrelin.applicaiton.mouse.intent_extra", screen);
					activity.sendBroadcast(intent);
					break;
				}
				case 2048: {//0x800
					// The broadcast goes out only when this entry's mode matches the app's current
					// connection.
					if (activity.app.connection!=null && 
							entry.getMode() == activity.app.connection.getMode()) {
						Intent intent = new Intent("cn.solrelin.application.mouse.action_evir");
						intent.putExtra("cn.solrelin.applicaiton.mouse.intent_extra", entry.getAppType()); 
						intent.putExtra("cn.solrelin.application.mouse.intent_screen", entry.getAppState());
						intent.putExtra("cn.solrelin.application.mouse.intent_type", entry.getRawAppType());
						activity.sendBroadcast(intent);
					}
					break; 
				}
				case 2561: {//0x0A01
					Intent intent = new Intent("cn.solrelin.application.mouse.action_draw_exit");
					activity.sendBroadcast(intent);
					break;
				}
				default:
				}
			}
			break;
		}
		case 5: {
			if (entry!=null) {
				activity.showToast(((Bundle)obj).getString("ConnectToast"));
			}
			break;
		}
		case 7: {
			if (msg.arg1 == 3000) {
				String action=null;
				if (2308 == msg.arg2) {
					File tmpFile = activity.getFileStreamPath("MYPPTCOMMENT@PC");
					if (tmpFile.exists()) {
						int byteCnt = (int)tmpFile.length();
						// At most 4096 bytes are read, in one read call, and decoded as UTF-16LE.
						// A 6000-byte file yields only its first 4096 bytes, which is 2048 UTF-16
						// units.
						byte[] buff = new byte[byteCnt>4096? 4096: byteCnt];
						try {
							FileInputStream fi = new FileInputStream(tmpFile);
							int readCnt = fi.read(buff);
							fi.close();
							entry.setSlideNotes(new String(buff, 0, readCnt, "UTF-16LE"));
							// COMMENT is broadcast only when isAutoConnect is true. Any arg2 other
							// than 2308 broadcasts LIST instead.
							if (entry.isAutoConnect()) {
								action = "cn.solrelin.application.mouse.action_COMMENT";
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					action = "cn.solrelin.application.mouse.action_LIST";
				}
				if (action!=null) {
					Intent intent = new Intent(action);
					activity.sendBroadcast(intent);
				}
			}
			break;
		}
		case 8: {
			if (entry!=null) {
				boolean restricted = msg.arg1 == 1;
				String deviceName = (String)obj;
				SharedPreferences sp = activity.getSharedPreferences("cn.solrelin.application.mouse_preferences", 
						Context.MODE_PRIVATE);
				String remoteUDID = entry.getRemoteName();
				// An auto-link key stored for the remote name marks the entry as visible.
				boolean autoLink = sp.contains(String.format("autolink://%s", remoteUDID));
				entry.setVisibleFlag(autoLink);
				entry.setDeviceName(deviceName);
				entry.setRestricted(restricted);
				
				// Auto-linking happens only while no other link is active. A restricted device
				// also needs a password saved by case 5. An unrestricted one gets the encoded
				// empty password.
				boolean link = autoLink & !activity.app.connected;
				
				if (restricted) {
					String password = sp.getString(remoteUDID, null);
					if (password == null) {
						link &= false;
					} else {
						entry.setPassword(password);
						link &= true;
					}
				} else {
					entry.setPassword(CommandSender.encodePassword(""));
					link &= true;
				}
				if (link) {  
					// Setting connected before making the entry current keeps later discoveries
					// from auto-linking as well.
					activity.app.connected = true;
					activity.setCurrentConnection(entry);
				} 
			}
			// The list refresh is sent even when there is no entry.
			sendEmptyMessage(17);
			break;
		}
		case 9: {
			Intent intent = new Intent("cn.solrelin.application.mouse.action_progress");
			intent.putExtra("cn.solrelin.applicaiton.mouse.intent_extra", msg.arg2);
			activity.sendBroadcast(intent);
			
			if (msg.arg2==100 && msg.arg1 == -1) {//文件传输完毕
				activity.startImportThread();
			}
			break;
		}
		case 11: {
			activity.stopConnection(entry);
			break;
		}
		case 16: {
			activity.initViews();
			break;
		}
		case 17: {
			if (activity.adapter!=null) {
				activity.adapter.notifyDataSetChanged();
				TextView noFound = (TextView)activity.findViewById(R.id.connect_no_conn);
				if (activity.connections.size()>0){
					noFound.setVisibility(View.GONE);
				} else {
					noFound.setVisibility(View.VISIBLE);
				}
			} 
			break;
		}
		case 18: {
			if (activity.progressDialog!=null) {
				activity.progressDialog.cancel();
				ConnectActivity.clearProgressDialog(activity);
			}
			break;
		}
		case 19: {
			if (activity.connections!=null) {
				// drop idle connections whose countdown has run out
				try{					
					ListIterator<ConnectionManager> iter = activity.connections.listIterator();
					while (iter.hasNext()) {
						entry = iter.next();
						// Only entries in state 0 or 1 count down. One whose countdown reaches
						// zero or below is removed through the iterator, which is the removal
						// allowed during the walk.
						if (1 == entry.getState() 
								|| 0 == entry.getState()) {
							if(entry.nextCountdown()<=0){
								iter.remove();
							}
						}
					}
				}catch(ConcurrentModificationException e){}
				sendEmptyMessage(17);
			}
			// The sweep is rescheduled every 2000 ms whether or not connections exist.
			sendEmptyMessageDelayed(19, 2000L);
			break;
		}
		case 20: {
			// This clears the connected flag, so case 8 may auto-link again, and tells
			// MainActivity with 1000.
			activity.app.connected = false;
			MainActivity parent = (MainActivity)activity.getParent();
			parent.handler.sendEmptyMessage(1000);
			break;
		}
		case 21: {
			if (entry!=null) {
				// The retry reconnects a stopped or timed-out entry, as a tap on it does.
				if (-1 == entry.getState() || -3 == entry.getState())
					entry.setState(1);
				activity.setCurrentConnection(entry);
			}
			break;
		}
		case 22: {
			// The toast is stored on the activity before PopupHideTimer is started with this
			// handler.
			activity.toast = Toast.makeText(activity.getApplicationContext(), R.string.scan_no_service, Toast.LENGTH_SHORT);
			new PopupHideTimer(this).start();
			break;
		}
		case 23: {
			if (entry!=null && 2 >= entry.getState()) {
				// The retry fires only if the entry is still at state 2 or lower. It passes the
				// entry to 21 wrapped in a ValuePair.
				obtainMessage(21, new ValuePair(entry, null)).sendToTarget();
			}
			break;
		}
		case 24:{
			if (entry!=null) {
				SharedPreferences sp = activity.getSharedPreferences("cn.solrelin.application.mouse_preferences", 
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				String remoteUDID = entry.getRemoteName();
				String autoLinkKey = String.format("autolink://%s", remoteUDID);
				// isVisible mirrors the auto-link key set up in case 8. The toggle removes the key
				// when it is set and adds it otherwise, and adding also records
				// pre_key_setted_auto_link, which hides case 5's prompt.
				boolean wasAutoLink = entry.isVisible();
				if(wasAutoLink)
					editor.remove(autoLinkKey);
				else{
					editor.putBoolean(autoLinkKey, true);
					if(!sp.getBoolean("pre_key_setted_auto_link", false)){
						editor.putBoolean("pre_key_setted_auto_link",true);
					}
				}
				editor.commit();
				// The flag is flipped after commit, so it matches the stored key.
				entry.setVisibleFlag(!wasAutoLink);
				activity.handler.obtainMessage(17).sendToTarget();
			}
			break;
		}
		case 25: {
			Intent intent = new Intent("cn.solrelin.applicaation.mouse.action_begin_unzip");
			activity.sendBroadcast(intent);
			break;
		}
		case 26: {
			Intent intent = new Intent("cn.solrelin.application.mouse.action_end_unzip");
			activity.sendBroadcast(intent);
			break;
		}
		case 27: {
			if(obj!=null){
				String ip=(String)obj;
				ConnectionManager conn = activity.findOrCreateConnection(ip, null);
				
				// currentAddress is a string of seen IPs, each followed by "|". A new IP is
				// appended, and a known one has its countdown reset, so case 19 keeps it.
				if(activity.currentAddress.indexOf(ip)<0){
					activity.currentAddress+=ip+"|";
					Log.v("connectactivity","addNullConn");
				}else{
					conn.resetCountdown();
				}
			}
			break;
		}
		default:
		}
	}
	
}
