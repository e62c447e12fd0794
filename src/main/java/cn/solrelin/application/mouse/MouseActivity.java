/*
 * Turns touches, double taps and the volume keys into command Packets sent through CommandSender
 * to the connected host, on a touchpad screen hosted inside MainActivity. onResume builds an
 * ActionDispatcher from the ConnectionManager's app type, app state and raw type, reads
 * preferences, and can start a UDP screen-snapshot channel; onPause undoes each of these. onTouch
 * draws finger markers and handles multi-finger, double-tap-drag and directional gestures. It
 * passes other events to the GestureDetector, whose callbacks move the cursor and send clicks. The
 * chosen key codes and the quick panel depend on the app type the host reports.
 */
package cn.solrelin.application.mouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.solrelin.application.mouse.common.AnchoredPopup;
import cn.solrelin.application.mouse.common.AppConstants;
import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.FrameListener;
import cn.solrelin.application.mouse.common.Packet;
import cn.solrelin.application.mouse.common.UdpImageChannel;
import cn.solrelin.application.mouse.connection.ConnectionManager;

import java.net.DatagramSocket;
import java.net.SocketException;

public class MouseActivity extends Activity implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, View.OnTouchListener, Animation.AnimationListener, FrameListener {

	/**
	 * Fading out the left button opens the slide-notes panel, and fading out the right button
	 * closes it. The visibility changes for both happen in onAnimationStart and onAnimationEnd.
	 */
	AnimationSet                          fadeOutRightAnimation, fadeOutLeftAnimation;
	private AlertDialog                   helpDialogs;
	/**
	 * mouseMode chooses cursor control over presentation gestures. drawExitPending is true once a
	 * dragStart has been sent and its dragEnd has not.
	 */
	boolean                               mouseMode = true, drawExitPending, showDescription,
										  presenting;
	/**
	 * Message codes posted to this activity's handler or to MainActivity's handler.
	 */
	private static final int              ACTION_ON_LONG_PRESS = 1000, ACTION_ON_TAB_VISIBLE = 1004,
										  ACTION_ON_SCREEN_MAN = 1005, ACTION_ON_MENU = 1006,
										  ACTION_SHOW_HELP = 1007;
	/**
	 * A CMD_MODE packet carries the raw app type in its top 16 bits, shifted left by 48. It is
	 * always sent just before the key packet it qualifies.
	 */
	private static final int              CMD_MOVE = 512, CMD_MODE = 534, KEY_DOWN_UP = 1024;
	// state reported while a presentation or slide show is running
	private static final int              STATE_PLAYING = 2;
	private static final String           PREFERENCE_NAME = "cn.solrelin.application.mouse_preferences";

	/**
	 * doubleTapState goes NONE, then HELD after a double tap in mouse mode, then DRAGGING once the
	 * finger moves far enough, then back to NONE when the finger lifts.
	 */
	private static final int              DOUBLE_TAP_NONE = 0, DOUBLE_TAP_HELD = 1, DOUBLE_TAP_DRAGGING = 2,
										  TAG_PPT_POINTER = 0;
	/**
	 * tapX and tapY are the reference point for relative movement. onScroll sets them to -1 to
	 * drop the first scroll of a gesture.
	 */
	private int                           tapX, tapY, doubleTapState = DOUBLE_TAP_NONE;
	int                                   modeButtonId;
	/**
	 * isSnapshot is true between onResume starting the snapshot stream and onPause stopping it.
	 * longPressHandled is true while a delayed ACTION_ON_LONG_PRESS message is queued.
	 */
	private boolean                       tabHidden,
										  isSnapshot, longPressHandled;
	@SuppressWarnings("deprecation")
	private PowerManager.WakeLock         wakeLock;
	private GestureDetector               gestureDetector;
	private int                           initScrollX, initScrollY,
										  pinchDistance;
	/**
	 * These values are in density-independent units and are scaled in onCreate. At density 1.5,
	 * scrollThreshold becomes 75 px and fillThreshold becomes 22 px, because 22.5 is truncated by
	 * the int compound assignment.
	 */
	private int                           scrollThreshold = 50,
										  fillThreshold = 15;
	private boolean                       twoFingerDown;
	private AnimationSet                  fadeInAnimation;
	private UdpImageChannel               snapshotTask;
	private DatagramSocket                udpSocket;
	private View[]                        imagePoints;
	private TouchpadHandler                   drawHandler;
	private AnchoredPopup                 popupMenu;
	private AudioManager                  audioManager;
	/**
	 * Set in onResume as (preference + 8) / 25. The default preference of 50 gives 2.32.
	 */
	float                                 mouseSensitivity;
	private Vibrator                      vibrator;
	/**
	 * Null between onPause and onResume. While it is null, onTouch returns false and onDoubleTap
	 * sends nothing.
	 */
	ActionDispatcher                      dispatcher;
	Handler handler                       =  new MouseHandler(this);

