/*
 * Hosts the app's six screens as tabs of a TabHost, each backed by its own activity, and selects
 * them from a radio group. Selection is gated: mouse and file tabs need the application's
 * connected flag, the folder tab needs a mounted SD card, and a refused choice falls back to the
 * connection button with a toast. A SlidingViewSwitcher moves between the tab layer and a quick
 * layer whose content is set by setQuickLayer. Hosted tabs reach back through the public handler
 * and the keyboard listener methods, orientation changes are broadcast to them, and a help grid
 * adjusts its column count.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrelin.feed.UpdateManager;
import cn.solrelin.application.mouse.common.ActionCallback;
import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.KeyboardDetectorLayout;
import cn.solrelin.application.mouse.common.MainGridAdapter;
import cn.solrelin.application.mouse.common.SlidingListener;
import cn.solrelin.application.mouse.common.SlidingViewSwitcher;

public class MainActivity extends TabActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, SlidingListener {
	/**
	 * Tabs are keyed by their names from string resources, so every lookup must use the same
	 * getString values.
	 */
	TabHost tabHost;
	private RadioGroup mainRadioGroup;
	RadioButton currentRadioButton;
	LinearLayout helpLayer;
	/**
	 * Decides whether the mouse button opens the mouse or the keyboard tab; null until the first
	 * mouse selection, which sets MOUSE.
	 */
	TabMode tabMode;

	/**
	 * Reuses one Toast so a new message replaces the text of the one already shown instead of
	 * stacking.
	 */
	private void showToast(int resId) {
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), resId,
					Toast.LENGTH_SHORT);
		} else {
			toast.setText(resId);
		}
		toast.show();
	}

	private Toast toast = null;

	/**
	 * Checks the button only if the activity has that id; a change in the group then reaches
	 * onCheckedChanged.
	 */
	static void checkRadioButton(MainActivity activity, int id) {
		RadioButton button = (RadioButton) activity.findViewById(id);
		if (button != null) {
			button.setChecked(true);
		}
	}

	/**
	 * Fills the quick layer with a left tab button followed by the given layout and returns the
	 * layer. The layout id is kept in the tag, so views are rebuilt only when a different layout
	 * is requested; the listener is attached on every call, so a repeat call with the same layout
	 * swaps listeners on the existing views.
	 */
	public final View setQuickLayer(int layout, View.OnClickListener listener) {

		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.main_quick_layer);
		Integer storedLayout = (Integer) viewGroup.getTag();

		if (storedLayout == null || storedLayout != layout) {
			viewGroup.removeAllViews();
			ImageView tabLeft = new ImageView(getApplication());
			tabLeft.setImageResource(R.drawable.main_tab_left);
			tabLeft.setOnClickListener(this);
			tabLeft.setId(R.id.main_tab_left);
			viewGroup.addView(tabLeft);
			LayoutInflater inflater = LayoutInflater
					.from(getApplicationContext());
			inflater.inflate(layout, viewGroup);
			viewGroup.setTag(layout);
		}

		// child 0 is the left tab button, the rest come from the layout
		int childCount = viewGroup.getChildCount();
		for (int i = 1; i < childCount; i++) {
			viewGroup.getChildAt(i).setOnClickListener(listener);
		}
		return viewGroup;
	}

	/**
	 * Returns from the quick layer to the tab layer with a left-side fade; does nothing for a null
	 * switcher or when the tab layer is already shown.
	 */
	@Override
	public final void onSlidingOpened(SlidingViewSwitcher switcher) {
		if (switcher != null) {
			View currentView = switcher.getCurrentView();
			if (currentView != null
					&& currentView.getId() == R.id.main_quick_layer) {
				switcher.setInAnimation(getApplicationContext(),
						R.anim.x_fade_in_from_left);
				switcher.setOutAnimation(getApplicationContext(),
						R.anim.x_fade_out_from_left);
				switcher.showPrevious();
			}
		}
	}

	/**
	 * Forwards to the keyboard detector view so hosted tabs such as KeyboardActivity hear soft
	 * keyboard changes; removeKeyboardListener undoes it.
	 */
	public final void addKeyboardListener(ActionCallback listener) {
		KeyboardDetectorLayout kdl = (KeyboardDetectorLayout) findViewById(R.id.keyboard_detector);
		kdl.addKeyboardListener(listener);
	}

	/**
	 * Slides from the tab layer to the quick layer, but only while the mouse tab is current; a
	 * null switcher or current view is just logged.
	 */
	@Override
	public final void onSlidingClosed(SlidingViewSwitcher switcher) {

		if (switcher == null) {
			Log.v("motionToNext",
					"switcher:" + findViewById(R.id.main_switcher));
		} else {

			View currentView = switcher.getCurrentView();
			if (currentView == null) {
				Log.v("motionToNext", "currentView:null");
			} else if (currentView.getId() == R.id.main_tab_layer
					&& tabHost.getCurrentTabTag().equals(
							this.getString(R.string.tab_mouse))) {
				switcher.setInAnimation(getApplicationContext(),
						R.anim.x_fade_in_from_right);
				switcher.setOutAnimation(getApplicationContext(),
						R.anim.x_fade_out_from_right);
				switcher.showNext();
			}
		}
	}

	public final void removeKeyboardListener(ActionCallback listener) {
		KeyboardDetectorLayout kdl = (KeyboardDetectorLayout) findViewById(R.id.keyboard_detector);
		kdl.removeKeyboardListener(listener);
	}

	private AlertDialog exitDialog;

	/**
	 * Builds the exit dialog on first use and reuses it afterwards. The builder shows the dialog
	 * first and the custom view is then set on it; both buttons route to onClick.
	 */
	@Override
	public void onBackPressed() {
		if (exitDialog == null) {
			exitDialog = new AlertDialog.Builder(this).show();
			LayoutInflater inflater = LayoutInflater.from(getApplication());
			View view = inflater.inflate(R.layout.ask_dialog, null);
			TextView tvTitle = (TextView) view
					.findViewById(R.id.ask_dialog_title);
			tvTitle.setText(R.string.isexit);
			view.findViewById(R.id.ask_dialog_positive).setOnClickListener(
					this);
			view.findViewById(R.id.ask_dialog_negative).setOnClickListener(this);
			exitDialog.setContentView(view);
		} else {
			exitDialog.show();
		}
	}

	/**
	 * Public so hosted tabs can post messages to it through getParent.
	 */
	public Handler handler = new MainHandler(this);

	/**
	 * Maps a checked radio button to a tab, enforcing the connection and SD card checks.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton connectionButton = (RadioButton) findViewById(R.id.main_connection);
		mouseApp mapp = (mouseApp) getApplicationContext();
		int visibility = View.INVISIBLE;
		// Read before the tab changes, so it points at the button for the tab being left: from tab
		// index 2 it takes child 5.
		currentRadioButton = (RadioButton) group.getChildAt(
				tabHost.getCurrentTab() * 2 + 1);
		// every tab except the mouse one slides back to the tab layer
		boolean doAnimation = true;
		// Mouse and file need a live connection; every other button passes. A refusal re-checks
		// the connection button, which runs this method again for that button.
		if (mapp.connected
				|| (checkedId != R.id.main_mouse && checkedId != R.id.main_file)) {
			boolean hasSDCard = CommandSender.isSdCardMounted();
			int tabId = 0;
			switch (checkedId) {
			case R.id.main_help: {
				tabHost.setCurrentTabByTag(this
						.getString(R.string.tab_help));
			}
				break;
			case R.id.main_connection: {
				tabHost.setCurrentTabByTag(this
						.getString(R.string.tab_connection));
			}
				break;
			case R.id.main_mouse: {
				doAnimation = false;
				visibility = View.VISIBLE;
				// Opens whichever of the mouse or keyboard tab tabMode names, defaulting to the
				// mouse tab on first use; it also shows the right arrow and skips the slide back.
				if (tabMode == null) {
					tabId = R.string.tab_mouse;
					tabMode = TabMode.MOUSE;
				} else {
					if (tabMode == TabMode.MOUSE) {
						tabId = R.string.tab_mouse;
					} else if (tabMode == TabMode.KEYBOARD) {
						tabId = R.string.tab_board;
					}
				}
				tabHost.setCurrentTabByTag(getString(tabId));
			}
				break;
			case R.id.main_folder: {
				// Without a mounted SD card the folder tab is refused the same way as an
				// unconnected one.
				if (hasSDCard) {
					tabHost.setCurrentTabByTag(this
							.getString(R.string.tab_folder));
				} else {
					connectionButton.setChecked(true);
					showToast(R.string.no_sdcard);
				}
			}
				break;
			case R.id.main_file: {
				tabHost.setCurrentTabByTag(this
						.getString(R.string.tab_file));
			}
				break;
			default:
				break;
			}
			// All tabs but mouse return to the tab layer and hide the right arrow, since
			// visibility stays INVISIBLE for them.
			if (doAnimation) {
				onSlidingOpened((SlidingViewSwitcher) findViewById(R.id.main_switcher));
			}
			View rightView = (View) findViewById(R.id.main_tab_right);
			rightView.setVisibility(visibility);
		} else {
			connectionButton.setChecked(true);
			showToast(R.string.connect_no_conn);

		}
	}

	@Override
	public void onClick(View v) {

		// Positive finishes the activity and hides the dialog; negative only hides it. The tab
		// arrows drive the sliding switcher and the help confirm button hides the help layer.
		switch (v.getId()) {
		case R.id.ask_dialog_positive: {
			if (this.exitDialog != null) {
				this.finish();
				if (this.exitDialog.isShowing()) {
					this.exitDialog.hide();
				}
			}
		}
			break;
		case R.id.ask_dialog_negative: {
			if (this.exitDialog != null) {
				if (this.exitDialog.isShowing()) {
					this.exitDialog.hide();
				}
			}
		}
			break;
		case R.id.main_tab_right: {
			onSlidingClosed((SlidingViewSwitcher) findViewById(R.id.main_switcher));
		}
			break;
		case R.id.main_tab_left: {
			onSlidingOpened((SlidingViewSwitcher) findViewById(R.id.main_switcher));
		}
			break;
		case R.id.main_help_confirm: {
			helpLayer.setVisibility(View.GONE);
		}
			break;
		}

	}

	/**
	 * Broadcasts the new orientation value for KeyboardActivity's receiver, then sets the help
	 * grid to three columns in landscape and two otherwise.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		boolean landscape = Configuration.ORIENTATION_LANDSCAPE == orientation;
		Intent intent = new Intent("cn.solrelin.application.mouse.action_orientation");
		intent.putExtra("cn.solrelin.application.mouse.intent_orientation",
				newConfig.orientation);
		sendBroadcast(intent);
		GridView view = (GridView) helpLayer
				.findViewById(R.id.main_help_grid);
		view.setNumColumns(landscape ? 3 : 2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Tabs are added in the order connection, mouse, folder, file, help, board, and their
		// indexes follow that order.
		tabHost.addTab(tabHost
				.newTabSpec(this.getString(R.string.tab_connection))
				.setIndicator(this.getString(R.string.tab_connection))
				.setContent(new Intent(this, ConnectActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(this.getString(R.string.tab_mouse))
				.setIndicator(this.getString(R.string.tab_mouse))
				.setContent(new Intent(this, MouseActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(this.getString(R.string.tab_folder))
				.setIndicator(this.getString(R.string.tab_folder))
				.setContent(new Intent(this, FolderViewController.class)));
		tabHost.addTab(tabHost.newTabSpec(this.getString(R.string.tab_file))
				.setIndicator(this.getString(R.string.tab_file))
				.setContent(new Intent(this, FileListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(this.getString(R.string.tab_help))
				.setIndicator(this.getString(R.string.tab_help))
				.setContent(new Intent(this, CustomSettingActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(this.getString(R.string.tab_board))
				.setIndicator(this.getString(R.string.tab_board))
				.setContent(new Intent(this, KeyboardActivity.class)));
		mainRadioGroup = (RadioGroup) this.findViewById(R.id.main_radio);
		mainRadioGroup.setOnCheckedChangeListener(this);
		new UpdateManager(this).checkUpdate();
		// Handed to the adapter together; each array holds six entries in matching order, one per
		// help item.
		int[] titleResArray = { R.string.main_help_1, R.string.main_help_2,
				R.string.main_help_3, R.string.main_help_4,
				R.string.main_help_5, R.string.main_help_6, };
		int[] iconResArray = { R.drawable.help_icon_1, R.drawable.help_icon_2,
				R.drawable.help_icon_3, R.drawable.help_icon_4,
				R.drawable.help_icon_5, R.drawable.help_icon_6, };
		int[] summaryResArray = { R.string.main_help_summary_1,
				R.string.main_help_summary_2, R.string.main_help_summary_3,
				R.string.main_help_summary_4, R.string.main_help_summary_5,
				R.string.main_help_summary_6, };
		helpLayer = (LinearLayout) findViewById(R.id.main_help_layer);
		final MainGridAdapter adapter = new MainGridAdapter(this,
				iconResArray, titleResArray, summaryResArray);
		GridView view = (GridView) helpLayer
				.findViewById(R.id.main_help_grid);
		view.setAdapter(adapter);
		View helpconfirm = helpLayer.findViewById(R.id.main_help_confirm);
		helpconfirm.setOnClickListener(this);
		// This activity listens for swipes and handles both tab arrows; the help grid's columns
		// are set on resume.
		SlidingViewSwitcher switcher = (SlidingViewSwitcher) findViewById(R.id.main_switcher);
		switcher.setSwipeListener(MainActivity.this);
		View tab = (View) findViewById(R.id.main_tab_left);
		tab.setOnClickListener(this);
		tab = findViewById(R.id.main_tab_right);
		tab.setOnClickListener(this);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

	}

	@Override
	protected void onDestroy() {
		// Cancels the dialog before destruction so its window does not outlive the activity.
		if (exitDialog != null) {
			exitDialog.cancel();
			exitDialog = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Recomputes the help grid's columns on each resume, matching what onConfigurationChanged
		// does on rotation.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		GridView view = (GridView) helpLayer
				.findViewById(R.id.main_help_grid);
		view.setNumColumns(landscape ? 3 : 2);
		super.onResume();
	}
}
