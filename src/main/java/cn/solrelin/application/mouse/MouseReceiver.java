/*
 * Applies broadcasts to the mouse screen. evir stores the reported kind, app type and screen on
 * the dispatcher, picks a touch mode and shows or hides the slide notes panel. draw_exit restores
 * the remembered mode button. screen_man clears the PC snapshot and shows or hides it. orientation
 * may send play commands in landscape. COMMENT refreshes the notes. State carries between
 * broadcasts only through the dispatcher, the views and the preferences.
 */
package cn.solrelin.application.mouse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.Packet;
import cn.solrelin.application.mouse.connection.ConnectionManager;

final class MouseReceiver extends BroadcastReceiver {
	final MouseActivity activity;
	MouseReceiver(MouseActivity activity) {
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		if ("cn.solrelin.application.mouse.action_evir".equals(action)) {
			// The kind is read under a key spelled applicaiton, so a sender must use that exact
			// spelling; a missing key reads as 0.
			int extra = bundle.getInt(("cn.solrelin.applicaiton.mouse.intent_extra"));
			int type = bundle.getInt("cn.solrelin.application.mouse.intent_type");
			int screen = bundle.getInt("cn.solrelin.application.mouse.intent_screen");

			// Values are stored only when a dispatcher exists, but the rest of this branch still
			// runs on the local values.
			if (activity.dispatcher != null) {
				activity.dispatcher.setRawAppType(type);
				activity.dispatcher.setKind(extra);
				activity.dispatcher.setAppState(screen);
			}
			
			ConnectionManager cManager = ((mouseApp) activity.getApplicationContext()).connection;
			SharedPreferences pre = activity.getSharedPreferences("cn.solrelin.application.mouse_preferences", Context.MODE_PRIVATE);
			TextView commentView = (TextView) activity.findViewById(R.id.touch_ppt_comment);
			View commentLayout = activity.findViewById(R.id.comment_layout);
			// 4 is View.INVISIBLE and 0 is View.VISIBLE; the panel stays hidden unless kind 3 on
			// screen 2 brings non-empty notes.
			int commentViewState = 4;
			// Kinds 2 and 3 on screen 2 move a mouse-mode screen to demonstrate. Any other pair
			// falls back to mouse when the screen is in demonstrate or drawing.
			if ((3 == extra || 2 == extra) && 2 == screen) {		
				if (activity.mouseMode) {
					((RadioButton) activity.findViewById(R.id.touch_mode_demonstrate)).setChecked(true);
				}		
				if (3 == extra) {
					View commentOpenLeft = activity.findViewById(R.id.touch_open_comment_left);
					int commentOpenLeftState = commentOpenLeft.getVisibility();
					// Notes are fetched fresh from the connection. Carriage returns become
					// newlines, and the scroll is reset to the top.
					String pptComment = cManager.getSlideNotes();
					commentView.setText(pptComment.replaceAll("\r", "\n"));

					ScrollView commentScroll = (ScrollView) activity.findViewById(R.id.touch_ppt_scroll);
					commentScroll.scrollTo(0, 0);
					if (!"".equals(pptComment)) {		
						commentViewState = 0;
						// With the preference on (default true) and the left opener visible, the
						// opener fades out. With it off and the opener not visible, the panel
						// fades out to the right.
						if (pre.getBoolean("pre_key_ppt_comment", true)) {
							if (commentOpenLeftState == 0) {
								commentOpenLeft.startAnimation(activity.fadeOutLeftAnimation);
							}						
						} else {
							if (commentOpenLeftState != 0) {
								commentLayout.startAnimation(activity.fadeOutRightAnimation);
							}								
						}
					} else {
						// For empty notes, the right fade-out runs only when the opener is
						// invisible (4); either way the panel ends hidden at the final
						// setVisibility.
						if (4 == commentOpenLeftState) {
							commentLayout.startAnimation(activity.fadeOutRightAnimation);
						} else {
							commentViewState = 4;
						}
					}			
				}
			} else {
				if (!activity.mouseMode || activity.presenting) {
					((RadioButton) activity.findViewById(R.id.touch_mode_mouse)).setChecked(true);	
				}
			}

			// Visibility is applied after the quick panel update on every evir broadcast, so any
			// kind or screen other than kind 3 on screen 2 hides the notes panel.
			activity.showQuickPanel(extra, screen);
			commentLayout.setVisibility(commentViewState);
		} else if ("cn.solrelin.application.mouse.action_draw_exit".equals(action)) {
			// modeButtonId holds a radio button id set by ModeChangeListener. 0 means none has
			// been stored yet, so mouse is checked.
			int checkId = activity.modeButtonId == 0 ? 
					R.id.touch_mode_mouse : activity.modeButtonId;			
			// The null check avoids a crash when the stored id has no view in the current layout.
			RadioButton button = (RadioButton) activity.findViewById(checkId);
			if (button != null) {
				button.setChecked(true);
			}
		} else if ("cn.solrelin.application.mouse.action_screen_man".equals(action)) {
			// Read under the same applicaiton-spelled key. The old bitmap is cleared first; type 1
			// shows the view, and any other value, including a missing one (0), hides it.
			int type = bundle.getInt("cn.solrelin.applicaiton.mouse.intent_extra");
			ImageView snapshotView = (ImageView) activity.findViewById(R.id.touch_pc_img);
			snapshotView.setImageBitmap(null);
			switch(type) {
			case 1:
				snapshotView.setVisibility(View.VISIBLE);
				break;
			default:
				snapshotView.setVisibility(View.INVISIBLE);
			}			
		} else if ("cn.solrelin.application.mouse.action_orientation".equals(action)) {
			int orientation = bundle.getInt("cn.solrelin.application.mouse.intent_orientation");
			// Only orientation 2, the value of Configuration.ORIENTATION_LANDSCAPE, with a
			// dispatcher present can send commands; other orientations send nothing.
			boolean landscape = orientation == 2;
			if (landscape && activity.dispatcher != null) {
				int mode = activity.dispatcher.getKind();
				long cmdParam = 0;
				int cmdID = 0;
				int rawAppType = activity.dispatcher.getRawAppType();
				int appState = activity.dispatcher.getAppState();
				
				// Commands go out only when appState is not 2. Kind 2 picks parameter 31233 and
				// kind 3 picks 268530689, both with command 1024. Any other kind leaves cmdID at
				// 0, so nothing is sent.
				if (activity.dispatcher != null && appState != 2) {
					if (2 == mode) {
						cmdID = 1024;
						cmdParam = 31233L;
					} else if (3 == mode) {
						cmdID = 1024;
						cmdParam = 268530689L;
					}
				}
			
				if (cmdID != 0) {
					if (activity.showDescription) {
						CommandSender.showMessage(activity.getParent(), activity.getString(R.string.mouse_pop_play));
					}
					// The app type packet goes first, with the type shifted into the top 16 bits
					// of the parameter; for example, rawAppType 5 gives 5 << 48 =
					// 0x0005000000000000.
					Packet appTypePacket = new Packet(534, (long)rawAppType << 48);
					CommandSender.send(activity.getParent(), appTypePacket.toBytes());
					Packet commandPacket = new Packet(cmdID, cmdParam);
					CommandSender.send(activity.getParent(), commandPacket.toBytes());				
				}	
			}
		} else if ("cn.solrelin.application.mouse.action_COMMENT".equals(action)) {
			// Same notes handling as evir, but without checking kind or screen, and the panel
			// visibility is set before any animation starts.
			String pptComment = ((mouseApp) activity.getApplicationContext()).connection.getSlideNotes();
			((TextView) activity.findViewById(R.id.touch_ppt_comment)).setText(pptComment.replaceAll("\r", "\n"));
			((ScrollView) activity.findViewById(R.id.touch_ppt_scroll)).scrollTo(0, 0);
			
			View commentLayout = activity.findViewById(R.id.comment_layout);
			View commentOpenLeft = activity.findViewById(R.id.touch_open_comment_left);
			int commentOpenLeftState = commentOpenLeft.getVisibility();
			// Empty notes hide the panel and run the right fade-out only when the opener is
			// invisible. Non-empty notes show the panel and follow the same preference rule as
			// evir.
			if ("".equals(pptComment)) {
				commentLayout.setVisibility(4);
				if (4 == commentOpenLeftState) {
					commentLayout.startAnimation(activity.fadeOutRightAnimation);
				}
			} else {
				commentLayout.setVisibility(0);
				SharedPreferences pre = activity.getSharedPreferences("cn.solrelin.application.mouse_preferences", Context.MODE_PRIVATE);
				if (pre.getBoolean("pre_key_ppt_comment", true)) {
					if (commentOpenLeftState == 0) {
						commentOpenLeft.startAnimation(activity.fadeOutLeftAnimation);
					}				
				} else {
					if (commentOpenLeftState != 0) {
						commentLayout.startAnimation(activity.fadeOutRightAnimation);
					}
				}
			}
		}
	}
}