	private BroadcastReceiver receiver = new MouseReceiver(this);

	private RadioGroup.OnCheckedChangeListener modeChangeReceiver = new ModeChangeListener(this);
	
	private View.OnClickListener          action = new QuickActionListener(this);

	/**
	 * Picks the quick-panel background and layout from the app kind. Type 8 and unknown types
	 * share quick_default, but only type 8 sets a background; the default leaves the resource id
	 * at 0. For kind 3, the pointer button is shown only while the presentation plays. The null
	 * check covers a layout that lacks that view.
	 */
	final void showQuickPanel(int app, int ppt) {
		int panelBg = 0, layout;
		switch (app) {
			case 1: case 5: case 6: case 7: case 13: case 14: case 15:
				panelBg = R.drawable.mouse_pop_media_bg;
				layout = R.layout.quick_media;
			break;
			case 2: case 10: case 11: case 12:
				panelBg = R.drawable.mouse_pop_pic_bg;
				layout = R.layout.quick_pic;
			break;
			case 3:
				layout = R.layout.quick_ppt;
				panelBg = R.drawable.mouse_pop_ppt_bg;
			break;
			case 4:
				panelBg = R.drawable.mouse_pop_ie_bg;
				layout = R.layout.quick_ie;
			break;
			case 8:
				panelBg = R.drawable.mouse_pop_default_bg;
				layout = R.layout.quick_default;
			break;
			default:
				layout = R.layout.quick_default;
			break;
		}
		((ImageView) findViewById(R.id.touch_mode_bg)).setImageResource(panelBg);
		View quickLayer = ((MainActivity) getParent()).setQuickLayer(layout, action);
		if(app == 3) {
			ImageView pointer = (ImageView) quickLayer.findViewById(R.id.quick_ppt_pointer);
			if(pointer != null) {
				pointer.setVisibility(ppt == STATE_PLAYING ? View.VISIBLE : View.GONE);
				pointer.setImageLevel(TAG_PPT_POINTER);
				pointer.setTag(TAG_PPT_POINTER);
			}
		}
	}

	/**
	 * Centres a marker on (left, top) by subtracting half its width and height. For example, a 40
	 * px wide marker at x 100 gets a left margin of 80. Any negative coordinate hides it instead,
	 * which is why callers pass -1 or -50. The index must be below 4, which onTouch ensures by
	 * rejecting more than four pointers.
	 */
	private void setPointerPosition(int point, int left, int top) {
		View imageView = imagePoints[point];
		if(left >= 0 && top >= 0) {
			imageView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			layoutParams.setMargins(left - layoutParams.width / 2, top - layoutParams.height / 2, 0, 0);
			imageView.setLayoutParams(layoutParams);
		} else
			imageView.setVisibility(View.GONE);
	}

