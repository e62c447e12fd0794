/*
 * Shows an on-screen keyboard inside a tab of MainActivity and turns key presses into commands
 * sent through CommandSender. A main KeyboardView alternates between a letter board and a symbol
 * board, and four function boards in a horizontal scroller share the same listener, so onKey
 * receives codes from all five views. Each positive code goes to a ModifierKeyState; when it
 * reports a finished combination, its bits are wrapped in a Packet and sent, and an EditText line
 * echoes the modifier prefix plus the key label. A switcher icon flips between this board and the
 * system soft keyboard, whose visibility is tracked through callbacks from the parent's keyboard
 * detector.
 */
package cn.solrelin.application.mouse;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import cn.solrelin.application.mouse.common.ActionCallback;
import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.FileActionListener;
import cn.solrelin.application.mouse.common.HorizontalScrollViewWithListener;
import cn.solrelin.application.mouse.common.ModifierKeyboard;
import cn.solrelin.application.mouse.common.Packet;

public class KeyboardActivity extends Activity implements
		KeyboardView.OnKeyboardActionListener, View.OnClickListener,
		FileActionListener, ActionCallback {
	/**
	 * Letter and symbol boards take turns on the main keyboard view; the shifted symbol board is
	 * set on no view here and only lends its keys to the symbol board in onCreate.
	 */
	ModifierKeyboard qwertKeyboard;
	ModifierKeyboard symbolKeyboard;
	ModifierKeyboard symbolShiftKeyboard;

	/**
	 * Fixed boards on the four function views; onKey searches them, then the letter and symbol
	 * boards, to find the label of a pressed code.
	 */
	private ModifierKeyboard funcBoard1Keyboard;
	private ModifierKeyboard funcBoard2Keyboard;
	private ModifierKeyboard funcBoard3Keyboard;
	private ModifierKeyboard funcBoard4Keyboard;

	/**
	 * toggleSoftInput only flips the soft keyboard. This flag, kept current by onKeyboardShown
	 * and onKeyboardHidden, decides whether a toggle will show it or hide it.
	 */
	private boolean softInputVisible = false;
	/**
	 * Accumulates modifier and key presses across onKey calls; its bits are consumed when a
	 * combination completes or is cancelled.
	 */
	ModifierKeyState keyMapper;

	@Override
	public final void onKeyboardShown() {
		Log.v("Keyboard", "onKeyboardShown");
		softInputVisible = true;
	}

	@Override
	public final void onKeyboardHidden() {
		Log.v("Keyboard", "onKeyboardHidden");
		softInputVisible = false;
	}

	@Override
	public final void onScrolledToStart() {
		// Hides the left arrow once the scroller reaches its start; onScrolledBetween shows it
		// again.
		View leftScroller = findViewById(R.id.keyboard_scroll_left);
		leftScroller.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onScrolledBetween() {
		View leftScroller = findViewById(R.id.keyboard_scroll_left);
		View rightScroller = findViewById(R.id.keyboard_scroll_right);
		// Restores at most one hidden arrow per call, the left one before the right.
		if (leftScroller.getVisibility() != View.VISIBLE) {
			leftScroller.setVisibility(View.VISIBLE);
		} else if (rightScroller.getVisibility() != View.VISIBLE) {
			rightScroller.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onScrolledToEnd() {
		View rightScroller = findViewById(R.id.keyboard_scroll_right);
		rightScroller.setVisibility(View.INVISIBLE);
	}

	/**
	 * Registered in onCreate for the orientation broadcast that MainActivity sends, and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver orientationReceiver = new OrientationReceiver(
			this);

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeUp() {
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	/**
	 * Handles codes from every keyboard view here. Non-positive codes switch boards or cancel;
	 * positive codes update the modifier state and may send a command. Afterwards the label line
	 * shows either the pending modifier prefix or, once a command is sent, that prefix followed by
	 * the key's label.
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		String text = null;
		boolean isModifierAvailable = false;

		// The current board is always read from the main view, even when the code came from a
		// function view, so modifiers are applied to the letter or symbol board.
		KeyboardView keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
		ModifierKeyboard currentKeyboard = (ModifierKeyboard) keyboardView
				.getKeyboard();
		EditText buffer = (EditText) findViewById(R.id.label);

		// Codes other than mode change and cancel match no case here, so with no text and no
		// prefix the label line is cleared to an empty string below.
		if (primaryCode <= 0) {
			switch (primaryCode) {
			// Copies the pending modifiers to the board about to be shown, so the new board draws
			// the same modifier state.
			case Keyboard.KEYCODE_MODE_CHANGE:
				if (currentKeyboard != qwertKeyboard) {
					qwertKeyboard.applyModifiers(keyMapper.getModifiers());
					keyboardView.setKeyboard(qwertKeyboard);
				} else {
					symbolKeyboard.applyModifiers(keyMapper.getModifiers());
					keyboardView.setKeyboard(symbolKeyboard);
				}
				// the label line keeps showing the pending modifier prefix
				isModifierAvailable = true;
				break;
			case Keyboard.KEYCODE_CANCEL:
				// drop the pending modifier combination
				keyMapper.consumeBits();
				currentKeyboard.applyModifiers((byte) 0);
				isModifierAvailable = true;
				break;
			}
		} else {
			// pressKey returns true once the presses form a full command; consumeBits then takes
			// the accumulated bits, the same call cancel uses to drop them.
			if (keyMapper.pressKey(primaryCode)) {
				long command = keyMapper.consumeBits();
				// Stops at the first board that has the code, in the order function boards 1 to 4,
				// letters, symbols, so a code present on several boards takes its label from the
				// earliest one.
				Keyboard.Key key = funcBoard1Keyboard
						.findKeyByCode(primaryCode);
				if (key == null
						&& (key = funcBoard2Keyboard.findKeyByCode(primaryCode)) == null
						&& (key = funcBoard3Keyboard.findKeyByCode(primaryCode)) == null
						&& (key = funcBoard4Keyboard.findKeyByCode(primaryCode)) == null
						&& (key = qwertKeyboard.findKeyByCode(primaryCode)) == null) {
					key = symbolKeyboard.findKeyByCode(primaryCode);
				}
				if (key != null) {
					text = (String) key.label;
				}
				// Wraps the command bits in a Packet with 1024 as its first argument and hands the
				// bytes to CommandSender with the parent activity; this happens even when no label
				// was found.
				CommandSender.send(getParent(),
						new Packet(1024, command).toBytes());
			}
			// Refreshes the shown board with the modifiers still pending; its result decides
			// whether the prefix is rebuilt.
			isModifierAvailable = currentKeyboard.applyModifiers(keyMapper
					.getModifiers());
		}
		// The prefix lists active modifiers in the fixed order Ctrl, Shift, Alt; with Ctrl and Alt
		// on it reads "Ctrl + Alt + ".
		StringBuilder mapSB = new StringBuilder();
		if (isModifierAvailable) {
			keyboardView.invalidateAllKeys();
			if (currentKeyboard.isCtrlOn()) {
				mapSB.append("Ctrl + ");
			}
			if (currentKeyboard.isShiftOn()) {
				mapSB.append("Shift + ");
			}
			if (currentKeyboard.isAltOn()) {
				mapSB.append("Alt + ");
			}
		}
		// The tag keeps the last shown prefix between calls. Without text the line and tag both
		// become the new prefix; with text the old prefix is restored and the label appended, so a
		// tag of "Ctrl + " and label "c" show "Ctrl + c", and the tag is emptied for the next
		// combination.
		if (text == null) {
			String modifierKeys = mapSB.toString();
			buffer.setText(modifierKeys);
			buffer.setTag(modifierKeys);
		} else {
			buffer.setText((String) buffer.getTag());
			buffer.append(text);
			buffer.setTag("");
		}
	}

	/**
	 * Only the switcher icon is handled here; other buttons use clickListener. Its tag holds the
	 * current InputMode: from BOARD it moves to TEXT, raising the soft keyboard if hidden and
	 * showing child 0 of the board switcher; from TEXT it moves to BOARD, dropping the soft
	 * keyboard if shown and showing child 1.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.switcher:
			ImageView sw = (ImageView) v;
			int currentIndex = 0;
			int imgId = 0;
			int inAnimId = 0;
			int outAnimId = 0;
			InputMode newMode = null;

			InputMode mode = (InputMode) sw.getTag();
			if (mode == InputMode.BOARD) {
				newMode = InputMode.TEXT;
				if (!softInputVisible) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				currentIndex = 0;
				imgId = R.drawable.keyboard_board;
				inAnimId = R.anim.slide_in_top;
				outAnimId = R.anim.slide_out_bottom;
			} else {
				newMode = InputMode.BOARD;
				if (softInputVisible) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				currentIndex = 1;
				imgId = R.drawable.keyboard_text;
				inAnimId = R.anim.slide_in_bottom;
				outAnimId = R.anim.slide_out_top;
			}
			// Tag, icon and animations are set before the child changes, so the switch slides in
			// the new direction.
			sw.setTag(newMode);
			sw.setImageResource(imgId);
			Application application = getApplication();
			ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.bord_switcher);
			switcher.setInAnimation(application, inAnimId);
			switcher.setOutAnimation(application, outAnimId);
			switcher.setDisplayedChild(currentIndex);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.keyboard_view);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ImageView sendLabel = (ImageView) findViewById(R.id.send);
		sendLabel.setOnClickListener(clickListener);
		qwertKeyboard = new ModifierKeyboard(this, R.xml.qwert);
		symbolKeyboard = new ModifierKeyboard(this, R.xml.symbol);
		symbolShiftKeyboard = new ModifierKeyboard(this, R.xml.symbol_shift);
		funcBoard1Keyboard = new ModifierKeyboard(this, R.xml.func_board_1);
		funcBoard2Keyboard = new ModifierKeyboard(this, R.xml.func_board_2);
		funcBoard3Keyboard = new ModifierKeyboard(this, R.xml.func_board_3);
		funcBoard4Keyboard = new ModifierKeyboard(this, R.xml.func_board_4);

		// The symbol board receives the shifted board's keys as alternate labels.
		symbolKeyboard.setAlternateLabels(symbolShiftKeyboard.getKeys());
		KeyboardView keyboardView = (KeyboardView) this
				.findViewById(R.id.keyboard_view);
		// Each of the five views gets its board, key previews and this activity as listener, which
		// is why onKey must serve all of them.
		keyboardView.setKeyboard(qwertKeyboard);
		keyboardView.setEnabled(true);
		keyboardView.setPreviewEnabled(true);
		keyboardView.setOnKeyboardActionListener(this);
		keyboardView = (KeyboardView) findViewById(R.id.keyboard_func_1);
		keyboardView.setKeyboard(funcBoard1Keyboard);
		keyboardView.setEnabled(true);
		keyboardView.setPreviewEnabled(true);
		keyboardView.setOnKeyboardActionListener(this);
		keyboardView = (KeyboardView) findViewById(R.id.keyboard_func_2);
		keyboardView.setKeyboard(funcBoard2Keyboard);
		keyboardView.setEnabled(true);
		keyboardView.setPreviewEnabled(true);
		keyboardView.setOnKeyboardActionListener(this);
		keyboardView = (KeyboardView) findViewById(R.id.keyboard_func_3);
		keyboardView.setKeyboard(funcBoard3Keyboard);
		keyboardView.setEnabled(true);
		keyboardView.setPreviewEnabled(true);
		keyboardView.setOnKeyboardActionListener(this);
		keyboardView = (KeyboardView) findViewById(R.id.keyboard_func_4);
		keyboardView.setKeyboard(funcBoard4Keyboard);
		keyboardView.setEnabled(true);
		keyboardView.setPreviewEnabled(true);
		keyboardView.setOnKeyboardActionListener(this);

		// Must exist before any key event, since onKey calls it unconditionally. The parent is
		// then cast to MainActivity, as in onDestroy, onKeyDown, onPause and onResume, to register
		// this activity with its keyboard detector.
		keyMapper = new ModifierKeyState(this);

		((MainActivity) getParent()).addKeyboardListener(this);
		ImageView switcher = (ImageView) findViewById(R.id.switcher);
		switcher.setImageResource(R.drawable.keyboard_board);
		// Starts in TEXT mode, so onResume raises the soft keyboard on first display.
		switcher.setTag(InputMode.TEXT);
		switcher.setOnClickListener(this);
		findViewById(R.id.to_back).setOnClickListener(clickListener);
		findViewById(R.id.keyboard_scroll_left).setOnClickListener(
				clickListener);
		findViewById(R.id.keyboard_scroll_right).setOnClickListener(
				clickListener);
		((HorizontalScrollViewWithListener) findViewById(R.id.keyboard_scroll))
				.setScrollListener(this);

		// Same action string that MainActivity broadcasts from onConfigurationChanged.
		IntentFilter filter = new IntentFilter("cn.solrelin.application.mouse.action_orientation");
		registerReceiver(orientationReceiver, filter);
	}

	/**
	 * Handles the send, back and scroll arrow buttons; field initializers run at construction, so
	 * it already exists when onCreate wires it.
	 */
	private View.OnClickListener clickListener = new KeyboardClickListener(
			KeyboardActivity.this);

	/**
	 * Undoes both registrations made in onCreate before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		((MainActivity) getParent()).removeKeyboardListener(this);
		unregisterReceiver(orientationReceiver);
		super.onDestroy();
	}

	@Override
	public void onText(CharSequence text) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed;
		// Back is consumed here and reported to the parent's handler as message 0x03f0 instead of
		// closing this tab.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Handler handler = ((MainActivity) getParent()).handler;
			Message msg = handler.obtainMessage(0x03f0);
			msg.sendToTarget();
			processed = true;
		} else {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Leaves no soft keyboard open while paused, then notifies the parent with message 1009;
		// onResume sends 1010.
		if (softInputVisible) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		((MainActivity) getParent()).handler
				.sendEmptyMessage(1009);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MainActivity) getParent()).handler
				.sendEmptyMessage(1010);
		View switcher = findViewById(R.id.switcher);
		InputMode mode = (InputMode) switcher.getTag();
		// Raises the soft keyboard again when the board was left in TEXT mode and it is not
		// already shown.
		if (mode == InputMode.TEXT && !softInputVisible) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
