/*
 * Holds the state that the update check shares across its classes. The constructor reads the app
 * key and the debug flag from application meta-data, together with the screen metrics. checkUpdate
 * starts VersionCheckThread when a network is connected, and that thread fills info, promotion and
 * the button texts before it posts to handler. UpdateHandler and the listeners, each holding this
 * manager, then read and write the package fields. The context must be an Activity, because it is
 * cast to one here and in the handler.
 */
package cn.solrelin.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Checks whether a new version of the application is out and
 * shows a dialog or a promotion about it.
 */
public final class UpdateManager
{
	Context                   context;
	AlertDialog               dialog;
	WebView                   webView;
	RelativeLayout            container;
	FrameLayout.LayoutParams  webLayoutParams;
	LinearLayout.LayoutParams buttonLayoutParams;
	Channel                   info;
	UpdateInfo                promotion;
	Animation                 showAnimation;
	Animation                 hideAnimation;
	String                    appKey;
	float                     density;
	int                       screenWidth, mode;
	String                    urlPrefix;

	/**
	 * VersionCheckThread sets these from the device language before it posts its message, so the
	 * dialogs always find them filled.
	 */
	String                    positiveText, negativeText;

	DialogInterface.OnClickListener positiveListener = new LinkClickListener(this);
	Handler                         handler          = new UpdateHandler(this);
	Animation.AnimationListener     animationListener = new PromotionAnimationListener(this);
	View.OnClickListener            clickListener= new UpdateButtonListener(this);

	/*
	 * Initialize a version check manager from the application's
	 * meta-data.
	 *
	 * @param context
	 *            application's context
	 */
	public UpdateManager(Context context)
	{
		this.context = context;
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	    	Bundle bundle = ai.metaData;
			appKey    = bundle.getString("appKey");
			if(bundle.getBoolean("debug"))
			{
				// The prefix goes into the feed URL path and is also the first argument of every
				// DebugLog call.
				urlPrefix = "/debug/";
			} else {
				urlPrefix = "/";
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the lookup fails, appKey and urlPrefix stay null.
			e.printStackTrace();
		}

		density     = context.getResources().getDisplayMetrics().density;
		screenWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
	}

	/*
	 * Start a thread to check version.
	 */
	public final void checkUpdate()
	{
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		if((netInfo != null) && netInfo.isConnected())
		{
			// Only this branch leads to message 1000; with no connection, no dialog or promotion
			// appears.
			new VersionCheckThread(this).start();
		}
		else
		{
			Log.v("APP_VERSION", "connect error!!");
		}
	}
}