	@Override
	public final void onBitmapReceived(Bitmap bitmap) {
		// Hands the frame to handler as an ACTION_ON_SCREEN_MAN message instead of handling it
		// inside the channel's callback.
		handler.sendMessage(handler.obtainMessage(ACTION_ON_SCREEN_MAN, bitmap));
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		View openPptLeft = findViewById(R.id.touch_open_comment_left);
		View openPptRight = findViewById(R.id.touch_open_comment_right);
		// Right fade finished: the panel is closed, the left open button is shown and the notes
		// scroll view is hidden.
		if (animation.equals(fadeOutRightAnimation)) {
			openPptRight.setVisibility(View.INVISIBLE);
			openPptLeft.setVisibility(View.VISIBLE);
			findViewById(R.id.touch_ppt_scroll).setVisibility(View.INVISIBLE);
		} else if (animation.equals(fadeOutLeftAnimation)) {
			openPptLeft.setVisibility(View.INVISIBLE);
			openPptRight.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {
		// Left fade starting: the notes scroll view appears and fades in while the left button
		// fades out.
		if (animation.equals(fadeOutLeftAnimation)) {
			View view = findViewById(R.id.touch_ppt_scroll);
			view.setVisibility(View.VISIBLE);
			view.startAnimation(fadeInAnimation);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        setContentView(R.layout.touchview);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Released in onPause and acquired in onResume, so the two calls stay paired.
        wakeLock = pm.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK, "MouseActivity");
        gestureDetector = new GestureDetector(this, this);
        GestureOverlayView overlayView = (GestureOverlayView) findViewById(R.id.touch_mouse);
        overlayView.setOnTouchListener(this);
        overlayView.setLongClickable(true);
        // The drawing surface shares onTouch, which tells it apart from the overlay by view id.
        findViewById(R.id.touch_draw).setOnTouchListener(this);

        imagePoints = new View[] {findViewById(R.id.touch_point_1), findViewById(R.id.touch_point_2),
        						  findViewById(R.id.touch_point_3), findViewById(R.id.touch_point_4) };
        findViewById(R.id.touch_open_comment_left).setOnClickListener(action);
        findViewById(R.id.touch_open_comment_right).setOnClickListener(action);
        RadioGroup modes = (RadioGroup) findViewById(R.id.touch_mode_group);
        modes.setOnCheckedChangeListener(modeChangeReceiver);
        fadeInAnimation = (AnimationSet) AnimationUtils.loadAnimation(getApplication(), R.anim.x_fade_in_from_left);
        fadeOutLeftAnimation = (AnimationSet) AnimationUtils.loadAnimation(getApplication(), R.anim.x_fade_out_from_left);
        fadeOutRightAnimation = (AnimationSet) AnimationUtils.loadAnimation(getApplication(), R.anim.x_fade_out_from_right);
        // Only the two fade-outs get this listener. The fade-in is started from onAnimationStart.
        fadeOutLeftAnimation.setAnimationListener(this);
        fadeOutRightAnimation.setAnimationListener(this);

        // All five actions go to one receiver, so the single unregisterReceiver in onDestroy
        // removes every filter.
        IntentFilter filter = new IntentFilter("cn.solrelin.application.mouse.action_evir");
		registerReceiver(receiver, filter);
		filter = new IntentFilter("cn.solrelin.application.mouse.action_draw_exit");
		registerReceiver(receiver, filter);
		filter = new IntentFilter("cn.solrelin.application.mouse.action_screen_man");
		registerReceiver(receiver, filter);
		filter = new IntentFilter("cn.solrelin.application.mouse.action_orientation");
		registerReceiver(receiver, filter);
		filter = new IntentFilter("cn.solrelin.application.mouse.action_COMMENT");
		registerReceiver(receiver, filter);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        scrollThreshold *= density;
        fillThreshold *= density;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		// In mouse mode outside a presentation, a double tap only arms DOUBLE_TAP_HELD. The click
		// or drag is decided later in onTouch on move or lift.
		if (!mouseMode || presenting) {
			if (dispatcher != null) {
				int id = R.string.mouse_pop_esc, send, app = dispatcher.getKind(),
					ppt = dispatcher.getAppState(), mode = dispatcher.getRawAppType();
				long keyCode = 0L;
				// while playing, the key sent is escape
				switch (app) {
					case 1: case 5:
						id = R.string.mouse_pop_media_play;
						keyCode = 285298689L;
						send = KEY_DOWN_UP;
					break;
					case 2:
						id = ppt == STATE_PLAYING ? R.string.mouse_pop_esc : R.string.mouse_pop_play;
						keyCode = ppt == STATE_PLAYING ? 6912 : 31232;
						keyCode |= 1;
						send = KEY_DOWN_UP;
					break;
					case 3:
						id = ppt == STATE_PLAYING ? R.string.mouse_pop_esc : R.string.mouse_pop_play;
						keyCode = ppt == STATE_PLAYING ? 6912 : 268530688;
						keyCode |= 1;
						send = KEY_DOWN_UP;
					break;
					case 6: case 7: case 15:
						keyCode = 8193;
						id = R.string.mouse_pop_media_play;
						send = KEY_DOWN_UP;
					break;
					case 10:
						id = ppt == STATE_PLAYING ? R.string.mouse_pop_esc : R.string.mouse_pop_play;
						send = 513;
					break;
					case 11:
						id = ppt == STATE_PLAYING ? R.string.mouse_pop_esc : R.string.mouse_pop_play;
						keyCode = 17921;
						send = KEY_DOWN_UP;
					break;
					case 12:
						id = ppt == STATE_PLAYING ? R.string.mouse_pop_esc : R.string.mouse_pop_play;
						send = 540;
					break;
					case 13:
						id = R.string.mouse_pop_media_play;
						keyCode = 17153;
						send = KEY_DOWN_UP;
					break;
					case 14:
						id = R.string.mouse_pop_media_play;
						keyCode = 29697;
						send = KEY_DOWN_UP;
					break;
					default:
						id = 0;
						send = 0;
					break;
				}
				if(send != 0) {
					if (showDescription && id != 0)
						CommandSender.showMessage(getParent(), getString(id));
					// The mode packet must go first so the key packet is read for the right app.
					// For example, raw type 3 is sent as 3L << 48.
					Packet packet = new Packet(CMD_MODE, ((long) mode) << 48);
					CommandSender.send(getParent(), packet.toBytes());
					packet = new Packet(send, keyCode);
					CommandSender.send(getParent(), packet.toBytes());
				}
			}
		} else
			doubleTapState = DOUBLE_TAP_HELD;
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// This is the start point for onScroll's first-event check and for onTouch's movement
		// deltas.
		tapX = (int) event.getX();
		tapY = (int) event.getY();
		initScrollX = tapX;
		initScrollY = tapY;
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		float velocityY) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// ADJUST_SAME with FLAG_REMOVE_SOUND_AND_VIBRATE leaves the phone's volume unchanged, so
		// the key only drives the host. Without a connection, handled stays false and the system
		// handles the key.
		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			ConnectionManager conn = ((mouseApp) getApplicationContext()).connection;
			if (conn != null) {
				int send = KEY_DOWN_UP, res, app = conn.getAppType(),
					mode = conn.getRawAppType(); 
				long code;
				switch (app) {
					case 1:
						code = 30721;
						res = R.string.mouse_pop_media_up;
					break;
					case 2: case 10: case 11: case 12:
						res = R.string.mouse_pop_pic_prev;
						code = 9473;
					break;
					case 3:
						res = R.string.mouse_pop_ppt_prev;
						code = 9473;
					break;
					case 4:
						res = R.string.mouse_pop_ie_up;
						// 72057594037927936 is 1L << 56, sent with command 531. Volume down sends
						// its negation.
						code = 72057594037927936L;
						send = 531;
					break;
					case 5:
						code = 30977;
						res = R.string.mouse_pop_media_up;
					break;
					case 6: case 7: case 13: case 15:
						code = 9729;
						res = R.string.mouse_pop_media_up;
					break;
					case 8: case 9:
						res = R.string.mouse_pop_default_up;
						code = 9729;
					break;
					case 14:
						res = R.string.mouse_pop_media_up;
						code = 285287937;
					break;
					default:
						res = 0;
						code = 9729;
					break;
				}
				if(send != 0) {
					if (showDescription && res != 0)
						CommandSender.showMessage(getParent(), getString(res));
					Packet packet = new Packet(CMD_MODE, ((long) mode) << 48);
					CommandSender.send(getParent(), packet.toBytes());
					packet = new Packet(send, code);
					CommandSender.send(getParent(), packet.toBytes());
				}
				handled = true;
			}
		} else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			ConnectionManager conn = ((mouseApp) getApplicationContext()).connection;
			if (conn != null) {
				int send = KEY_DOWN_UP, res = R.string.mouse_pop_media_down, app = conn.getAppType(),
					mode = conn.getRawAppType(); 
				long code;
				switch (app) {
					case 1:
						code = 30465;
					break;
					case 2: case 10: case 11: case 12:
						code = 9985;
						res = R.string.mouse_pop_pic_next;
					break;
					case 3:
						res = R.string.mouse_pop_ppt_next;
						code = 9985;
					break;
					case 4:
						res = 0;
						code = -72057594037927936L;
						send = 531;
					break;
					case 5:
						code = 30721;
					break;
					case 6: case 7: case 13: case 15:
						code = 10241;
					break;
					case 8: case 9:
						res = R.string.mouse_pop_default_down;
						code = 10241;
					break;
					case 14:
						code = 285288449;
					break;
					default:
						res = 0;
						code = 10241;
					break;
				}
				if(send != 0) {
					if (showDescription && res != 0)
						CommandSender.showMessage(getParent(), getString(res));
					Packet packet = new Packet(CMD_MODE, ((long) mode) << 48);
					CommandSender.send(getParent(), packet.toBytes());
					packet = new Packet(send, code);
					CommandSender.send(getParent(), packet.toBytes());
				}
				handled = true;
			}
		} else {
			// An open popup menu takes the back press and consumes it. Otherwise the parent is
			// told and the key still goes to the superclass.
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				if (popupMenu != null) {
					popupMenu.dismiss();
					popupMenu = null;
					return true;
				}
				getParent().onBackPressed();
			}
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Volume keys are consumed on release too, matching onKeyDown. MENU posts ACTION_ON_MENU
		// to MainActivity and then falls through to default, so the superclass still sees it.
		// Labels match by value, so VOLUME_DOWN after default is still reached.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				handled = true;
			break;
			case KeyEvent.KEYCODE_MENU:
				((MainActivity) getParent()).handler.sendEmptyMessage(ACTION_ON_MENU);
			default:
				handled = super.onKeyUp(keyCode, event);
			break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				handled = true;
			break;
		}
		return handled;
	}

	@Override
	public void onLongPress(MotionEvent event) {}

	@Override
	protected void onPause() {
		wakeLock.release();
		// Dropping the dispatcher disables gestures until onResume builds a fresh one from the
		// current connection.
		if (dispatcher != null)
			dispatcher = null;
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		if (popupMenu != null) {
			popupMenu.dismiss();
			popupMenu = null;
		}
		// Stops the local UDP receiver and tells the host to stop streaming, undoing onResume.
		if (isSnapshot) {
			isSnapshot = false;
			if (snapshotTask != null) {
				snapshotTask.stop();
				snapshotTask = null;
			}
			CommandSender.send(getParent(), AppConstants.snapshotStop);
		}
		if(udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
		// Hides all four finger markers so none stays drawn when the view returns.
		for(int i = 0; i < imagePoints.length; i++)
			setPointerPosition(i, -1, -1);
		
		if (helpDialogs != null && helpDialogs.isShowing()) {
			helpDialogs.cancel();
			helpDialogs = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		wakeLock.acquire();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		ConnectionManager conn = ((mouseApp) getApplicationContext()).connection;
		// Without a connection, app, state and type stay 0, so every switch on them takes its
		// default branch.
		int app = 0;
		int ppt = 0;
		int type = 0;
		if(conn != null) {
			app = conn.getAppType();
			ppt = conn.getAppState();
			type = conn.getRawAppType();
		}
		dispatcher = new ActionDispatcher(this, app, ppt);
		dispatcher.setRawAppType(type);
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, 0);
		showDescription = preferences.getBoolean("pre_key_pc_desc", true);
		tabHidden = preferences.getBoolean("pre_key_tab_hidden", true);
		int color = 0;
		// Preference 0 gives -1, which equals Color.WHITE. Values outside 0–5 leave the color at
		// 0.
		switch(preferences.getInt("pre_key_ppt_color", 0)) {
			case 0: color = -1; break;
			case 1:	color = Color.BLACK; break;
			case 2: color = Color.RED; break;
			case 3: color = Color.GREEN; break;
			case 4: color = Color.BLUE; break;
			case 5: color = Color.YELLOW; break;
		} 
		TextView textView = (TextView) findViewById(R.id.touch_ppt_comment);
		textView.setTextColor(color);
		// Text size is (preference + 2) * 5. The default 3 gives 25, and any result of 35 or more
		// is raised to 40.
		int size = preferences.getInt("pre_key_ppt_size", 3) + 2;
		size = size * 5;
		textView.setTextSize(size >= 35 ? 40 : size);
		View commentLayout = findViewById(R.id.comment_layout);
		int vis = View.INVISIBLE; 
		// Outside a playing presentation or picture show (kinds 3 and 2), the mouse radio is
		// checked. Otherwise the demonstrate radio is checked. Checking a radio fires
		// modeChangeReceiver through the group.
		if((app != 3 && app != 2) || ppt != STATE_PLAYING) {
			if(! mouseMode)
				((RadioButton) findViewById(R.id.touch_mode_mouse)).setChecked(true);
		} else {
			if(mouseMode)
				((RadioButton) findViewById(R.id.touch_mode_demonstrate)).setChecked(true);
			if(3 == app) {
				View openPptLeft = findViewById(R.id.touch_open_comment_left);
				int leftVisibility = openPptLeft.getVisibility();
				ScrollView scrollView = (ScrollView) findViewById(R.id.touch_ppt_scroll);
				// conn is non-null here because app can only be 3 when a connection supplied it.
				String comment = conn.getSlideNotes().replaceAll("\r", "\n");
				textView.setText(comment);
				scrollView.scrollTo(0, 0);
				// With notes present, the pre_key_ppt_comment preference decides whether to open
				// the panel or close it. With no notes, an open panel is closed. An open panel
				// shows as an invisible left button.
				if (! "".equals(comment)) {
					vis = View.VISIBLE;
					if (preferences.getBoolean("pre_key_ppt_comment", true)) {
						if (View.VISIBLE == leftVisibility)
							openPptLeft.startAnimation(fadeOutLeftAnimation);
					} else if (View.VISIBLE != leftVisibility)
						commentLayout.startAnimation(fadeOutRightAnimation);
				} else if (View.INVISIBLE == leftVisibility) {
					commentLayout.startAnimation(fadeOutRightAnimation);
				}
			}
		}
		showQuickPanel(app, ppt);
		commentLayout.setVisibility(vis);
		boolean isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int res = 0, send = 0;
		long keyCode = 0L;
		
		// In landscape in mouse mode, a picture show or presentation that is not yet playing is
		// started automatically. The mode and key packets are sent in the same order as in
		// onDoubleTap.
		if(isLand && mouseMode && ppt != STATE_PLAYING) {
			if(2 == app) {
				send = KEY_DOWN_UP;
				res = R.string.mouse_pop_play;
				keyCode = 31233;
			} else if(3 == app) {
				send = KEY_DOWN_UP;
				res = R.string.mouse_pop_play;
				keyCode = 268530689;
			}
			if(send != 0) {
				if (showDescription && res != 0)
					CommandSender.showMessage(getParent(), getString(res));
				Packet packet = new Packet(CMD_MODE, ((long) dispatcher.getRawAppType()) << 48);
				CommandSender.send(getParent(), packet.toBytes());
				packet = new Packet(send, keyCode);
				CommandSender.send(getParent(), packet.toBytes());
			}
		}

        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // A drag started before the pause never got its dragEnd, so it is sent now to release the
        // host's held button.
        if (drawExitPending) {
        	CommandSender.send(getParent(), AppConstants.dragEnd);
        	drawExitPending = false;
        }
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_NAME, 0);
        if (sharedPreferences.getBoolean("pre_key_snapshot", true)) {
        	// Snapshots run only over non-Bluetooth connections. The host is asked to start first,
        	// then the channel listens on conn's address and reports frames to onBitmapReceived.
        	// If the socket cannot be created, udpSocket stays null.
        	if(conn != null && ! conn.isBluetooth()) {
        		CommandSender.send(getParent(), AppConstants.snapshotStart);
            	isSnapshot = true;
            	snapshotTask = new UdpImageChannel(conn.getAddress(), this);
                snapshotTask.start();
                try {
     				udpSocket = new DatagramSocket();
     			} catch (SocketException e) {
     				e.printStackTrace();
     			}             		
             }
        }
        findViewById(R.id.touch_pc_img).setVisibility(View.GONE);
        int number = sharedPreferences.getInt("pre_key_mouse_smart", 50) + 8;
        mouseSensitivity = number / 25F;
        helpDialogs = new AlertDialog.Builder(this).create();
        // The help dialog is shown once. The flag is then stored as false with commit.
        if(preferences.getBoolean("pre_key_show_help_version_5", true)) {
        	((MainActivity) getParent()).handler.sendEmptyMessage(ACTION_SHOW_HELP);
        	preferences.edit().putBoolean("pre_key_show_help_version_5", false).commit();
        }
        if(tabHidden)
        	((MainActivity) getParent()).handler.obtainMessage(ACTION_ON_TAB_VISIBLE).sendToTarget();
		super.onResume();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
		float distanceY) {
		int x = (int) e1.getX(), y = (int) e1.getY();
		// The first scroll after onDown still starts at the tap point. It is dropped, and the tap
		// is set to -1 so later scrolls from the same down event pass.
		if (x == tapX && y == tapY) {
			tapX = -1;
			tapY = -1;
		} else if (mouseMode) {
			// GestureDetector reports previous minus current, so the negation gives the finger's
			// motion. At 2.32 sensitivity, distanceX -10 gives x 23 and distanceY 5 gives y -11.
			// After masking to 16 bits, the packed value is 0x0017FFF5.
			x = (int) (mouseSensitivity * (-distanceX));
			y = (int) (mouseSensitivity * (-distanceY));
			x &= 0x0000FFFF;
			y &= 0x0000FFFF;
			long coord = (((long) x) << 16) | ((long) y);
			Packet packet = new Packet(CMD_MOVE, coord);
			CommandSender.send(getParent(), packet.toBytes());
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		if (mouseMode) {
			// In mouse mode only, a confirmed single tap sends a packet made by Packet's
			// no-argument constructor.
			Packet packet = new Packet();
			CommandSender.send(getParent(), packet.toBytes());
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean handled = false;
		if (R.id.touch_draw == view.getId()) {
			// Created on first touch, after layout, so the draw button's hit rectangle has real
			// bounds.
			if (drawHandler == null) {
				View drawBtn = findViewById(R.id.touch_draw_btn);
				Rect r = new Rect();
				drawBtn.getHitRect(r);
				drawHandler = new TouchpadHandler(this, r);
			}
			handled = drawHandler.handleTouch(event);
		} else {
			int count = event.getPointerCount();
			if (count > 4 || dispatcher == null)
				return false;
			int action = event.getAction();
			int x, y;
			int midX = 0, midY = 0;
			// Each pointer's marker follows its finger, and the midpoint is the average of all
			// pointers.
			for(int i = 0; i < count; i++) {
				x = (int) event.getX(i);
				y = (int) event.getY(i);
				midX += x; 
				midY += y;
				setPointerPosition(i, x, y);
			}
			midX /= count;
			midY /= count;
			int pointer = count - 1;
			// pointer down/up (5/6) fold onto down/up
			switch((action & MotionEvent.ACTION_MASK) % 5) {
				case MotionEvent.ACTION_DOWN:
					initScrollX = midX;
					initScrollY = midY;
					tapX = midX;
					tapY = midY;
					pinchDistance =  0;
					// For two fingers, the starting finger gap is the pinch baseline. break skips
					// the tab message, which is only sent for a single finger.
					if (count == 2) {
						twoFingerDown = true;
						pinchDistance = (int) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
						break;
					}
					twoFingerDown = false;
					if (count == 1 && tabHidden)
						((MainActivity) getParent()).handler.obtainMessage(ACTION_ON_TAB_VISIBLE).sendToTarget();
				break;
				case MotionEvent.ACTION_UP:
					// two-finger tap without movement
					if (twoFingerDown && mouseMode && dispatcher.getAction() == 0
							&& Math.hypot(midX - initScrollX, midY - initScrollY) <= fillThreshold)
						dispatcher.performAction(5);
					switch (doubleTapState) {
						// The finger lifted after a double tap without dragging. For a
						// presentation or picture show not yet playing, this starts it. In every
						// other case it sends a double click.
						case DOUBLE_TAP_HELD: {
							int app = dispatcher.getKind(), ppt = dispatcher.getAppState(),
								mode = dispatcher.getRawAppType();
							if (3 == app && ppt != STATE_PLAYING) {
								if (showDescription)
									CommandSender.showMessage(getParent(), getString(R.string.mouse_pop_ppt_play));
								Packet packet = new Packet(CMD_MODE, ((long) mode) << 48);
								CommandSender.send(getParent(), packet.toBytes());
								packet = new Packet(KEY_DOWN_UP, 268530689L);
								CommandSender.send(getParent(), packet.toBytes());
							} else if (2 == app && ppt != STATE_PLAYING) {
								if (showDescription)
									CommandSender.showMessage(getParent(), getString(R.string.mouse_pop_play));
								Packet packet = new Packet(CMD_MODE, ((long) mode) << 48);
								CommandSender.send(getParent(), packet.toBytes());
								packet = new Packet(KEY_DOWN_UP, 31233L);
								CommandSender.send(getParent(), packet.toBytes());
							} else {
								CommandSender.send(getParent(), AppConstants.doubleClick);
							}
							doubleTapState = DOUBLE_TAP_NONE;
							break;
						}
						// Ends the drag begun in ACTION_MOVE and clears drawExitPending, so
						// onResume will not send a second dragEnd.
						case DOUBLE_TAP_DRAGGING:
							CommandSender.send(getParent(), AppConstants.dragEnd);
							drawExitPending = false;
							doubleTapState = DOUBLE_TAP_NONE;
						break;
						default:
						break;
					}
					initScrollX = midX;
					initScrollY = midY;
					tapX = midX;
					tapY = midY;
					twoFingerDown = false;
					if (longPressHandled) {
						// Drops a long-press message that has not fired yet, so a lift within 200
						// ms cancels it.
						handler.removeMessages(ACTION_ON_LONG_PRESS);
						longPressHandled = false;
					}
					pinchDistance =  0;
					// Hides the marker at the highest current index, which is not necessarily the
					// marker of the finger being lifted.
					setPointerPosition(pointer, -50, -50);
					// Lifting the last finger ends the dispatcher's action. Returning here keeps
					// that lift away from the GestureDetector.
					if (count == 1 && dispatcher.getAction() != 0) {
						dispatcher.performAction(0);
						return true;
					}
				break;
				case MotionEvent.ACTION_MOVE:
					int del_x = midX - tapX;
					int del_y = midY - tapY;
					int startDx = midX - initScrollX;
					int startDy = midY - initScrollY;
					int currentAction = dispatcher.getAction();
					if (doubleTapState == DOUBLE_TAP_HELD) {
						// The 30 px drag threshold is measured from the gesture start and is not
						// scaled by density.
						if (Math.hypot(startDx, startDy) >= 30) {
							doubleTapState = DOUBLE_TAP_DRAGGING;
							CommandSender.send(getParent(), AppConstants.dragStart);
							drawExitPending = true;
							tapX = midX;
							tapY = midY;
						}
						break;
					}
					if (doubleTapState == DOUBLE_TAP_DRAGGING) {
						// Sends only the movement since the last packet, packed like onScroll's
						// output. The tap point is then advanced.
						del_x = (int) (del_x * mouseSensitivity);
						del_y = (int) (mouseSensitivity * del_y);
						long x_axis = (long) del_x & 0x0000FFFF;
						long y_axis = (long) del_y & 0x0000FFFF;
						long coord = (x_axis << 16) | (y_axis);
						Packet packet = new Packet(CMD_MOVE, coord);
						CommandSender.send(getParent(), packet.toBytes());
						tapX = midX;
						tapY = midY;
						break;
					}
					// A direction is chosen only once per gesture (currentAction still 0), only after the
					// midpoint has moved at least scrollThreshold from the last tap point, and in
					// mouse mode only with exactly two fingers. Every other move falls into this
					// block.
					if ((mouseMode && count != 2) || currentAction != 0
							|| !(Math.hypot(del_x, del_y) >= scrollThreshold)) {
						// pinch with two fingers
						if(mouseMode && count == 2 && ((currentAction & 0x0f) == 0)) {
							int distance = (int) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
							int num = distance - pinchDistance;
							if(Math.abs(num) >= scrollThreshold) {
								// Fingers moving apart give 16 and closing gives 32. Resetting
								// pinchDistance means each further scrollThreshold step fires again, e.g.
								// 75 px apart at density 1.5 per step.
								int code = num >= scrollThreshold ? 16 : 32;
								dispatcher.performAction(code);
								pinchDistance = distance;
							}
						}
						break;
					}
					// Adding PI/4 and wrapping into [-PI, PI) turns the four quadrant boundaries
					// into 90 degree sectors centred on the axes. Screen y grows downward, so a
					// drag straight right (startDx 100, startDy 0) gives angle PI/4 and code 2, a drag
					// straight up (startDy -100) gives -PI/4 and code 3, down gives code 4 and left
					// gives code 1.
					double angle = Math.atan2(startDy, startDx) + Math.PI / 4.0;
					if (angle >= Math.PI)
						angle -= Math.PI * 2.0;
					int angleCode;
					if (angle <= -Math.PI / 2)
						angleCode = 1;
					else if (angle <= 0)
						angleCode = 3;
					else if (angle <= Math.PI / 2)
						angleCode = 2;
					else
						angleCode = 4;
					dispatcher.performAction(angleCode);
					// setPending receives the finger count that started this directional action.
					dispatcher.setPending(count);
					// Only up and down (codes 3 and 4) queue ACTION_ON_LONG_PRESS after 200 ms.
					// longPressHandled lets ACTION_UP remove it.
					if (angleCode >= 3) { // schedule long press
						handler.sendEmptyMessageDelayed(ACTION_ON_LONG_PRESS, 200L);
						longPressHandled = true;
					}
				break;
				default:
				break;
			}
			// While the dispatcher has an action, events stop here, so the GestureDetector's
			// onScroll cannot move the cursor at the same time.
			return dispatcher.getAction() != 0 ? true : gestureDetector.onTouchEvent(event);
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
}
