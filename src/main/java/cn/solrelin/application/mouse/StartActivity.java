/*
 * Shows a full-screen start screen, starts a storage setup thread and, after 1500 ms, sends
 * message 1000 to its StartHandler. It also hosts a swipeable help ImageSwitcher whose radio
 * buttons follow the page shown, and a recursive moveDirectory that copies files into a
 * destination tree and deletes the sources. started is set in onCreate and cleared in onDestroy,
 * so enterMain opens MainActivity only while this activity is alive.
 */
package cn.solrelin.application.mouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class StartActivity extends Activity implements Animation.AnimationListener, ViewSwitcher.ViewFactory{
	
	Handler handler;
	ImageSwitcher helpSwitcher;
	AnimationSet fadeInRightAnim, fadeOutRightAnim, fadeInLeftAnim, fadeOutLeftAnim, scaleTwiceAnim;

	/**
	 * Both arrays start empty. makeView draws only when helpImages has entries, and indexes into
	 * it are clamped to its last element.
	 */
	int[] helpImages=new int[0];
	private int[] checkIds = new int[0];
	int helpIndex;
	int downX;
	boolean started;
	
	RadioGroup.OnCheckedChangeListener checkedListener;
	
	public StartActivity() {
		helpIndex=0;
		handler = new StartHandler(this);
		checkedListener = new HelpCheckedListener(this);
	}
	
	/**
	 * Copies each file in 1024-byte chunks and deletes it, recursing into subfolders, then deletes
	 * src, which succeeds only once src is empty. If dest exists as a file, the move stops and src
	 * is left untouched.
	 */
	final void moveDirectory(File src, File dest) throws IOException{
		if (src.exists()) {
			if (!dest.exists()) {
				dest.mkdirs();
			} else if (dest.isFile()) {
				return;
			}
			for (File f : src.listFiles()) {
				String fileName = f.getName();
				File file = new File(dest, fileName);
				if (f.isDirectory()) {
					moveDirectory(f, file);
				} else {
					byte[] buffer = new byte[1024];
					FileInputStream stream = new FileInputStream(f);
					FileOutputStream out = new FileOutputStream(file);
					int bytesRead = 0;
					// The loop ends when read returns -1, so an empty file gives an empty copy.
					while ((bytesRead = stream.read(buffer)) >= 0) {
						out.write(buffer, 0, bytesRead);
					}
					stream.close();
					out.close();
					// The source is deleted only after both streams close. An IOException before
					// that point leaves the file in place and propagates to the caller.
					f.delete();
				}
			}
			src.delete();
		}
	}
	
	// opens the main screen while this activity is still alive, then closes it
	static void enterMain(StartActivity activity) {
		// Once onDestroy has cleared started, only finish runs.
		if (activity.started) {
			activity.startActivity(new Intent(activity, MainActivity.class));
		}
		activity.finish();
	}
	
	@Override
	public View makeView() {
		ImageView img = new ImageView(this);
		if (helpImages.length > 0) {
			// A helpIndex past the end is clamped. With 3 images and helpIndex 5, image index 2 is
			// used.
			img.setBackgroundResource(helpImages[helpIndex>helpImages.length-1?
					helpImages.length-1: helpIndex]);
			img.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		return img;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// The same clamping picks the radio button, so checkIds needs at least as many entries as
		// helpImages.
		RadioButton radio = (RadioButton)this.findViewById(checkIds[helpIndex>helpImages.length-1?
		                              					         helpImages.length-1: helpIndex]);		
		radio.setChecked(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	    this.setContentView(R.layout.start);

	    (new StorageInitThread(this)).start();
		// started is set before message 1000 is queued, so the delayed message sees it true.
		started = true;
		handler.sendEmptyMessageDelayed(1000, 1500);
		
		Context appCtx = this.getApplicationContext();
		
		fadeInRightAnim = (AnimationSet)(AnimationUtils.loadAnimation(appCtx, R.anim.x_fade_in_from_right));
		fadeOutRightAnim = (AnimationSet)(AnimationUtils.loadAnimation(appCtx, R.anim.x_fade_out_from_right));
	    
		fadeInLeftAnim = (AnimationSet)(AnimationUtils.loadAnimation(appCtx, R.anim.x_fade_in_from_left));
		fadeOutLeftAnim = (AnimationSet)(AnimationUtils.loadAnimation(appCtx, R.anim.x_fade_out_from_left));
		
		scaleTwiceAnim = (AnimationSet)(AnimationUtils.loadAnimation(appCtx, R.anim.scale_twice));
		
		// Only the fade-in animations report to this listener, so the radio button follows the
		// incoming page.
		fadeInRightAnim.setAnimationListener(this);
		fadeInLeftAnim.setAnimationListener(this);
		
		helpSwitcher = (ImageSwitcher)findViewById(R.id.start_help);
		// setFactory calls makeView right away to build the switcher's views, so the help images
		// must already be set for them to appear.
		helpSwitcher.setFactory(StartActivity.this);
		helpSwitcher.setOnTouchListener(new HelpSwipeListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		started = false;
	}
	
}
